/*
 * Finds English words and phrases in unusual positions within a dependency tree and proposes
 * rewrites that move them. rules() bundles three pattern rules: subject–auxiliary inversion,
 * adverb placement and unexpected word order, each an or of several NodePattern builders.
 * Structural patterns first mark nodes such as "Verb", "Subj", "Pred", "Head", "Aux" or
 * "ObjectEnd". Custom correctors chained after them read those marks, so a mark must be set
 * earlier in the chain than any step that reads it. Most corrections join an insertion at the new
 * place with a removal of the original span.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.withQuestionMark;
import static ai.grazie.rules.en.EnglishTreePatterns.aBit;
import static ai.grazie.rules.en.EnglishTreePatterns.adjInPredicativePosition;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.tHere;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withSyntacticExpletive;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.en.SubjectVerbAgreement.secondaryAux;
import static ai.grazie.rules.en.ToggleContraction.decontractVerb;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static java.util.Objects.requireNonNull;

/**
 * Some suggestions regarding the postions of words and phrases
 */
class WordOrder {
  /**
   * Matches a wh-word attached as obj, iobj or obl and marks its head "Head". The
   * embedded-question corrector reads "Head" to find the span between that head and the predicate.
   */
  static final NodePattern headlessWhCopulaClause = 
    Questions.whWord.withHead("i?obj|obl", NodePattern.N.markAs("Head"));

  // a question starting with a wh-word where the subject precedes the verb
  static final NodePattern topLevelInvertedQuestion = ROOT.and(withQuestionMark)
    .andOr(firstWord.and(whWord).markAs("Wh"),
           N.withDependent(".*", firstPhrase.and(whPhrase).markAs("Wh")))
    .and(markedNodeMatches("Wh", or(
      N.withNextSibling(N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj")),
      N.directlyBefore(N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj")))))
    .and(markedNodeMatches("Subj", not(whPhrase).andOr(
      N.withNextSibling(N.withHeadRelation("cop|aux|aux:pass").noForm("be").markAs("Aux")),
      N.withHead(N.noLemma("have").noDependents("cop|aux|aux:pass")))));

  /**
   * Each PatternRule takes an id, title, description, reference, pattern and examples. An example
   * pairs a flagged sentence with the message and one or more corrected variants. In the adverb
   * rule, a match by any of the six or-ed patterns produces a report.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Grammar.SUBJECT_VERB_INVERSION", "Subject-verb inversion",
                      """
                        In top-level questions, the verb should be placed before the subject.
                        In embedded questions, the subject goes before the verb.
                        Using 'have' as the main verb in questions might seem too formal.
                        """,
                      "https://en.wikipedia.org/wiki/Subject–auxiliary_inversion", inversion(),
                      new Example("I don’t quite understand what <b>does it mean</b>", INVERSION_MESSAGE, "I don’t quite understand what <b>it means</b>"),
                      new Example("<b>Have you</b> a cat?", INCORRECT_HAVE_QUESTION_MESSAGE, "<b>Do</b> you have a cat?", "Have you <b>got</b> a cat?")),

      new Rule.PatternRule("Grammar.ADVERB_WORD_ORDER", "Adverb placed incorrectly",
                      "Report some adverbs and adverbial phrases placed incorrectly in the sentence.", 
                      "https://grammar-notes.example/AdverbPl.html",
                      NodePattern.or(adverbPattern(), aBit(), veryMuch(), more(), adverbBeforeDirectObject(), drunkDrive()),
                      new Example("Isn’t he happy <b>always</b>?", GENERAL_MSG, "Isn’t he <b>always</b> happy?"),
                      new Example("Fix <b>a bit</b> rendering.", A_BIT_MSG, "Fix rendering <b>a bit</b>.", "Fix <b>a bit of</b> rendering.")),
      
      new Rule.PatternRule("Grammar.UNEXPECTED_WORD_ORDER", "Word order issues",
                      "Report cases of unusual or non-standard word order.", 
                      "https://langeek.co/en/grammar/course/262/word-order",
                      NodePattern.or(unexpectedSubjectPosition(), particleBeforePronounObject()),
                      new Example("Are <b>ready they</b>?", "Unexpected word order", "Are <b>they ready</b>?"),
                      new Example("I’ve decided to throw <b>out them</b>.", PARTICLE_PRONOUN_MSG, "I’ve decided to throw <b>them out</b>."))
      );
  }

  /**
   * Messages shared by the patterns and the examples in rules(), so an example shows the same text
   * the pattern reports.
   */
  private static final String A_BIT_MSG = "The position of 'a bit' seems incorrect";
  private static final String GENERAL_MSG = "The position of the adverb seems incorrect";
  private static final String INVERSION_MESSAGE = "In embedded questions, subjects go before verbs";
  private static final String INCORRECT_HAVE_QUESTION_MESSAGE = "Using 'have' as the main verb in questions might seem too formal";
  private static final String PARTICLE_PRONOUN_MSG = "Pronouns should go between phrasal verb parts";

  /**
   * Matches a phrasal-verb particle directly followed by a pronoun object, skipping the sequence
   * "take on me" when the particle is its second word. The fix swaps the two tokens.
   */
  private static NodePattern particleBeforePronounObject() {
    return N.withHeadRelation("compound:prt")
            .directlyBefore(EnglishTreePatterns.pronounToPlaceBeforeParticle.withHeadRelation("obj"))
            .andNot(N.inFormSequence(1, "take", "on", "me"))
            .message(PARTICLE_PRONOUN_MSG)
            .and((prt, match) -> {
              // The directlyBefore step guarantees that neighbor(1) is the pronoun. Replacing the
              // span from particle to pronoun turns "out them" into "them out".
              Node pronoun = prt.neighbor(1);
              return match.withCorrector(NodeCorrector.replaceNodes(prt, pronoun, pronoun.form() + " " + prt.form()));
            });
  }
  
  /**
   * Builds start, middle and end positions of an adverb relative to its head. It then lists, per
   * adverb form, which positions are reported and which contexts are exempt. Every hit is repaired
   * by fixAdverbPosition, and clauses with several subjects are skipped.
   */
  private static NodePattern adverbPattern() {
    // The "adverb" mark set here is what before("adverb") and after("adverb") refer to below.
    // Adverbs with conj, advcl, cc, case or mark dependents, adverbs inside quotes, and adverbs
    // before a comma and an "if" headed by an adverb are excluded.
    NodePattern adverb = N.pos("RB").markAs("adverb").includeIntoReport()
      .noDependents("conj|advcl|cc|case|mark").andNot(insideQuotes)
      .andNot(beforeSkipping(comma, N.form("if").withHead("mark", N.pos("RB.*"))));
    
    // A subject whose head has a cop or aux placed before the subject, i.e. inverted order.
    // startPosition uses it to ignore question-like clauses.
    NodePattern subjectAfterAux = N.markAs("subj").withHead("nsubj(:pass|:outer)?|csubj(:pass)?", 
      N.withDependent("cop|aux|aux:pass", N.before("subj")));
    // The head has a secondary auxiliary before the adverb, so the adverb already follows the
    // second auxiliary.
    NodePattern afterSecondAux = N.withDependent("cop|aux|aux:pass", secondaryAux().before("adverb"));
    // Adverb before its head, with the head's subject after the adverb and not inverted.
    // Alternatively, the head is a subjectless conjunct and the adverb follows a second auxiliary.
    // A wh-phrase between adverb and head cancels the match, as does a following advmod, VBG or
    // colon.
    NodePattern startPosition = N.beforeHead().withHead("advmod", N.andOr(
      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.after("adverb").andNot(subjectAfterAux)),
      N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHeadRelation("conj").and(afterSecondAux))
      .noDependents(whPhrase.after("adverb").beforeHead()))
      .andNot(N.directlyBefore(NodePattern.or(N.withHeadRelation("advmod"), N.pos("VBG"), colon)));
    
    // Guards on the next word that exempt idioms such as "never in", "never to …" with a
    // to-complement, and "rarely enough".
    NodePattern beforeIn = N.directlyBefore(N.lemma("in"));
    NodePattern beforeTo = N.directlyBefore(N.lemma("to").withHead("mark", N.withHeadRelation("[xc]comp")));
    NodePattern beforeEnough = N.directlyBefore(N.form("enough"));

    // Built once here rather than inside the lambda, so it is not rebuilt for every node scanned.
    NodePattern afterHead = N.afterHead();
    // True when another node in the same tree has the same form and stands after its head.
    // endPosition is dropped for such repeated adverbs. The check scans every node of the tree per
    // candidate.
    NodePattern repeatedUsage = custom(adv -> adv.tree().nodes().stream().anyMatch(n -> n != adv 
      && n.form().equals(adv.form()) && afterHead.matches(n)));

    // The head's phrase ends at the adverb and a non-punctuation token follows. The adverb might
    // then belong to what follows, so endPosition skips it.
    NodePattern advAttachingAmbiguity = N.withPhraseEnd(N.alreadyMarkedAs("adverb").directlyBefore(not(N.withHeadRelation("punct"))));
    // The head has a later clause, either introduced by "so" or a conjoined verbal clause with a
    // coordinator. Either one suggests the adverb may belong to that later clause.
    NodePattern secondClauseAfter = N.withHead("advmod", NodePattern.or(
      N.withDependent("parataxis|advcl", N.withDependent("advmod|mark", N.form("so")).after("adverb")),  // a sign of a compressed text
      N.withDependent("conj", verbalClause.withDependent("cc").after("adverb"))  // unparsed comma?
    ));
    
    // The head is "be" with a to-infinitive complement after the adverb, as in "is often to be
    // found".
    NodePattern clausalComplement = N.withHead("advmod", N.lemma("be").withDependent("[xc]comp", withToMark.after("adverb")));
    // Adverb after its head, where the head has a subject and is not an expletive clause, not
    // "say" and not ambiguous. The adverb itself must have no advmod dependent, and its head must
    // have no comma before it.
    NodePattern endPosition =
      N.withHead("advmod",
                 N.before("adverb").markAs("AdvHead")
                   .andNot(withSyntacticExpletive())
                   .noLemma("say")
                   .andNot(advAttachingAmbiguity)
                   .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andNot(repeatedUsage)
        .noDependents("advmod")
        .noDependents("punct", comma.before("adverb"));
    // Adverb before its head but after the subject, when the head has a cop or aux and no "not". A
    // head tagged RB needs aux. The adverb must follow the second auxiliary, except after "would",
    // "might" or "may" directly before "have".
    NodePattern middlePosition =
      N.withHead("advmod",
                 N.after("adverb")
                   .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.before("adverb"))
                   .withDependent("cop|aux|aux:pass")
                   .noDependents("advmod", N.lemma("not"))
                   .andNot(N.pos("RB").noDependents("aux.*"))
                   .and(afterSecondAux
                          .andNot(N.withDependent("aux", N.form("would|might|may").directlyBefore(N.lemma("have"))))));

    // The adverb precedes a "be" or "being" auxiliary of its head, a placement accepted for these
    // forms.
    NodePattern beforeBe = N.withHead(N.withDependent("cop|aux|aux:pass", N.form("be|being").after("adverb")));
    NodePattern beforeComma = N.directlyBefore(comma);
    
    // The adverb's head is negated. For "always" and "seldom", the end position is reported only
    // then, while "often" and "sometimes" are skipped when negated.
    NodePattern negated = N.withHead(EnglishTreePatterns.negated);
    // The adverb must match one of these form branches. "ever" is checked only at the start
    // position, and "often", "sometimes" and "usually" only at middle or end. "rarely" at the
    // start is allowed before a comma. "never" and "hardly" have their own idiom exemptions.
    return adverb.andOr(
      N.form("always|seldom").andNot(beforeBe).andNot(N.form("always").withNextSiblingIncludingOtherSide(
        N.withHeadRelation("conj").afterHead()
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .withDependent("cc", N.form("but|or"))
          .withDependent("advmod"))) // "there's (finally,) one fucking beautiful plot that's actually not a terrible idea"
        .andOr(startPosition, middlePosition, endPosition.and(negated)),
      N.form("rarely").andNot(beforeBe).andNot(beforeEnough)
        .andOr(
          startPosition.andNot(beforeComma),
          middlePosition,
          endPosition.andNot(secondClauseAfter).andNot(clausalComplement).andNot(lastWord)),
      N.form("never").andNot(beforeIn).andNot(beforeTo)
        .andNot(N.directlyAfter(N.form("so")))
        .andNot(N.inFormSequence(0, "never", "you", "mind"))
        .andOr(
          startPosition, middlePosition, endPosition),
      N.form("hardly")
        .andNot(N.directlyBefore(N.form("a|any.*")))
        .andNot(N.withHead(N.withDependent("advcl")))
        .andNot(N.withHead(N.withDependent("aux", N.pos("MD"))))
        .andNot(N.withHead(negated))
        .andNot(N.withHead(N.lemma("speak").withDependent("obl", N.withDependent("case", N.form("of")))))
        .andOr(startPosition, middlePosition, endPosition),
      N.form("ever").andNot(N.directlyBefore(N.lemma("since"))).andNot(N.directlyAfter(whWord)).and(startPosition), // do not suggest 'ever appropriate' for 'Serial killers who ever appropriate inanimate objects'
      N.form("often").andNot(beforeEnough).andNot(negated).andNot(beforeIn).andNot(N.directlyAfter(N.form("more")))
        .andOr(middlePosition, endPosition.andNot(secondClauseAfter).andNot(clausalComplement).andNot(lastWord)),
      N.form("sometimes").andNot(negated).andOr(middlePosition, endPosition.withNextSibling(N.withHeadRelation("advcl|xcomp|obl"))),
      N.form("usually").andNot(beforeTo).andOr(middlePosition, endPosition)
    )
      .andNot(N.withHead(EnglishTreePatterns.severalSubjects))
      .message(GENERAL_MSG)
      .and(fixAdverbPosition());
  }

  /**
   * Flags "drunk" placed before "drive", either as its modifier or with a root whose advcl "drive"
   * directly follows it. The fix deletes "drunk" and inserts " drunk" after the next token: "drunk
   * drive" becomes "drive drunk". $Drive in the message is filled from the mark.
   */
  private static NodePattern drunkDrive() {
    return N.form("drunk")
      .andOr(N.directlyBeforeHead().withHead("advmod|amod", EnglishTreePatterns.clause.lemma("drive").markAs("Drive")),
             ROOT.withDependent("advcl", N.lemma("drive").directlyAfterHead().markAs("Drive")))
      .message("Did you mean '$Drive drunk'?")
      .correct(NodeCorrector.replace("").join(NodeCorrector.insertAfter(NodePointer.neighbor(1), " drunk")));
  }

  /**
   * Flags "a bit" directly before a word that is not a comparative, VBG or plain adjective, or
   * before "other", inside a phrase containing an object after "Bit". Two fixes are offered:
   * moving "a bit" after the object phrase, or inserting "of".
   */
  private static NodePattern aBit() {
    return aBit.markAs("Bit").reportEverythingTouched()
      .directlyBefore(
        NodePattern.or(N.noPos("JJR.*|RBR.*|VBG|JJ"), N.form("other")).inPhrase(
          N.after("Bit").withHead("obj", N.before("Bit")).markAs("Obj")))
      .andNot(N.withHead("compound", N.potentialLemma("mask"))) // 'pop-up mask'
      .message(A_BIT_MSG)
      .and((bit, match) -> {
        // The matched node is "bit", so prevNode is "a". requireNonNull fails loudly if it is
        // missing.
        Node previous = requireNonNull(bit.prevNode());
        // When the phrase of "bit" starts before "a", the pair is part of a larger phrase and no
        // match is produced.
        if (bit.phraseStart().isBefore(previous)) return null;
        NodeCorrector remove = NodeCorrector.replaceNodes(previous, bit, "");
        // For "Fix a bit rendering.", "a bit" is removed and " a bit" is inserted after
        // "rendering", giving "Fix rendering a bit.".
        NodeCorrector insert = NodeCorrector.insertAfter(match.getMarkedNode("Obj").phraseEnd(), " " + previous.form() + " " + bit.form());
        // The second corrector yields "Fix a bit of rendering.".
        return match.withCorrector(insert.join(remove)).withCorrector(NodeCorrector.insertAfter(bit, " of"));
      });
  }
  
  /**
   * The anchor is "much", the second word of "very much". The object is found either as its head
   * or as its next sibling. The fix removes "very much" and inserts it after the marked Object
   * node, e.g. "like very much tea" becomes "like tea very much".
   */
  private static NodePattern veryMuch() {
    return N.inFormSequence(1, "very", "much").reportEverythingTouched()
      .andOr(N.beforeHead().withHead("amod|advmod", N.withHeadRelation("obj").markAs("Object")),
             N.afterHead().withNextSibling(N.withHeadRelation("obj").markAs("Object")))
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), anchor(), "").join(NodeCorrector.insertAfter(marked("Object"), " very much")))
      .message("Consider placing 'very much' after the direct object");
  }

  /**
   * Flags "more" after a head with cop or aux. In a negative clause the fix is "anymore", or "no
   * longer" replacing the negation when there is no aux. Otherwise "more" moves before a suitable
   * adjective. Only a directly preceding "right" may depend on "more", and it must not be the last
   * token.
   */
  private static NodePattern more() {
    // Applies to adjectives not accepted by ComparativeSuperlative.hasSingleSyllable. The fix
    // removes "More" and inserts "more " before the adjective: "is beautiful more" becomes "is
    // more beautiful".
    NodePattern suggestMovingMore = 
      N.pos("JJ").andNot(custom(node -> ComparativeSuperlative.hasSingleSyllable(node.lowForm())))
       .correct(NodeCorrector.replace(NodePointer.marked("More"), "").join(NodeCorrector.insertBefore("more ")));
    // The optional branches add extra correctors only when they match, so the basic "anymore" fix
    // stays available.
    return N.form("more").markAs("More").afterHead()
      .withHead("advmod|xcomp", N.withDependent("cop|aux|aux:pass").andOr(
          NegativePhrases.negativeClause.andOptionally(N.withDependent("aux").and(suggestMovingMore))  // They did not talk more. -> They did not talk anymore.
            .correct(NodeCorrector.replace(NodePointer.marked("More"), "anymore"))
            .andOptionally(EnglishTreePatterns.negated.noDependents("aux") // They do not talk more. -> They no longer talk.
                             .correct(NodeCorrector.replace(NodePointer.marked("More"), "").join(
                               NodeCorrector.replace(NodePointer.marked("Negation"), "no longer")))),
          suggestMovingMore))
      .withOnlyDependents(N.form("right").directlyBeforeHead()).andNot(lastToken)
      .message("The position of 'more' seems incorrect");
  }

  /**
   * Flags an adverb standing between a verb and its direct object, with per-class fixes. Some
   * fixes move the adverb before the verb group, others after the object phrase, and time points
   * may also go before the subject.
   */
  private static NodePattern adverbBeforeDirectObject() {
    // Frequency adverbs, except "always the truth/same" and "always" on a subjectless head.
    NodePattern frequencyAdverb = Semantics.frequencyAdverb
      .andNot(N.inFormSequence(0, "always", "the", "truth|same"))
      .andNot(N.form("always").withHead("advmod", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))) // They always told the truth.
      .and(fixAdverbPosition());

    NodePattern certaintyAdverb = 
      N.form("definitely|surely|probably|certainly|possibly|already").and(fixAdverbPosition());

    // "later", "once" and "yet" are reported up to their phrase end and moved after the object.
    NodePattern timePointsOverriding = 
      N.form("later|once|yet").withPhraseEnd(N.markAs("Phrase End")).reportRangeTo("Phrase End")
        .and(placeAdverbAfterObjectPhrase());
    
    // Time points move after the object. Optionally they may also go before the subject, adding a
    // second corrector.
    NodePattern timePoints = Semantics.timePoints
      .and(placeAdverbAfterObjectPhrase())
      .andOptionally(placeAdverbBeforeSubject());
    // "now" gets a pre-verb fix only when its head has nsubj, and always gets the after-object
    // fix.
    NodePattern now = N.form("now")
      .andOptionally(N.withHead("advmod", N.withDependent("nsubj")).and(fixAdverbPosition()))
      .and(placeAdverbAfterObjectPhrase());
    
    // The anchor is "ever". The report starts at the phrase start so that "hardly" is covered.
    NodePattern hardlyEver =
      N.inFormSequence(1, "hardly", "ever").withPhraseStart(N.markAs("Start")).reportRangeTo("Start")
       .and(fixAdverbPosition());
    
    // An adverb with a modifier not preceded by punctuation, or with "every" as determiner, as in
    // "every day". This relies on "ObjectEnd", which simpleObject marked in the earlier
    // withNextSibling step. A time unit directly before that end exempts the match.
    NodePattern modifiedAdverb = 
      N.noDependents("case").andOr(
        N.withDependent("amod|advmod", not(N.directlyAfter(EnglishTreePatterns.anyPunct))), // all very magical
        N.withDependent("det", N.form("every"))).withPhraseStart(N.markAs("Start")).reportRangeTo("Start")
        .andNot(N.inLocalTree().and(Semantics.timeUnits).directlyBefore("ObjectEnd"))
        .and(placeAdverbAfterObjectPhrase());
    
    // "even" uses the same move-before-verb fix as the other adverbs.
    NodePattern even = N.form("even").and(fixAdverbPosition());
    // Words of at least five characters ending in "ly", e.g. "quickly", with exceptions for
    // "literally" and words before "any…". Either fix branch is optional, so a match may carry
    // zero, one or two correctors.
    NodePattern general =
      N.form(".{3,}ly").noForm("literally").anyPos().andNot(capitalizedMiddle)
        .andNot(N.directlyBefore(N.form("any.*")))
        .andOptionally(fixAdverbPosition().andNot(N.form("seriously").withHead("advmod", N.lemma("take")))) // exclude idiom
        .andOptionally(N.withNextSibling(N.noDependents("nmod", N.withDependent("case"))).and(placeAdverbAfterObjectPhrase()));
    
    // An object made of letters whose phrase end is marked "ObjectEnd". Clauses, objects with
    // punctuation, objects with a preceding case, objects followed by relative or appositive
    // parts, "the + adjective" objects and those followed by an advcl are rejected.
    NodePattern simpleObject =
      letterWord.withHeadRelation("obj").withPhraseEnd(N.markAs("ObjectEnd")).noDependents("punct")
        .noDependents("case", N.beforeHead())
        .andNot(clause) // we do not descend into clauses
        .andNot(possiblySkipDown("nmod", N.withDependent("acl:relcl|acl|appos|conj").afterHead())) // "Indent" level 4 spaces
        .andNot(N.withDependent("amod").withDependent("det", N.form("the")))
        .andNot(N.inLocalTree().withNextSibling(N.withHeadRelation("advcl").noDependents("mark", N.pos("CC"))));

    // Marks the governing verb "Verb", which placeAdverbAfterObjectPhrase and
    // placeAdverbBeforeSubject read. Passive verbs are excluded.
    NodePattern verbalHead = verbalClause.markAs("Verb").noDependents("aux:pass");
    // Three shapes are checked. The first is an adverb attached to the verb with a simple object
    // as next sibling. The second is a time point compounded into a determinerless object. The
    // third is "even" attached to a determined object of a verb without modal or "to". In all
    // three the adverb must follow "Verb".
    return or(
      N.withHead("advmod|obl:tmod", verbalHead)
        .withNextSibling(simpleObject).andNot(N.inLocalTree().directlyBefore(N.withHeadRelation("amod"))) // We spoke hardly at all.

        .andOr(hardlyEver, modifiedAdverb, frequencyAdverb, certaintyAdverb,
         now, timePointsOverriding, timePoints, general, even),

      N.withHead("compound", simpleObject.noDependents("det").withHead(verbalHead)).and(timePoints),
      N.withHead("advmod", simpleObject.noPos("RP").withDependent("det").withHead(
        verbalHead.noDependents("aux", N.pos("MD")).andNot(withToMark)
      )).and(even))
       .after("Verb")
       .includeIntoReport()
       .message("An adverb may not occur between a verb and its direct object");
  }

  /**
   * Moves the whole adverb phrase before a target in the predicate's verb group. The match is
   * cancelled when the adverb is already there or when an ellipsis lies between predicate and
   * adverb.
   */
  private static NodePattern fixAdverbPosition() {
    return custom((adverb, match) -> {
      Node predicate = requireNonNull(adverb.head());
      // When the adverb hangs on an object, the verb above that object is used instead.
      if (predicate.hasHeadRelation("obj")) predicate = requireNonNull(predicate.head());
      if (EnglishTreePatterns.startsWithApostrophe.matches(predicate)) return null; // talking of 
      // The target is the second cop or aux dependent when there is one. Otherwise it is the first
      // case, compound or det dependent, and failing both, the predicate itself.
      Node target = EnglishTreePatterns.copAuxDependents(predicate).skip(1).findFirst()
        .orElse(predicate.findDependents("case|compound|det").stream().findFirst().orElse(predicate)); // During war time we can … 
      // The adverb already stands directly before the target, so there is nothing to move.
      if (target == adverb.nextNode()) return null;
      if (predicate.isBefore(adverb) && predicate.nextUntil(adverb).anyMatch(ellipsis::matches)) return null; // these difficulties … have never been overcome
      NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
      // Commas inside the phrase are dropped, so "really, truly" is reinserted as "really truly ".
      // lowercaseFirstChar handles an adverb that started the sentence.
      String adverbPhraseNoComma = adverb.phraseText().replaceAll(",", ""); // we really, truly have to fix this
      NodeCorrector insert = NodeCorrector.insertBefore(target, StringTools.lowercaseFirstChar(adverbPhraseNoComma) + " ");
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * A predicate with an obl ending in "at a time", where the anchor is "time", the third word.
   */
  private static final NodePattern withNmodMisparsedAsObl = N.withDependent("obl", N.inFormSequence(2, "at", "a", "time"));

  /**
   * Moves the adverb phrase after the phrase of the "Verb" node's object. There is no match
   * without a marked verb or a found object.
   */
  private static NodePattern placeAdverbAfterObjectPhrase() {
    return custom((adverb, match) -> {
      Node predicate = match.findMarkedNode("Verb");
      if (predicate == null) return null;
      Node object = predicate.findSingleDependent("obj");
      if (object == null) return null;
      // The match is still reported, but without a corrector.
      if (withNmodMisparsedAsObl.matches(predicate)) return match;
      NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
      // For "read yesterday the book", "yesterday" is removed and inserted after "book".
      NodeCorrector insert = NodeCorrector.insertAfter(object.phraseEnd(), " " + StringTools.lowercaseFirstChar(adverb.phraseText()));
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * Like placeAdverbAfterObjectPhrase, but the adverb phrase plus a space goes before the start of
   * the subject phrase of the "Verb" node.
   */
  private static NodePattern placeAdverbBeforeSubject() {
    return custom((adverb, match) -> {
      Node predicate = match.findMarkedNode("Verb");
      if (predicate == null) return null;
      Node subject = predicate.findSingleDependent("nsubj");
      if (subject == null) return null;
      NodeCorrector remove = NodeCorrector.replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
      NodeCorrector insert = NodeCorrector.insertBefore(subject.phraseStart(), StringTools.lowercaseFirstChar(adverb.phraseText() + " "));
      return match.withCorrector(insert.join(remove));
    });
  }

  /**
   * Reports a subject placed after its predicate. This covers adjective predicates with a
   * preceding copula, and "exist" without expletive "there". Conjunct predicates are skipped.
   */
  private static NodePattern unexpectedSubjectPosition() {
    // "Are ready they?": "ready" has cop "Are" before it and nsubj "they" after it. No other
    // subject may be present, and the fix moves "they".
    NodePattern subjAfterAdjectivePredicate =
      adjInPredicativePosition.markAs("Pred").withDependent("cop", N.beforeHead())
       .withDependent("nsubj", N.anyPos().noDependents("conj").afterHead()
                      .andNot(unlikelyToBeNoun).markAs("Subj")
                      .and(placeSubjectBeforePredicate()))
       .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Subj")));

    // The fix inserts "there " before "exist". When the subject carries no relative clause, moving
    // the subject in front is offered as well.
    NodePattern subjAfterExist =
      N.lemma("exist").markAs("Pred").noDependents("expl").andNot(N.directlyAfter(tHere))
        .correct(NodeCorrector.insertBefore("there "))
        .withDependent("nsubj", N.anyPos().afterHead().andOptionally(
          N.noDependents("acl:relcl")
          .noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.withDependent("acl:relcl"))
          .and(placeSubjectBeforePredicate())));
    
    return NodePattern.or(subjAfterAdjectivePredicate, subjAfterExist)
      .noHeadRelation("conj") // and I realized that she wasn't agreeable

      .message("Unexpected word order");
  }

  /**
   * Removes the subject phrase and reinserts it lowercased. If the predicate is a question it goes
   * before the predicate, otherwise before the first cop or aux. "Are ready they?" gives "Are they
   * ready?".
   */
  private static NodePattern placeSubjectBeforePredicate() {
    return custom((subj, match) -> {
      Node predicate = match.getMarkedNode("Pred");
      NodeCorrector removeSubject = NodeCorrector.replaceNodes(subj.phraseStart(), subj.phraseEnd(), "");
      Node anchor = Questions.question.matches(predicate) ? predicate : predicate.findDependents("cop|aux|aux:pass").stream().findFirst().orElse(predicate);
      NodeCorrector insertSubjectBeforePredicate = NodeCorrector.insertBefore(anchor, StringTools.lowercaseFirstChar(subj.phraseText() + " "));
      return match.withCorrector(insertSubjectBeforePredicate.join(removeSubject));
    });
  }

  /**
   * Used for top-level questions lacking an auxiliary. It needs "Subj" marked, while "Wh" is
   * optional.
   */
  static NodePattern fixMissingAux() {
    return custom((predicate, match) -> {
      Node subj = match.getMarkedNode("Subj");
      Node subjStart = subj.phraseStart();
      Node wh = match.findMarkedNode("Wh");
      // The wh-word is highlighted only when none of its dependents follow it, i.e. it is not
      // followed by the rest of a wh-phrase.
      boolean highlightWh = wh != null && wh.allDependents().stream().noneMatch(n -> n.isAfter(wh));
      // A VBG predicate needs a form of "be", e.g. "What you doing?" gets one before "you".
      if (predicate.hasPos("VBG")) {
        String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
        return match.withCorrector(NodeCorrector.insertBefore(subjStart, beForm + " "))
          .withReportedNode(highlightWh ? wh : subj);
      }
      // Otherwise a do-form is inserted before the subject. Unless the predicate is VB or VBP (the
      // regex "VBP?"), it is turned into the base form, e.g. "Why he likes it?" gets "like".
      NodeCorrector corrector = NodeCorrector.insertBefore(subjStart, VerbInflectionNumber.from(predicate, subj).past(false).inflectDo() + " ");
      if (!predicate.hasPos("VBP?")) {
        corrector = corrector.join(NodeCorrector.inflect(predicate, "VB.*", "VB"));
      }
      return match.withCorrector(corrector).withReportedNode(highlightWh ? wh : subj);
    });
  }
  
  /**
   * Combines three patterns: embedded questions with unwanted inversion, top-level wh-questions
   * without inversion, and "have" questions without do-support.
   */
  private static NodePattern inversion() {
    NodePattern possiblyIntro = imperativeVB.withHeadRelation("root|acl").trace("possiblyIntro: listen, what did I say to you?");
    
    // What you want depends on being a real question (no inversion in intro clauses)
    NodePattern embedded = Questions.question.markAs("Predicate")
      .withDependent("cop|aux|aux:pass", N.markAs("Aux").reportRangeTo("Predicate"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.after("Aux").andNot(whPhrase).markAs("Subj"))
      .andOr(headlessWhCopulaClause,
             whWord.withHead("ccomp", N.markAs("Head").andNot(withQuestionMark)),
             N.withDependent(".*", whPhrase).and(markedNodeMatches("Aux", N.beforeHead())).andOr(
               possiblyConj(
                 N.withHead("acl|ccomp", N.anyPos().andNot(possiblyIntro).markAs("Head"))),
               N.inCloudTree()
                 .withHead("parataxis", N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("Head"))
                 .andNot(possiblySkipUp("parataxis", N.withDependent("punct", N.before("Aux"))))
             )).and((predicate, match) -> {
        // "Head" and the predicate may come in either order. The tokens between the earlier and
        // the later one are checked.
        Node head = match.getMarkedNode("Head");
        StreamEx<Node> between = (head.isBefore(predicate) ? head : predicate).nextUntil(head.isBefore(predicate) ? predicate : head);
        // A quotation or colon in between means direct speech, so inversion is correct there.
        if (between.anyMatch(n -> EnglishTreePatterns.quotations.matches(n) || n.hasForm(":"))) return null;  // quotation in between
        
        Node aux = match.getMarkedNode("Aux");
        Node next = aux.nextNode();
        // When a negation follows the aux, the removal also covers it.
        boolean negated = EnglishTreePatterns.negation.matches(next);
        NodeCorrector removeAux = NodeCorrector.replaceNodes(aux, negated ? next : aux, "");
        // Do-support without negation is simply dropped.
        if (aux.hasLemma("do") && !negated) {
          // If the predicate alone is tagged VB, it is inflected to match the dropped aux: "does"
          // gives VBZ, "do" gives VBP, other forms give VBD. "what does it mean" becomes "what it
          // means".
          if (predicate.tagIndependently().hasPos("VB")) {
            // do is dropped, we need the main verb
            String targetPos = aux.hasForm("does") ? "VBZ" : aux.hasForm("do") ? "VBP" : "VBD";
            return match.withCorrector(removeAux.join(NodeCorrector.inflect(predicate, "VB.*", targetPos)));
          }
          // The predicate already carries its own inflection, so only the aux is removed.
          return match.withCorrector(removeAux);
        }
        Node subjEnd = match.getMarkedNode("Subj").phraseEnd();
        // Other auxiliaries move after the subject phrase, one corrector per spelling from
        // prepareAuxMovement: "what is it" becomes "what it is".
        return match.withCorrectors(prepareAuxMovement(aux).stream()
               .map(v -> removeAux.join(NodeCorrector.insertAfter(subjEnd, " " + v)))
               .toList());
      })
      .message(INVERSION_MESSAGE);
    
    // A wh-question whose subject comes before its verb. Without an auxiliary, fixMissingAux
    // inserts one. Otherwise the marked "Aux", with any following negation, is moved before the
    // subject.
    NodePattern topLevel = topLevelInvertedQuestion
      .and(markedNodeMatches("Wh", N.noDependents("cop|aux|aux:pass")))
      .message("In top-level questions, the verb should be placed before the subject")
      .andOr(
        N.noDependents("cop|aux|aux:pass").andNot(N.alreadyMarkedAs("Wh")).and(fixMissingAux()).trace("missing aux"),
        custom((predicate, match) -> {
          Node subjStart = match.getMarkedNode("Subj").phraseStart();
          Node aux = match.findMarkedNode("Aux");
          // "Aux" is marked only by one branch of topLevelInvertedQuestion. Without it, this
          // branch does not match.
          if (aux == null) return null;
          Node next = aux.nextNode();
          NodeCorrector removeAux = NodeCorrector.replaceNodes(aux, EnglishTreePatterns.negation.matches(next) ? next : aux, "");
          return match.withCorrectors(
            prepareAuxMovement(aux).stream()
              .map(a -> removeAux.join(NodeCorrector.insertBefore(subjStart, a +" ")))
              .toList());
        }).trace("misplaced aux"));
    
    // A root "have" question without an auxiliary, where the subject is not a wh-word. Either the
    // first word directly precedes the subject ("Have you a cat?") or a wh-word precedes "have".
    // Objects with "no" are exempt.
    NodePattern incorrectHaveQuestion = ROOT.lemma("have").and(withQuestionMark)
      .noDependents("mark", N.form("if").beforeHead())
      .noDependents("aux").noDependents("ccomp", N.pos("VBD"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|iobj", N.noPos("W.*").markAs("Subj"))
      .andOr(
        firstWord.directlyBefore(N.alreadyMarkedAs("Subj")), // sentence's first word: Have you..?
        N.withDependent(".*", Questions.whWord.beforeHead().noDependents("case").markAs("Question Word"))) // Why have you..?
      .andNot(N.withDependent("obj", N.withDependent("det", N.form("no")))) // Have the children no apples?
      .message(INCORRECT_HAVE_QUESTION_MESSAGE)
      .and((node, match) -> {
        Node subj = match.getMarkedNode("Subj");
        String auxVerb = VerbInflectionNumber.inflectDo(node, subj);
        Node questionWord = match.findMarkedNode("Question Word");
        // Without a wh-word, two fixes are offered: "Do you have a cat?" and "Have you got a
        // cat?".
        if (questionWord == null) {
          return match
            .withCorrector(NodeCorrector.replace(node, auxVerb).join(NodeCorrector.insertAfter(subj, " have")))
            .withCorrector(NodeCorrector.insertAfter(subj, " got"));
        }
        // With a wh-word, the do-form goes after it and "have" is reset, e.g. "Why has he a car?"
        // becomes "Why does he have a car?".
        return match
          .withCorrector(NodeCorrector.insertAfter(questionWord, " " + auxVerb).join(NodeCorrector.replace(node, "have")));
      });
    return NodePattern.or(embedded, topLevel, incorrectHaveQuestion);
  }

  /**
   * Returns the text to move for an auxiliary. If a negation follows, it is one string copied from
   * the sentence text from the aux start to the negation end, so the original spelling is kept.
   * Otherwise the variants come from decontractVerb.
   */
  private static List<String> prepareAuxMovement(Node aux) {
    if (EnglishTreePatterns.negation.matches(aux.nextNode())) return List.of(aux.tree().text().substring(aux.startOffset(), aux.neighbor(1).endOffset()));
    return decontractVerb(aux);
  }
}
