/*
 * Flags English words parsed as verbs in positions where a verb cannot stand: after a determiner,
 * possessive, "more", number or preposition, or as a present-tense verb attached directly to a
 * preceding noun. rule() joins the patterns from afterDetLike() and adnominalClause() with an OR.
 * Each pattern first matches a dependency-tree node and records marked nodes such as "Det",
 * "Compound" and "ProhibitVerbs". A lambda then reads those marks to choose correctors and a
 * message. The word lists are loaded once into static maps, and afterDetLike works on a private
 * copy of verbsToNouns.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.hashtag;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.marked;

class UnexpectedVerb {
  /**
   * Maps each listed word to its values. Only the keys are used here, to drop adjectives of this
   * kind from the final replacement suggestions.
   */
  static final Map<String, List<String>> predicativeOnlyAdjectives = WordSet.multiValueMap(
    WordSet.loadLines("en/words/adj_predicative.txt"));
  /**
   * Matches a clausal subject whose clause has a singular finite verb. The final corrector in
   * afterDetLike then offers only singular nouns for such a subject.
   */
  private static final NodePattern subjectOfSingularClause = NodePattern.N.withHead("nsubj.*", NodePattern.custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.singular));

  /**
   * Maps a verb form or lemma to ready-made noun replacements. The afterDetLike lambda looks these
   * up before it builds any generic suggestion.
   */
  static final Map<String, List<String>> verbsToNouns = WordSet.multiValueMap(WordSet.loadLines("en/words/verbs_to_nouns.txt"));

  /**
   * Both examples show the afterDetLike path. The first offers participle, gerund and similar-word
   * fixes after "more"; the second offers a noun from the verb-to-noun list after "the".
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.UNEXPECTED_VERB",
      "Unexpected verb",
      "Report verbs in positions where verbs can’t occur, e.g., after articles.",
      null,
      NodePattern.or(afterDetLike(), adnominalClause()),
      new Example("Rewrite the tagger for more <b>optimize</b> working",
                  "The verb 'optimize' doesn’t seem to fit after 'more'",
                  "Rewrite the tagger for more <b>optimized</b> working",
                  "Rewrite the tagger for more <b>optimizing</b> working",
                  "Rewrite the tagger for more <b>optimizer</b> working"),
      new Example("When the <b>install</b> is complete.",
                  "The verb 'install' doesn’t seem to fit after 'the'",
                  "When the <b>installation</b> is complete.")
    );
  }

  /**
   * Matches a VBZ word directly after the singular noun it modifies as "acl", such as "the tool
   * optimizes data". The verb, possibly through a conjunct, must have an oblique or object
   * dependent, and must not be followed by a sibling conjunct. A head whose subject starts with
   * "it's" is ignored.
   */
  private static NodePattern adnominalClause() {
    // True for a VBZ or MD word, or for a word whose cop/aux dependent has one of those tags. When
    // any conjunct matches, the '-ing' suggestion is dropped.
    NodePattern definitelyFinite = CommonPatterns.possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBZ|MD"));
    // A bare gerund with no auxiliaries. When any conjunct matches, inserting a relative pronoun
    // would give mismatched conjuncts, so that fix is skipped.
    NodePattern definitelyGerund = NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass");

    // Applies when removing a final "s" yields an adjective, for example "opens" giving "open".
    // The verb must also have no objects and no finite conjuncts.
    NodePattern considerAdj = CommonPatterns.replacementProduces("(.+)s$", "$1", "JJ")
      .noDependents("i?obj").noDependents("conj", definitelyFinite);

    return N.directlyAfterHead().pos("VBZ")
      .withHead("acl", N.pos("NN").noDependents("nsubj", N.inFormSequence(0, "it", "['’`‘]s")))
      .includeIntoReport()

      .and(CommonPatterns.possiblySkipDown("conj", N.withDependent("obl|i?obj")))
      .andNot(N.withNextSibling(N.withHeadRelation("conj")))
      .and((acl, match) -> {
        // The adjective reading wins outright; no gerund or pronoun fix is added alongside it.
        if (considerAdj.matches(acl)) {
          return match.withCorrector(NodeCorrector.regexReplace(acl, "(.+)s$", "$1")).withMessage("Did you mean an adjective?");
        }

        // With no conjuncts, both noneMatch calls return true, so both the '-ing' form and the
        // pronoun insertion are offered.
        List<Node> conjs = acl.findDependents("conj");
        boolean suggestGerund = conjs.stream().noneMatch(definitelyFinite::matches);
        boolean suggestFinite = conjs.stream().noneMatch(definitelyGerund::matches);
        if (suggestGerund) {
          match = match.withCorrector(NodeCorrector.inflect(acl, "VBZ", "VBG"));
        }
        if (suggestFinite) {
          Node head = acl.head();
          // A human-like head noun gets "who"; anything else gets "that".
          String pronoun = Semantics.animacy(head) == Semantics.Animacy.humanLike ? "who" : "that";
          // The report is widened to the head noun so that the inserted pronoun falls inside the
          // reported span.
          match = match.withCorrector(NodeCorrector.insertBefore(acl, pronoun + " ")).withReportedNode(head);
        }
        // The message follows the gerund suggestion whenever it was made, even if a pronoun was
        // also offered.
        return match.withMessage(suggestGerund ? "Did you mean an '-ing' form?" : "Missing pronoun?");
      })

      .withHead(not(N.withDependent("det", N.pos("WDT")
                      .trace("whatever work has Y")))
                  .andNot(ROOT.and(CommonPatterns.capitalizedMiddle).trace("misparsed root clause with a proper name subject")));
  }

  /**
   * Covers verbs after determiner-like words and a few compound shapes. The alternatives are each
   * joined to the filters that follow, and every alternative marks a "Det" node for the lambda.
   * After the lambda, a long chain of exclusions removes tolerated compounds and fixed phrases.
   * The message quotes the Det word, except when Det is a non-pronoun possessive.
   */
  private static NodePattern afterDetLike() {
    NodePattern feature = N.form("feature");
    // Here "more" is itself an amod/advmod placed before its head, and is marked as Det. The verb
    // right after it must fill a nominal-like role.
    NodePattern afterMore = N.directlyAfter(N.form("more").beforeHead().withHeadRelation("amod|advmod").markAs("Det"))
      .withHeadRelation("amod|root|nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");

    // Shapes for which the lambda also offers the past participle (VBN) form.
    NodePattern suggestVbn = NodePattern.or(N.withHeadRelation("amod|compound"), afterMore,
                                            N.directlyAfter(N.directlyBeforeHead().withHeadRelation("compound")));
    // For "attach" or "bless" used as a modifier before the noun, the lambda returns with only the
    // VBN fix.
    NodePattern suggestOnlyVbn = N.lemma("attach|bless").withHeadRelation("compound|amod").beforeHead();

    // A dependent-free VBN right after a plural-or-singular noun that has no determiner. That noun
    // is led by "on", "after" or "before", which is marked as Det and starts the phrase.
    NodePattern lonePostfixParticiple = N.pos("VBN").directlyAfterHead().noDependents()
      .withHead("acl", N.beforeHead().noDependents("det")
        .withDependent("case", N.directlyBeforeHead().form("on|after|before").markAs("Det"))
        .withPhraseStart(N.alreadyMarkedAs("Det")));
    // Catches verb spellings of these lemmas tagged as nouns; the verbs-to-nouns lookup can then
    // give the noun spelling.
    NodePattern iseNoun = N.lemma("practise|advise|devise").pos("NNS?").withDependent("det|nmod:poss|amod", N.markAs("Det"));
    // Only plain verb tags that have no noun, adjective or VBN potential reading count, apart from
    // the explicitly listed forms. "am" and apostrophe-initial tokens are excluded.
    NodePattern definitelyVerb = NodePattern.or(N.pos("VB[DPZ]?").andNot(N.potentialPos("NN.*|JJ.*|VBN")).andNot(EnglishTreePatterns.startsWithApostrophe).noForm("am"),
                                                N.form("responds?|reroutes?|homeschools?"),
                                                N.form("attaches").withHead(Articles.textActions));
    // VB parses that more likely head a clause, such as one after "how". These are later excluded
    // from matching.
    NodePattern misparsedClause = N.pos("VB").andOr(
      N.withDependent("compound|amod", N.pos("NN.*")).withPhraseStart(N.directlyAfter(N.form("how"))),
      N.withHeadRelation("nmod").withDependent("amod", N.beforeHead().directlyAfter(N.form("the"))).withDependent("case"));
    // A word premodifying an adjective whose noun head is introduced by a case word, which is
    // marked as Det.
    NodePattern adjPreModifier = N.beforeHead()
      .withHead("obl:npmod|compound", N.withHead("amod", N.withDependent("case", N.markAs("Det"))));

    // A compound followed by a hyphenated adjective phrase, or one over a hyphen-preceded
    // premodifier. The lambda then offers to hyphenate the verb with the next word.
    NodePattern possiblyMissingHyphen = EnglishTreePatterns.compound.andOr(
      N.withNextSibling(N.withHeadRelation("amod")
                          .withPhraseStart(not(PUNCT).directlyBefore(CommonPatterns.HYPHEN_NODE))),
      N.withHead(adjPreModifier.directlyBefore(CommonPatterns.HYPHEN_NODE))
    );

    // Copied so that the added entries never change the shared static map. put replaces any
    // existing list for these keys.
    Map<String,List<String>> verbsToNouns = new HashMap<>(UnexpectedVerb.verbsToNouns);
    verbsToNouns.put("excel", List.of("Excel"));
    verbsToNouns.put("write", List.of("writing", "writer"));

    // Four alternatives are combined: definite verbs in determiner-like contexts, lone postfix
    // participles, potential verbs in compound or nmod shapes (marked "ProhibitVerbs"), and -ise
    // nouns. A "the" or "a" subject directly before its verb gets "that", "them" or "they" fixes.
    // A "to" infinitive after a determiner gets the determiner removed.
    return NodePattern.or(
      definitelyVerb.andOr(
        N.beforeHead().markAs("Compound")
          .and(skipUp("advmod", N.withHead("compound|amod", possiblySkipUp("amod",
               N.anyPos().withDependent("det|nmod:poss", N.markAs("Det"))
                 .noDependents("compound", N.between("Det", "Compound"))))))
          .andNot(N.withHeadRelation("amod").withNextSibling(EnglishTreePatterns.compound))
          .noDependents("compound", N.after("Det"))
          .noDependents("obj|obl")
          .trace("verb as compound with det"),

        N.directlyBeforeHead().withHead("compound",
          N.directlyBeforeHead().withHead("compound", N.withDependent("det|nmod:poss", N.markAs("Det"))))
          .trace("compound on compound"),

        N.withDependent("det", NodePattern.or(
          N.noForm("that|no"),
          N.form("that").directlyBeforeHead()).markAs("Det"))
          .andOptionally(N.withHeadRelation("xcomp").withDependent("mark", N.form("to")).and(
            markedNodeMatches("Det", N.correct(NodeCorrector.replace("")))
          )),
        N.withDependent("nsubj", NodePattern.or(
          N.form("the").markAs("Det").andOr(
            N.withHead(N.pos("VBZ")).correct(NodeCorrector.replace("that")),
            N.withHead(N.pos("VB[PD]").andOr(
              N.withHeadRelation("xcomp").correct(NodeCorrector.replace(marked("Det"), "them")),
              N.correct(NodeCorrector.replace(marked("Det"), "they"))))),
          N.formCaseSensitive("an?").markAs("Det")
            .andNot(N.inFormSequence(1, "uppercase|lowercase", "a"))).directlyBeforeHead()),
        afterMore,
        N.withDependent("amod", N.form("many").markAs("Det")),
        N.withDependent("nummod", N.pos("CD").markAs("Det").noDependents("punct"))
          .noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|punct", N.beforeHead()),
        N.directlyAfterHead().withHead("obj", N.markAs("Det")),
        N.withHeadRelation("obl|nmod|root")
          .withDependent("case", N.noForm("to|as").markAs("Det").directlyBefore(not(PUNCT)))
          .andNot(ROOT.withDependent("compound"))
          .trace("obl|nmod|root"),
        N.markAs("Verb").withHead("amod|compound", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
          .withDependent("case", N.markAs("Det").directlyBefore("Verb"))
        ).trace("prep directly before amod|compound"),
        N.withDependent("nmod:poss", N.markAs("Det")
                          .andNot(N.pos("PRP\\$").directlyBeforeHead().directlyAfter(N.lemma("have")))
                          .andNot(N.pos("PRP\\$_P.+").withHead(skipConjUp(ROOT)))
        ),
        N.afterHead().withHead("nsubj", N.lemma("be").markAs("Det"))),
      lonePostfixParticiple,
      N.potentialPos("VB").andOr(
        N.beforeHead().markAs("Compound").noDependents().withHead("compound", or(
          N.withDependent("amod",
                          N.beforeHead().after("Compound")
                            .withDependent(".*"))
            .withDependent("case", N.markAs("Det")).noDependents("det")
            .trace("compound before amod"),
          adjPreModifier.trace("adjPreModifier")
        )),
        N.withHeadRelation("nmod").withDependent("obj").withDependent("nmod")
          .withDependent("case", N.markAs("Det")).trace("nmod with case, obj, and nmod"))
        .markAs("ProhibitVerbs"), iseNoun)
        // capitalized words are skipped unless the whole text is uppercase
        .andNot(capitalized.andNot(NodePattern.custom(n -> StringTools.isAllUppercase(n.tree().text())))).andNot(hashtag)
        .andNot(markedNodeMatches("Det", N.directlyBefore(quotations)))
        .andNot(N.directlyAfter(or(DASH_NODE, quotations.noSpaceAfter())))
        .andNot(N.directlyBefore(quotations.noSpaceBefore()))
        .andNot(misparsedClause)
        .noDependents("nmod", EnglishTreePatterns.nmodWithoutCase.pos("NN.*"))

        .andNot(N.pos("VB").directlyAfter(N.form("to")))
      .includeIntoReport()

      .and((node, match) -> {
        // A Det placed after the verb yields no report at all.
        Node det = match.getMarkedNode("Det");
        if (det.isAfter(node)) {
          return null;
        }

        // Holds an optional extra fix that is joined to later correctors. join is applied with a
        // possibly null value.
        NodeCorrector fixCompound = null;
        Node prev = node.prevNode();
        // lonePostfixParticiple requires the head noun directly before, so prev is that noun; a
        // plural noun is singularized.
        if (lonePostfixParticiple.matches(node) && Objects.requireNonNull(prev).hasPos("NNS")) {
          fixCompound = NodeCorrector.inflect(prev, "NNS", "NN");
        }

        if (suggestOnlyVbn.matches(node)) {
          return match.withCorrector(NodeCorrector.inflect(node, "VB.*", "VBN"));
        }

        // The lowercase form is tried first, then the distinct lemmas. The first key found in the
        // map returns immediately and skips every later suggestion.
        for (String key : StreamEx.of(node.lowForm()).append(node.lemmaReadings()).distinct().toList()) {
          List<String> replacements = verbsToNouns.get(key);
          if (replacements != null) {
            // For a VBZ token matched through its lemma, each countable replacement expands to its
            // NN and NNS forms. Uncountable replacements stay as they are.
            if (node.tagIndependentlyLowForm().hasPos("VBZ") && !key.equals(node.lowForm())) {
              replacements = StreamEx.of(replacements).toFlatList(r ->
                Semantics.isDefinitelyUncountableNoun.test(r) ? List.of(r) : node.tree().treeSupport().synthesize(r, r, "NN", "NNS"));
            }
            return match.withCorrector(NodeCorrector.replace(node, replacements).join(fixCompound));
          }
        }

        boolean an = det.hasForm("an?");
        // Only "a/an scissor" with the article directly before becomes "scissors" or "a pair of
        // scissors".
        if (node.hasForm("scissor") && an && det == prev) {
          return match.withCorrector(NodeCorrector.replaceNodes(det, node, "scissors", "a pair of scissors"));
        }

        // After "like", the word is wrapped in the text's primary quotes, treating it as a quoted
        // term.
        if (det.hasForm("like")) {
          Pair<Character,Character> quotes = EnglishTreePatterns.primaryQuotes(node);
          match = match.withCorrector(NodeCorrector.replace(node, quotes.getFirst() + node.form() + quotes.getSecond()));
        }


        // neighbor(-1) is the "more" token, since afterMore requires the verb to follow it
        // directly.
        if (det.hasForm("more") && node.hasHeadRelation("root")) {
          // removes the preceding "more" and inserts it after the verb or its object
          Node obj = node.findSingleDependent("obj");
          Node anchor = obj != null ? obj.phraseEnd() : node;
          match = match.withCorrector(NodeCorrector.replace(node.neighbor(-1), "").join(
            NodeCorrector.insertAfter(anchor, " more")));
          // A verb with its own auxiliary, copula or subject is a real clause, so only the moved
          // "more" is offered.
          if (node.hasDependent("cop|aux.*|nsubj.*")) {
            return match;
          }
        }

        if (possiblyMissingHyphen.matches(node)) {
          match = match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));
        }

        if (suggestVbn.matches(node)) {
          match = match.withCorrector(NodeCorrector.inflect(node, "VB.*", "VBN"));
        }
        // The '-ing' form is skipped for compounds after "a/an", for verbs modified by a
        // clause-level adjective-adverb, and for "headquarter".
        if ((!node.hasHeadRelation("compound") || !an) &&
            !N.withDependent("advmod", AdverbAdjectiveConfusion.clauseAdjAdverb).matches(node) &&
            !node.hasForm("headquarter")) {
          match = match.withCorrector(NodeCorrector.inflect(node, "VB.*", "VBG").join(fixCompound));
        }

        // A compound or nmod word with a noun reading may need "of" after it to form a phrase.
        boolean compoundLike = node.hasHeadRelation("compound|nmod");
        if (compoundLike && node.hasPos("NN.*")) {
          match = match.withCorrector(NodeCorrector.insertAfter(node, " of"));
        }

        // Singular-only nouns are required after "a/an", in compound-like positions, or for a
        // singular clause subject. Candidates must be lowercase, not verbs when ProhibitVerbs is
        // marked, and not predicative-only; at most three are kept. After "a/an", uncountable
        // nouns are dropped. When the article directly precedes the word, it must also match the
        // candidate, so "an" keeps only vowel-sound words.
        boolean prohibitVerbs = match.findMarkedNode("ProhibitVerbs") != null;
        boolean needSingular = an || compoundLike || subjectOfSingularClause.matches(node);
        return match.withCorrector(
          NodeCorrector.replace(node, StreamEx.of(node.similarWordsOfPos(needSingular ? "JJ.*|NN" : "JJ.*|NNS?"))
            .filter(StringUtils::isAllLowerCase)
            .filter(s -> !an || (det.nextNode() != node || det.form().equalsIgnoreCase(Articles.getIndefiniteArticle(s))) && !Semantics.isDefinitelyUncountableNoun.test(s))
            .filter(s -> !prohibitVerbs || !node.tree().treeSupport().tagToken(s).hasPos("VB"))
            .filter(s -> !predicativeOnlyAdjectives.containsKey(s))
            .limit(3).toList()).join(fixCompound));
        })
        .andNot(EnglishTreePatterns.verbsMissingNounPosTags)
        .andNot(N.withHead("compound|amod", CommonPatterns.possiblySkipUp("compound", EnglishTreePatterns.verbAsCompoundToleratingHead)))
        .andNot(EnglishTreePatterns.compound.withNextSibling(EnglishTreePatterns.verbAsCompoundToleratingHead.withHeadRelation("compound")))
        .andNot(N.withDependent("conj|obj", EnglishTreePatterns.verbAsCompoundToleratingHead))
        .andNot(N.withDependent("conj", N.withDependent("obj", EnglishTreePatterns.verbAsCompoundToleratingHead)))
        .andNot(N.directlyBefore(N.withHead("cc", N.directlyBefore(EnglishTreePatterns.verbAsCompoundToleratingHead))))
        .andNot(N.form("spend").noDependents("compound").noHeadRelation("compound"))
        .andNot(N.inFormSequence(1, "the", "hots"))
        .andNot(N.inFormSequence(0, 1, "write", "protect"))
        .andNot(N.inFormSequence(0, "bring", "your", "own"))
        .andNot(N.inFormSequence(0, "be", "all"))
        .andNot(N.inFormSequence(0, "compile", "time"))
        .andNot(N.inFormSequence(0, "infect", "deck"))
        .andNot(N.inFormSequence(0, "grow", "room"))
        .andNot(N.inFormSequence(0, "(un)?install", "log"))
        .andNot(N.inFormSequence(0, "refinance", "rate"))
        .andNot(N.inFormSequence(0, "read|write", "usage|lock|mutex|scope"))
        .andNot(N.inFormSequence(0, "ignore", "lists?"))
        .andNot(N.inFormSequence(0, "include|exclude", "filter"))
        .andNot(N.inFormSequence(2, "pre|post", "-", "submit").withHeadRelation("compound"))
        .noDependents("nmod", feature)
        .andNot(N.withNextSibling(or(feature, N.withHeadRelation("compound:prt"))))
        .andNot(N.withHead("nmod|obl", Semantics.composeForX))
        .andNot(Semantics.dockerCompose)
        .andNot(N.withDependent("compound").withDependent("case", N.form("until|for")))
        .andNot(N.directlyBefore(HYPHEN_NODE.noSpaceBefore()))
        .andNot(N.directlyAfter(HYPHEN_NODE.noSpaceAfter().andNot(N.directlyAfter(or(WordSeparation.hyphPref, N.form("re"))))))
        .andNot(CommonPatterns.beforeSlashOrParenth)

        .andOr(
          markedNodeMatches("Det", N.noPos("PRP.*").withHeadRelation("nmod:poss")).message("The verb '$_' doesn’t seem to fit here"),
          N.message("The verb '$_' doesn’t seem to fit after '$Det'")
        );
  }
}
