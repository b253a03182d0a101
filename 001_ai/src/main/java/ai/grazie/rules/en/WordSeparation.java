package ai.grazie.rules.en;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

@SuppressWarnings({"HardcodedFileSeparator", "DuplicatedCode"})
class WordSeparation {
  private static final String HYPHEN_PARTICIPLES_MESSAGE =
    "Participles after modifying words are usually written with a hyphen";
  private static final String PHRASAL_VERB_GENERIC_MESSAGE =
    "Phrasal verbs are spelled with a space";
  // Steps over a hyphen node so that both "x y" and "x-y" are tested as "xy". If the joined form
  // gets no POS tag or is not an English word, the match is returned unchanged, keeping whatever
  // corrector it already had.
  private static final NodePattern concatWithPrev = NodePattern.custom((node, match) -> {
    // Throws if the node has no predecessor, so this pattern must only be tried on nodes that have
    // a previous node.
    Node num = Objects.requireNonNull(node.prevNode());
    if (num.hasForm("-")) num = num.neighbor(-1);
    var concat = num.lowForm() + node.lowForm();
    if (node.tree().treeSupport().tagToken(concat).hasPos(".*") && EnglishHunspell.isEnglishWord(concat, true)) {
      return match.withCorrector(NodeCorrector.replaceNodes(num, node, concat));
    }
    return match;
  });

  // Matches the second conjunct of "A cc B". Neighbor -2 is the first conjunct, which is marked
  // "Head" and has no non-punctuation dependents before it. Neighbor -1 is the coordinator.
  private static final NodePattern secondConjPart =
    NodePattern.or(NodePattern.N.withDependent("cc", NodePattern.N.directlyBeforeHead()),
                   NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("cc")))
      .withNeighbor(-2, NodePattern.N.noDependents(NodePattern.not(NodePattern.PUNCT).beforeHead()).markAs("Head"))
      .andOr(
        NodePattern.N.withHead("conj|compound", NodePattern.N.pos("NNP?|IN").alreadyMarkedAs("Head")),
        EnglishTreePatterns.compound.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head"))
          .withHead(NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Head"))),
        NodePattern.N.withHead("compound", NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head").withHeadRelation("conj"))),
        NodePattern.N.withHead("obl:npmod", NodePattern.or(
          NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head")),
          NodePattern.N.withHead("conj", EnglishTreePatterns.compound.alreadyMarkedAs("Head")))))
      .noDependents(NodePattern.N.afterHead());

  // Matches the word right after "to" in "From to X". Neighbor -2 is marked "From" and must be a
  // compound or nmod.
  private static final NodePattern secondRangePart =
    NodePattern.N.directlyAfter(NodePattern.N.form("to").withHeadRelation("case"))
      .withNeighbor(-2, NodePattern.N.markAs("From").withHeadRelation("compound|nmod"))
      .andOr(
        NodePattern.N.withNeighbor(-2, NodePattern.N.beforeHead()),
        NodePattern.N.withHead("obl:npmod|compound",
                               NodePattern.N.withHead("amod", NodePattern.or(
                                 NodePattern.N.withHead("nmod", NodePattern.N.alreadyMarkedAs("From")),
                                 NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("From"))))));

  // Matches the word that follows a tight hyphen, which itself follows another word, as in
  // "well-known".
  private static final NodePattern secondCompoundPart =
    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen.directlyAfter(NodePattern.N));

  private static final NodePattern npModWithCompound = NodePattern.N
    .withHeadRelation("obl:npmod").markAs("Oblnpmod")
    .directlyAfter(NodePattern.or(NodePattern.N.directlyBeforeHead(), NodePattern.N.beforeHead().withNextSibling(NodePattern.N.alreadyMarkedAs("Oblnpmod")))
                     .withHeadRelation("compound").noDependents(".*")
                     .andNot(CommonPatterns.capitalizedMiddle)
                     .andNot(NodePattern.N.inLocalTree().pos("VBN").directlyAfter(NodePattern.N.withHeadRelation("cop"))))
    .andNot(CommonPatterns.capitalizedMiddle);

  private static final NodePattern compoundWithCompound = TreeMigration.revise("delete andNot", EnglishTreePatterns.compound
    .directlyAfter(EnglishTreePatterns.compound.noPos("NNP").directlyBeforeHead())
    .andNot(NodePattern.N.directlyBefore(NodePattern.N.potentialPos("VBG"))));

  // The checks run in order, and the first one that matches supplies the corrector. Coordinated or
  // ranged pairs get a suspended hyphen: "long and short term" becomes "long- and short-term", and
  // "five to ten year" becomes "five- to ten-year". A three-word compound gets two hyphens: "a b
  // c" becomes "a-b-c".
  private static final NodePattern hyphenateWithPrev = NodePattern.custom((node, match) -> {
    Node prev = Objects.requireNonNull(node.prevNode());
    if (secondConjPart.matches(prev) || secondRangePart.matches(prev)) {
      Node start = prev.neighbor(-2);
      return match.withReportedRange(start.startOffset(), node.endOffset(), node.tree())
        .withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "- " + prev.neighbor(-1).form() + " " + prev.form() + "-" + node.form()));
    }
    if (npModWithCompound.matches(prev) || compoundWithCompound.matches(prev)) {
      Node start = prev.neighbor(-1);
      return match.withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "-" + prev.form() + "-" + node.form()));
    }
    // When prev already ends a tight hyphenation, the reported range is widened back to the first
    // hyphenated word. The corrector still hyphenates only prev and node.
    if (secondCompoundPart.matches(prev)) {
      Node start = prev.neighbor(-2);
      match = match.withReportedRange(start.startOffset(), node.endOffset(), node.tree());
    }
    return match.withCorrector(CommonPatterns.hyphenateNeighbors(prev, node));
  });
  // The hyphenated, uppercased letter form is set first, e.g. "x ray" becomes "X-ray".
  // concatWithPrev then replaces it when the joined form is a dictionary word.
  private static final NodePattern hyphenateWithPrevLetter = NodePattern.custom((node, match) -> {
    Node prev = Objects.requireNonNull(node.prevNode());
    return concatWithPrev.match(
      node, match.withCorrector(NodeCorrector.replaceNodes(prev, node, prev.form().toUpperCase(Locale.ROOT) + "-" + node.form())));
  });

  private static final NodePattern realCompound =
    NodePattern.N.withHead("compound", NodePattern.not(NodePattern.N.withHeadRelation("xcomp")).markAs("Head"))
      .noMatchUntil("Head", EnglishTreePatterns.quotations);

  // Assumes two following neighbors exist and joins all three forms with hyphens.
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });

  static final NodePattern doItYourself =
    NodePattern.N.inFormSequence(0, "do", "it", "yourself");
  private static final NodePattern blackListAdj = NodePattern.N.form("black|white|block|ban|allow");
  private static final NodePattern blackList = NodePattern.N.lemma("list").directlyAfter(blackListAdj);
  private static final NodePattern couldBeImperative = EnglishTreePatterns.possiblyImperativeVB
    .andNot(CommonPatterns.firstWord.inPhrase(NodePattern.N.withHeadRelation("nsubj.*")));
  // Both words are marked so that later branches can refer to them. The CopAux branch needs a
  // finite verb or modal other than "may" and "be", with no punctuation between "be" and it.
  static final NodePattern mayBe = NodePattern.N.form("be").markAs("Be")
    .directlyAfter(NodePattern.N.form("may").markAs("May"))
    .andOr(NodePattern.markedNodeMatches("May", CommonPatterns.firstWord)
             .andNot(NodePattern.N.withHead("cop|aux|aux:pass", NodePattern.or(NodePattern.N.pos("VBN"), NodePattern.N.withDependent("advcl")))),
           NodePattern.N.beforeHead().withHead("cop|aux|aux:pass", NodePattern.or(
             NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.after("Be")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.before("Be")),
             NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos("VB[PDZ]|MD").andNot(NodePattern.N.alreadyMarkedAs("May")).andNot(NodePattern.N.alreadyMarkedAs("Be")).markAs("CopAux")).noDependents("punct", NodePattern.N.after("Be").before("CopAux")),
             NodePattern.N.withDependent(".*", NodePattern.N.lemma("be").pos("VB[PDZ]|MD").directlyBefore("May")))),
           NodePattern.N.withHeadRelation("ccomp|parataxis").directlyBefore(CommonPatterns.closingParen),
           NodePattern.N.withHeadRelation("goeswith").directlyAfterHead()
    );


  private static final String COMPOUND_ADJ_MSG = "Compound adjectives are usually written with a hyphen";

  // Each line must hold at least one space. Only the words before and after the first space are
  // used, as verb and particle.
  private static final List<String> phrasalVerbs = WordSet.loadLines("en/words/phrasal_verbs.txt");

  // Spaces are dropped and an optional plural "s" is allowed, so "set up" matches "setup" and
  // "setups". Entries are joined into the regex without escaping.
  static final NodePattern phrasalVerbAsNoun = NodePattern.N.form("(" + StreamEx.of(phrasalVerbs).map(s -> s.replace(" ", "")).joining("|") + ")s?");
  private static final Map<String, Set<String>> particle2PhrasalVerb = verbsByParticle();

  private static Map<String, Set<String>> verbsByParticle() {
    Map<String, Set<String>> particle2Verb = new HashMap<>();
    for (String verb : phrasalVerbs) {
      String[] parts = verb.split(" ");
      particle2Verb.computeIfAbsent(parts[1], __ -> new HashSet<>()).add(parts[0]);
    }
    return particle2Verb;
  }

  static final NodePattern spacedPhrasalVerbParticle = spacedPhrasalVerbParticle();

  private static NodePattern spacedPhrasalVerbParticle() {
    // group(1) is always one of the map keys, because the alternation lists only the keys. That
    // means the lookup on the next line cannot return null. A trailing "s" is matched outside the
    // group.
    Pattern form = Pattern.compile("(" + String.join("|", particle2PhrasalVerb.keySet()) + ")s?");
    return NodePattern.N.form(form.pattern())
                     .directlyAfter(NodePattern.custom(n -> {
                       // The particle is the verb node's next neighbor, and the verb must be
                       // listed for that particle.
                       Matcher matcher = form.matcher(n.neighbor(1).lowForm());
                       return matcher.matches() && particle2PhrasalVerb.get(matcher.group(1)).contains(n.lowForm());
                     }).markAs("Verb"));
  }

  private static final NodePattern vbYou = NodePattern.N
    .pos("VB").withHeadRelation("compound|i?obj|obl|amod").directlyBefore(NodePattern.N.form("you"))
    .noPotentialPos("NN.*").andNot(CommonPatterns.hashtag);

  private static final NodePattern familyMember = NodePattern.N.lemma("mother|father|sister|brother").markAs("Mother");

  static final NodePattern hardcodedPhrasalParticle = NodePattern.or(
    NodePattern.N.inFormSequence(1, "sign|log", "in").directlyBefore(NodePattern.N.lemma("process|attempt")),
    NodePattern.or(NodePattern.N.inFormSequence(1, "carve", "outs?"),
                   NodePattern.N.inFormSequence(1, "feed", "back?"))
      .withNeighbor(-2, NodePattern.N.pos("DT|PRP\\$")));

  private static final NodePattern allHandsOnDeck = NodePattern.N.inFormSequence(1, "all", "hands", "on", "deck");

  private static final NodePattern simpleToUse = NodePattern.N.form("easy|simple").beforeHead().withHeadRelation("amod").directlyBefore(
    NodePattern.N.form("to").directlyBefore(NodePattern.N.pos("VB")));

  // Matches "years old" and "years-old" in either order of anchoring, and only when "at" is
  // attached as case to one of them.
  private static final NodePattern atYearsOld =
    NodePattern.or(NodePattern.N.form("old").and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("years"))),
                   NodePattern.N.form("years").and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("old"))))
      .andOr(
        NodePattern.N.withDependent("case", NodePattern.N.form("at")),
        NodePattern.N.directlyBefore(NodePattern.N.withDependent("case", NodePattern.N.form("at"))));

  // Matches a node with no space on either side, unless punctuation follows it directly.
  private static final NodePattern needsSpaceInsteadOfHyphen =
    NodePattern.N.noSpaceAround().andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT));

  static final NodePattern nounLikeGerund =
    NodePattern.N.form("highlighting|provisioning");

  public static final NodePattern afterOne = NodePattern.N.directlyAfter(NodePattern.N.form("one"));

  private static final NodePattern readOnly = NodePattern.N.inFormSequence(1, "read|write", "only");

  static final NodePattern hyphPref = NodePattern.N.form(
    "pre|pro|anti|non|post|ex|half|self|mid|semi|cross|counter|contra|inter|neo|meta");

  private static final String HYPHEN_WORD_MSG = "This word is usually spelled with a hyphen";

  private static final NodePattern mustX = NodePattern.or(NodePattern.N.potentialPos("VBZ?"), NodePattern.N.form("haves"))
    .directlyAfter(NodePattern.N.form("must"))
    .andOr(NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
           NodePattern.N.pos("NNS"),
           NodePattern.N.pos("NN").potentialPos("VB")
             .andOr(
               CommonPatterns.possiblySkipUp("amod", NodePattern.N.withDependent("det")),
               NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.pos("RP")))
                 .andNot(NodePattern.or(NodePattern.N.withDependent("nsubj"),
                                        NodePattern.N.pos("VB"),
                                        NodePattern.N.inLocalTree()).withDependent("aux", NodePattern.N.directlyBeforeHead()))
                 .noDependents("obl", NodePattern.N.beforeHead())),
           NodePattern.N.pos("VB").withNeighbor(-2, NodePattern.N.lemma("a|the")),
           NodePattern.N.withNeighbor(-2, EnglishTreePatterns.number.noForm("one").withHeadRelation("nsubj.*")),
           NodePattern.N.inFormSequence(1, "must", "have")
             .withNeighbor(-2, NodePattern.N.pos("JJ|NNS?").andNot(NodePattern.N.noForm("absolute").withHeadRelation("nsubj"))
                             .directlyAfter(NodePattern.N.lemma("a"))),
           NodePattern.N.withHeadRelation("amod").beforeHead());

  private static final NodePattern nounNotAdj = NodePattern
    .or(NodePattern.N.pos("NNS?"), NodePattern.N.noPos())
    .andNot(NodePattern.N.beforeHead().withHead("amod|compound|appos", NodePattern.or(NodePattern.N.pos("NNP?S?"), NodePattern.N.noPos())))
    .andNot(NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("amod|compound")));

  static final NodePattern misparsedLocalDirectObject =
    NodePattern.N.inLocalTree().potentialPos("VB.*").withHead(NodePattern.N.withHead("conj", NodePattern.N.inPhrase(EnglishTreePatterns.clause)));

  private static final String ONE_WORD_MSG = "This word is normally written as one";
  // Excludes "up" after a tight hyphen, directly after its own head, or after "head".
  private static final NodePattern upPossiblePrefix = NodePattern.N.form("up")
    .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
    .andNot(NodePattern.N.directlyAfterHead())
    .andNot(NodePattern.N.directlyAfter(NodePattern.N.lemma("head")));

  static final NodePattern soCalled = NodePattern.N.inFormSequence(1, "so", "called");

  // After a tight hyphen, the word two back is joined and the hyphen is skipped. Otherwise the
  // previous word is joined.
  private static final NodePattern concatWithPrevWord =
    NodePattern.or(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen).correct(NodeCorrector.concatenate(-2).skipping(CommonPatterns.noSpaceHyphen)),
                   NodePattern.N.correct(NodeCorrector.concatenate(-1)));

  static final NodePattern adjectiveWithNumber = adjectiveWithNumber();

  static NodePattern pattern() {
    NodePattern missingHyphen = NodePattern.or(
      nYearOld(),
      upToDate(),
      nFold(),
      adjectiveWithNumber,
      twoDigitNumbers().andNot(NodePattern.N.withHead(NodePattern.or(adjectiveWithNumber, NodePattern.N.directlyBefore(adjectiveWithNumber)))),
      modifiedNoun(),
      frontModifiedAdjective(),
      tailModifiedAdjective(),
      modifiedParticiple(),
      modifiedVerb(),
      verbObjectNoun(),
      verbPrepObl(),
      commonlyHyphenatedPrefixes(),
      partiallyHyphenatedModifier(),
      colors(),
      directions(),
      soCalled(),
      zeroDay(),
      wordWithParticle(),
      thankYou(),
      hardcodedHyphenation(),
      wordsWithLetters(),
      postItNotes(),
      motherInLaw(),
      fundRaise(),
      howTo(),
      toDo(),
      noGo(),
      xYarder(),
      addOn(),
      sevenEleven(),
      mustHaveLike()
    );

    NodePattern excessiveHyphen = NodePattern.or(
      hardCodedExcessiveHyphen(),
      lyAdverbLike(),
      hyphenToSpace(),
      extraCompoundHyphen(),
      nowadays(),
      www()
    );

    NodePattern extraHyphenOrSpace = NodePattern.or(
      excessiveSpace(),
      commonlyJoinedCompounds(),
      commonlyJoinedPrefixes(),
      xWare(),
      xFul()
    );

    return NodePattern.or(
      excessiveHyphen,
      extraHyphenOrSpace,
      missingHyphen,
      missingSpace(),
      phrasalVerbNounConfusion()
    );
  }

  // The first word must not follow a hyphen. Its compound head may follow it directly or after a
  // tight hyphen.
  private static NodePattern commonlyJoinedCompounds() {
    var map = Map.of("ground", List.of("work"),
                     "blood", List.of("bath"),
                     "book", List.of("shop", "store"),
                     "web", List.of("site"));

    NodePattern forceDecapitalize = NodePattern.N.formCaseSensitive("Web").and(CommonPatterns.capitalizedMiddle);
    return NodePattern.N.form(map.keySet()).withHead("compound", NodePattern.N.markAs("Head"))
                     .and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.alreadyMarkedAs("Head")))
                     .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
                     .and(
      NodePattern.custom((w1, match) -> {
        Node w2 = match.getMarkedNode("Head");
        List<String> heads = map.get(w1.lowForm());
        // Returning null rejects the match when none of the head's lemma readings is listed for
        // the first word.
        if (w2.lemmaReadings().stream().noneMatch(heads::contains)) {
          return null;
        }
        String concat = w1.lowForm() + w2.lowForm();
        String message;
        if (concat.matches("websites?")) {
          message = "The standard spelling is now '" + concat + "'";
        }
        else {
          message = "'" + concat + "' is usually spelled as one word";
        }
        // A capitalized mid-sentence "Web" is overwritten by raw offsets with the lowercase join,
        // e.g. "Web site" becomes "website". Every other case goes through replaceNodes.
        NodeCorrector corrector = forceDecapitalize.matches(w1) ? NodeCorrector.rawReplace(w1.startOffset(), w2.endOffset(), concat)
                                                               : NodeCorrector.replaceNodes(w1, w2, concat);
        return match.withCorrector(corrector).withMessage(message);
      })
    );
  }

  // Targets a tight hyphen between a capitalized proper-noun compound and its lowercase noun head.
  // The report runs from the proper noun to the head. The hyphen is replaced by a space, except
  // after common prefixes and in the listed set phrases.
  private static NodePattern extraCompoundHyphen() {
    return CommonPatterns.noSpaceHyphen.directlyBefore(NodePattern.N
                                                         .pos("NNS?")
                                                         .andOr(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod"),
                                                           NodePattern.N.withDependent("cop")).noLabel(".*")
                                                         .andNot(CommonPatterns.capitalized).markAs("Head"))
      .directlyAfter(CommonPatterns.capitalized.pos("NNP").withHead("compound", NodePattern.N.alreadyMarkedAs("Head")).reportRangeTo("Head"))
      .andNot(NodePattern.N.directlyAfter(hyphPref))
      .andNot(NodePattern.N.inFormSequence(1, "quick", "-", "fix(es)?"))
      .andNot(NodePattern.N.inFormSequence(1, "server", "-", "side"))
      .andNot(NodePattern.N.inFormSequence(1, "max", "-", "age"))
      .andNot(NodePattern.N.directlyBefore(Tautology.withAbbreviatedCompound))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("co|meta")))
      .andNot(NodePattern.N.withNeighbor(-2, EnglishTreePatterns.quotations))
      .andNot(NodePattern.N.withNeighbor(2, EnglishTreePatterns.quotations))
      .correct(NodeCorrector.replace(" ")).message("Compound nouns usually need no hyphens");
  }

  // "sub" or "un" is joined with the next word, whether it follows after a space or a tight
  // hyphen. Skipped are cases where both words are capitalized, and "sub" before the listed
  // lemmas.
  private static NodePattern commonlyJoinedPrefixes() {
    return NodePattern.N.form("sub|un").and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.markAs("Next")
                                                                   .andNot(NodePattern.N.directlyAfterHead())
                                                                   .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))))
                   .andNot(CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized)))
                   .andNot(NodePattern.N.form("sub")
                             .directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(NodePattern.N.lemma("scale|tropical|group|committee|section|contractor|division|standard|continent"))))
                   .and(NodePattern.custom((prefix, match) -> {
                     Node next = match.getMarkedNode("Next");
                     String concat = prefix.lowForm() + next.lowForm();
                     // Returning null rejects the match when the joined form gets no POS tag.
                     if (!next.tree().treeSupport().tagToken(concat).hasPos(".*")) {
                       return null;
                     }
                     return match.withCorrector(NodeCorrector.replaceNodes(prefix, next, concat));
                   }))
                   .message("The prefix '$_-' is usually spelled without spaces or hyphens");
  }

  // The matched modifier must sit directly before a hyphen that has no space on either side. The
  // corrector and reported range come from hyphenateWithPrev.
  private static NodePattern partiallyHyphenatedModifier() {
    return npModWithCompound
      .directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAfter().noSpaceBefore())
      .inCloudTree().andNot(NodePattern.N.inFormSequence(0, "architecture", "-", "based"))
      .message("All parts of a compound adjective should be hyphenated").and(hyphenateWithPrev);
  }

}
