package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.number;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class WordSeparation {
  /**
   * The head is marked so that the quotations check is bounded by that node.
   */
  private static final NodePattern realCompound =
    N.withHead("compound",
               not(N.withHeadRelation("xcomp")).markAs("Head")).noMatchUntil("Head", EnglishTreePatterns.quotations);

  /**
   * Joins the anchor and the next two words into one hyphenated replacement spanning all three
   * nodes, keeping each word's own case, e.g. "easy to use" becomes "easy-to-use". It reads both
   * neighbours without checks, so every pattern combined with it must already require two
   * following words.
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((n, m) -> {
    Node next = n.neighbor(1);
    Node next2 = n.neighbor(2);
    return m.withCorrector(NodeCorrector.replaceNodes(n, next2, n.form() + "-" + next.form() + "-" + next2.form()));
  });

  /**
   * Used so that a noun before an adjective is not hyphenated when it could be a sentence-opening
   * imperative verb and the adjective attaches to the root.
   */
  private static final NodePattern couldBeImperative =
    EnglishTreePatterns.possiblyImperativeVB
      .andNot(firstWord.inPhrase(N.withHeadRelation("nsubj.*")));

  /**
   * Anchored on "hands" (index 1), not on "all". Replacements built from this pattern must
   * therefore start at neighbour -1.
   */
  private static final NodePattern allHandsOnDeck = N.inFormSequence(1, "all", "hands", "on", "deck");

  /**
   * Anchored on "easy" or "simple". It is combined with hyphenateWith2Next only where modifiedNoun
   * returns it.
   */
  private static final NodePattern simpleToUse =
    N.form("easy|simple").beforeHead().withHeadRelation("amod")
      .directlyBefore(N.form("to").directlyBefore(N.pos("VB")));

  /**
   * Anchored on "only", so hyphenateWithPrev yields "read-only" or "write-only".
   */
  private static final NodePattern readOnly = N.inFormSequence(1, "read|write", "only");

  /**
   * Package-visible. Here it stops a noun that could be a verb's misparsed object from counting as
   * the first half of a front-modified adjective.
   */
  static final NodePattern misparsedLocalDirectObject =
    N.inLocalTree().potentialPos("VB.*")
      .withHead(N.withHead("conj", N.inPhrase(EnglishTreePatterns.clause)));

  private static NodePattern modifiedNoun() {
    // Relations treated as part of a modified noun when deciding whether the pair modifies a head.
    String compPartRel = "amod|compound|det|case|nummod";
    // Anchored on the second word, which is joined to the word before it. A hyphen directly before
    // the pair means the phrase is already hyphenated, and a following slash means it is one side
    // of an alternative, so both cases are skipped.
    var twoWords = NodePattern.or(
       skipConjUp(realCompound),
       N.withHeadRelation("amod").directlyBeforeHead()
     )
     .andOr(
       N.withDependent(compPartRel, N.directlyBeforeHead()),
       not(N.directlyAfter(HYPHEN_NODE))
         .andOr(N.withPrevSibling(N.withHeadRelation(compPartRel).withDependent("conj")),
                N.withDependent(compPartRel, N.withDependent("conj"))) // e.g. "object and data structure"
     )
     .andOr(
       Semantics.timeUnits.directlyAfter(N.form("single")),
       N.inCloudTree().potentialPos("NN")
        .directlyAfter(N.form("all|high|low|cut|dual|per")
                        .andNot(capitalizedMiddle)
                        .andNot(N.directlyBefore(capitalizedMiddle))
                        .andNot(N.directlyAfter(HYPHEN_NODE)))
        .andNot(N.inFormSequence(1, "high", "school|contrast|education|light"))
        .andNot(N.inFormSequence(1, "per", "capita")) // "per capita"
        .andNot(N.inFormSequence(1, "per", "cent|build")) // "per cent|build"
        .andNot(N.inFormSequence(1, "per", "issue", "type")) // "per issue type"
        .andNot(N.inFormSequence(1, "per", "code", "review")) // "per code review"
        .andNot(N.inFormSequence(1, "all", "tool", "windows?"))
        .andNot(N.directlyAfter(N.form("high|low")).withHead(N.lemma("footprint|value|.*sensitivity|(dis)?satisfaction|deviancy|rate|score|voltage|time|frequency|coverage|usage|requirement|level|limit|output|.+ness"))),
       N.inFormSequence(1, "left|right|first|second", "hand"),
       N.inFormSequence(1, "world|first|second|working|upper|middle|low(er)?", "class")
        .andNot(N.directlyBefore(N.onlyPos("VBG").directlyBeforeHead())),
       N.inFormSequence(1, "late|long|short", "term"),
       // e.g. a "true crime book"
       N.inFormSequence(1, "true", "crime"),
       N.inFormSequence(1, "prime", "time"),
       N.inFormSequence(1, "write", "protect"),
       N.inFormSequence(1, "full", "text|screen"),
       // e.g. a third-person view
       N.inFormSequence(1, "first|second|third", "person"),
       N.inFormSequence(1, "black|white", "hat"),
       N.inFormSequence(1, "same|opposite", "sex"),
       N.inFormSequence(1, "open", "heart|plan"),
       N.inFormSequence(1, "on|off", "page|screen"),
       N.inFormSequence(1, "same|full|current|present|whole|modern|multi", "day")
        .andNot(N.withNeighbor(-3, N.form("in"))),
       // e.g. a "red light area"
       N.inFormSequence(1, "red", "light").directlyBefore(N.lemma("area|community|district|street|zone")),
       N.inFormSequence(1, "near", "death").withHead(N.lemma("experience")),
       N.form("wheel|duty|edge|look|profit")
          .andNot(N.formCaseSensitive("Edge"))
          .andNot(N.inFormSequence(0, "edge", "locations?|cases?"))
          .andNot(N.inFormSequence(1, "dark|light", "look"))
          .andNot(N.inFormSequence(1, "mouse", "wheel")),
       N.pos("NNS").directlyAfter(N.form("all").andNot(capitalizedMiddle))
        .withHead(not(Semantics.allowedCompoundPluralHead))
        .andNot(Semantics.potentiallyNamedCompoundPlural)
        .andNot(allHandsOnDeck),
       // e.g. common "work-life balance"
       N.inFormSequence(1, "work", "life").withHead("compound", N.form("balance|conflict")).andNot(capitalizedMiddle),
       N.form("headed").beforeHead(),
       N.inFormSequence(1, "lithium", "ion")
    ).noLemma("customi[sz]ation") // "customization options"
      .directlyBefore(not(slash))
      .and(hyphenateWithPrev);

    // Unlike the other two-word groups, this one also applies concatWithPrev, so its correction is
    // built both ways.
    NodePattern topDown = NodePattern.or(
      N.inFormSequence(1, "top", "down"),
      N.inFormSequence(1, "bottom|push|toss|stand", "up"),
      N.inFormSequence(1, "mail", "in").directlyBefore(N.lemma("ballot|contest|fraud|giveaway|promotion|rebate|survey|sweepstake|vote|voter|voting")),
      N.inFormSequence(1, "money", "back"),
      N.inFormSequence(1, "easy", "going"),
      N.inFormSequence(1, "hard", "working"),
      N.inFormSequence(1, "wide", "screen|mouthed"),
      N.inFormSequence(1, "whole", "hearted(ly)?|grain"),
      N.inFormSequence(1, "hands", "on").withHead("compound:prt", EnglishTreePatterns.compound),
      N.inFormSequence(1, "on", "off"),
      // e.g. "it was a no-go"
      N.inFormSequence(1, "no", "go|fly|fault|haggle").andNot(N.directlyBefore(N.form("away"))),
      N.inFormSequence(1, "set", "top").withHead("amod|compound", N.lemma("box|decoder|device|player|terminal|TV")),
      // e.g. "in-app", but not when the head is modified by "logged"
      N.formCaseSensitive("app|ear").directlyAfter(N.form("in")).withHead(N.noDependents("amod", N.form("logged"))),
      N.inFormSequence(1, "stand", "alone"),
      readOnly,
      N.form("only").andOr(N.directlyBeforeHead().directlyAfter(compound
                                                                  .noDependents("amod", N.directlyBeforeHead())),
                           N.withHead("advmod", compound).directlyAfterHead())
       .andNot(N.directlyAfter(capitalizedMiddle))
    ).andOr(
      N.directlyAfterHead().withHead("compound:prt|advmod|compound|obl:npmod", N.beforeHead().withHeadRelation("amod|compound")),
      N.withHead("amod", N.pos("NN.*")).beforeHead(),
      N.directlyBefore(N.pos("NN.*"))
    ).and(hyphenateWithPrev).and(concatWithPrev);

    //noinspection SpellCheckingInspection
    NodePattern oneWordInsertHyphen =
      N.form("audioguide").withHead("amod|compound", N.pos("NNS?")).beforeHead()
        .correct(NodeCorrector.replace("audio-guide"));

    // The connector must sit directly after "First" and directly before "Third", so exactly one
    // word separates them.
    NodePattern third = not(capitalizedMiddle).markAs("Third")
      .withDependent("cc|case|mark",
                     letterWord.directlyBeforeHead().directlyAfter("First"));

    // Anchored on the first of three words. "Third" is the last word, linked to "First" by the
    // connector directly between them, e.g. "mom and pop" or "cut and paste". "long by wide" is
    // excluded explicitly.
    NodePattern threeWordsHeadFirst =
      NodePattern.or(realCompound, N.withHeadRelation("amod|advmod"))
        .andNot(capitalizedMiddle)
        .beforeHead().markAs("First")
        .andOr(N.withDependent("conj|nmod|advcl|obl", third),
               N.withNextSibling(third.beforeHead()).andNot(N.inLocalTree()))
        .noDependents("nummod")
        .andOr(N.pos("NN.*").directlyBefore(N.form("to|by|over").withHead("case", N.pos("NN.*")
          .andNot(N.directlyBefore(N.pos("VBN").withHeadRelation("amod")))
          .andNot(N.directlyBefore(ROOT)))).andNot(N.inFormSequence(0, "long", "by", "wide")),
               N.inFormSequence(0, "end", "of"),
               N.inFormSequence(0, "cut", "and", "paste"),
               N.inFormSequence(0, "down", "and", "out"),
               N.inFormSequence(0, "do", "or", "die"),
               N.inFormSequence(0, "make", "or", "break"),
               N.inFormSequence(0, "mom", "and", "pop"),
               N.inFormSequence(0, "chicken", "and", "egg"),
               N.inFormSequence(0, "up", "and", "coming"),
               N.inFormSequence(0, "head", "to", "head"),
               N.inFormSequence(0, "soon", "to", "be"))
        .and(hyphenateWith2Next);

    // The anchor is the first word, attached by "case" to the word two places later, with a
    // preposition between them, as in "up to date". Ranges framed by numbers, "as to", "according
    // to", "such as", "out of" counts and "of up to" before a number are excluded so that they
    // stay separate words.
    var threeWordsHeadLast = NodePattern.or(
      N.withHead("case", N.anyPos().andNot(capitalizedMiddle).markAs("Third"))
        .andNot(N.inFormSequence(1, "\\d+", ".*", ".*", "\\d+"))
        .andNot(N.inFormSequence(0, "as|according", "to"))
        .andNot(N.inFormSequence(0, "such", "as"))
        .andNot(N.inFormSequence(0, "out", "of").andOr(
          N.directlyAfter(number),
          N.withNeighbor(2, N.pos("PRP")),
          N.inFormSequence(1, ".*", "out", "of", "bounds", "exception")
        ))
        .andNot(N.inFormSequence(1, "of", "up", "to").withNeighbor(2, N.pos("CD")))
        .directlyBefore(N.pos("IN"))
        .withNeighbor(2, N.alreadyMarkedAs("Third"))
        .and(markedNodeMatches("Third",
           NodePattern.or(
             realCompound,
             N.withHeadRelation("nmod").directlyBefore(N.pos("NNS?").noPos("CD")))
        )),
      NodePattern.or(N.inFormSequence(0, "dog", "eat", "dog"),
                     N.inFormSequence(0, "not", "so|too").withNeighbor(2, N.pos("JJ").noPos("DT")))
        .withNeighbor(3, N.pos("NN.*").markAs("Head"))
        // e.g. a "not-so-good idea"
        .inPhrase(N.alreadyMarkedAs("Head"))
    )
      .and(hyphenateWith2Next);

    // Each alternative anchors on a different word, so the replaced span differs. "all hands on
    // deck" anchors on "hands" (index 1) and spans -1..+2. "state of the art" anchors on "state"
    // and spans 0..3. "out of the box" anchors on the last word and spans -3..0, writing that word
    // in lower case.
    NodePattern fourWords = NodePattern.or(
      NodePattern.or(N.withHeadRelation("compound|[an]mod").beforeHead(),
                     N.withHead(N.withHeadRelation("amod").beforeHead())
      ).andOr(allHandsOnDeck.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(2), "all-hands-on-deck")),
              N.inFormSequence(0, "state", "of", "the", "art")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "state-of-the-art")),
              N.inFormSequence(3, "out", "of", "the", "blue|box|way")
                .and((n, m) -> m.withCorrector(
                  NodeCorrector.replaceNodes(n.neighbor(-3), n, "out-of-the-" + n.lowForm()))))
      ,
      N.markAs("Start").andOr(N.withHeadRelation("compound|[an]mod").beforeHead(),
                              N.withHeadRelation("obj").withNextSibling(N.withHeadRelation("obj")))
        .inFormSequence(0, ".*", "out", "of")
        .withNeighbor(3, or(
          N.withHead(N.alreadyMarkedAs("Start")),
          N.potentialPos("NNS?").directlyBeforeHead()
        ))
        .and((n, m) -> m.withCorrector(
          NodeCorrector.replaceNodes(n, n.neighbor(3), n.form() + "-out-of-" + n.neighbor(3).form())))
    );

    // E.g. "decision making" becomes "decision-making". It gets its own message because the result
    // is a noun, not an adjective.
    NodePattern ingNoun = N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                           .form("making|taking")
                           .withDependent("compound", N.directlyBeforeHead())
                           .and(hyphenateWithPrev);

    // The ing-noun case is listed first so that its noun-specific message is used when it matches.
    return NodePattern.or(
      ingNoun.message("This compound noun is usually written with a hyphen"),
      NodePattern.or(twoWords, oneWordInsertHyphen, topDown, threeWordsHeadFirst, threeWordsHeadLast, fourWords,
                     simpleToUse.and(hyphenateWith2Next)
                    ).message("Compound adjectives are usually written with a hyphen")
    );
  }

  /**
   * "First" is a verb-like clause with a determiner, and "Third" is its oblique or a compound word
   * directly before it. The preposition must lie exactly between them, and words inside quotes are
   * never changed.
   */
  private static NodePattern verbPrepObl() {
    return N.withHeadRelation("csubj|acl").beforeHead()
      .andOr(N.withDependent("det"), N.withPrevSibling(N.withHeadRelation("det")))
      .markAs("First")
      .withDependent("obl",
                     or(N.withDependent("compound", N.directlyBeforeHead().markAs("Third")),
                        N.markAs("Third"))
                      .withDependent("case", N.directlyBefore("Third").directlyAfter("First"))
      )
      .potentialPos("VB")
      .andNot(insideQuotes)
      .and(hyphenateWith2Next)
      .message("Compound adjectives are usually written with a hyphen");
  }

  /**
   * E.g. "a catch all solution" becomes "catch-all". The verb must be a compound of the same noun
   * that follows "all", and "$Verb" in the message is filled from the marked verb.
   */
  private static NodePattern verbObjectNoun() {
    return N.form("all").andOr(N.directlyBeforeHead().withHeadRelation("det"),
                                 N.withHeadRelation("obj").directlyAfterHead())
      .directlyBefore(N.pos("NN.*").markAs("Head"))
      .directlyAfter(N.potentialPos("VB").withHead("compound", N.alreadyMarkedAs("Head")).andNot(capitalizedMiddle).markAs("Verb"))
      .and(hyphenateWithPrev)
      .message("'$Verb-all' compound adjective is usually written with a hyphen");
  }


  /**
   * Anchored on the adjective after a noun, e.g. "sugar free" becomes "sugar-free". Both words are
   * included in the report span. All-capital sentences and "Cloud free tier" are skipped.
   */
  private static NodePattern frontModifiedAdjective() {
    return NodePattern.or(
      NodePattern.or(
        N.form("free|breaking|friendly|specific|long|first|last|aware|centric|resistant|repellent|critical|bound(ed)?|consuming|limited|dependent|saving|(in)?sensitive")
          .andNot(inAllCapitalizedSentence)
          .andNot(N.inLocalTree().withNeighbor(-2, N.form("that")))
          .andNot(capitalizedMiddle.inFormSequence(1, "cloud", "free", "tier")),
        N.form(".*[ai]ble")
          .noPotentialPos("NN.*")
          .noForm("repeatable|loadable")
          .andNot(N.directlyAfter(skipConjUp(N.withHeadRelation("nsubj(:pass)?|obj|obl"))))
          .andNot(N.inFormSequence(2, "no", "longer", ".*"))
      )
      .directlyAfter(N.pos("NNS?").markAs("Prev")
        .andOr(
          N.directlyBeforeHead().withHeadRelation("obl:npmod"),
          skipConjUp(N.beforeHead().withHeadRelation("obl:npmod")),
          secondConjPart.directlyBefore(N.withHeadRelation("amod")),
          compound.noDependents()
            .andNot(N.directlyAfter(quotations))
            .andNot(misparsedLocalDirectObject)
        )
        .andNot(capitalized.directlyAfter(capitalized))
        .andNot(capitalizedMiddle.directlyBefore(not(capitalized)))
        .and(possiblyConj(N.noDependents("amod|nummod|det|case", N.beforeHead())))
      )
      .andOr(
        N.withDependent("cop").noPos("VBG"),
        possiblyConj(N.withHead("amod|advmod|advcl", N.markAs("AdjHead")))
            .noDependents("case")
            .andNot(markedNodeMatches("Prev", couldBeImperative).and(markedNodeMatches("AdjHead", ROOT))),
        N.withHead("conj", N.withHead("obl", N.pos("JJ.*").withDependent("cop"))),
        N.withHead("conj", N.pos("JJ.*").noPos("VBG").withDependent("cop"))
      )
      .potentialPos("JJ|RB"),
      N.form("engined").directlyAfter(N.pos("JJ").directlyBeforeHead().withHeadRelation("amod|compound")),
      // e.g. "below-average salary", "above-median"
      N.form("average|median").beforeHead().directlyAfter(N.form("above|below")
        .directlyBeforeHead().withHeadRelation("advmod|case")),
      N.inFormSequence(1, "low", "key"),
      N.inFormSequence(1, "drop", "dead").directlyBeforeHead().withHead("advmod|amod", N.pos("JJ")),
      N.inFormSequence(1, "hands", "on")
       .andOr(
         N.withDependent("cop"),
         N.withHeadRelation("goeswith|fixed"),
         N.withHead("amod|compound", compound)
       ),
      N.inFormSequence(1, "picture|pitch|pixel|postcard|letter|inch|note", "perfect")
        .withDependent("advmod|obl:npmod|compound", N.directlyBeforeHead())
    ).includeIntoReport()
      .directlyAfter(N.includeIntoReport())
      .message("Compound adjectives are usually written with a hyphen")
      .and(hyphenateWithPrev);
  }

}
