/*
 * Gathers the English tautology checks into one readability rule. rules() wraps a lazily built
 * alternation of four groups: general phrases, redundant adverbs, redundant noun modifiers, and
 * head nouns already spelled out by an abbreviation. Branches state what to delete or replace
 * through NodeCorrector calls, and give a message whose $-placeholders name the anchor or a marked
 * node such as "MainWord", "Adj", "Word" or "Compound". Words that explain the redundancy but stay
 * unchanged are attached with ReportingKind.Hover, so they show up in the report without being
 * edited.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

class Tautology {
  private static final String ALSO_OR_AS_WELL = "Use either 'also' or 'as well'";
  /**
   * Shared middle of several messages, as in "The word 'together' seems redundant with 'combine'".
   */
  private static final String SEEMS_REDUNDANT_WITH = "seems redundant with";

  /**
   * Matches a node that has an "although" mark dependent. The "although" is shown on hover only.
   */
  private static final NodePattern withAlthough =
    NodePattern.N.withDependent("mark", NodePattern.N.form("although").includeIntoReport(ReportingKind.Hover));

  /**
   * The pattern is handed over as a supplier, so the four groups are built when that supplier is
   * called rather than here. Each Example pairs a flagged sentence with its corrected versions.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(new Rule.PatternRule(
      "Style.TAUTOLOGY",
      "Avoid tautology",
      "Statements that repeat the same idea in different words can result in unnecessary and verbose repetition.",
      "https://www.yourdictionary.com/articles/examples-tautology-meaning",
      () -> NodePattern.or(general(), redundantAdverb(), redundantNominalModifier(), redundantNominalHead()),
      new Example("We’ve <b>also</b> implemented code support on the server side <b>as well</b>.",
                  new String[]{"We’ve implemented code support on the server side <b>as well</b>.",
                  "We’ve <b>also</b> implemented code support on the server side."}),
      new Example("You get <b>complimentary</b> <i>bonuses</i>!",
                  new String[]{"You get <b>bonuses</b>!"})
    ).styleFlavor(StyleFlavor.Readability)
      .coveringLTRules(
      "ADEQUATE_ENOUGH",
      "ASK_THE_QUESTION", "AUTOBIOGRAPHY_OF_A_LIFE",
      "BASIC_FUNDAMENTALS", "BALD-HEADED", "TEMPORARY_BIVOUAC_BIVOUAC", "BIVOUAC_CAMP_BIVOUAC",
      "ADJECTIVE_IN_ATTRIBUTE", "BITTER_IN_TASTE", "BIOGRAPHY_OF_A_LIFE",
      "CD_DISC", "COMBINE_TOGETHER", "COMMUTE_BACK_AND_FORTH",
      "FREE_GIFT", "BLEND_TOGETHER",
      "RETURN_BACK", "REPEAT_AGAIN", "ORIGINALLY_BORN_IN",
      "PAST_EXPERIENCE_MEMORY", "DESCEND_DOWN", "FOREIGN_IMPORT",
      "THERAPEUTIC_TREATMENT", "HIV_VIRUS",
      "LCD_DISPLAY", "ATM_MACHINE", "PIN_NUMBER",
      "FORMER_ALUMNUS", "SWORN_AFFIDAVIT", "CLOSE_SCRUTINY", "OVER_EXAGGERATED",
      "GENERAL_XX")
    );
  }

  /**
   * Matches adverbs and particles that repeat what their verb or adjective already says. Most
   * branches delete only the redundant word. "back and forth" after "commute" is removed as the
   * three-token run from the anchor to neighbor(2). "until later" after "postpone" is anchored on
   * "later" (sequence index 1), so the removal runs from neighbor(-1), "until", to the anchor.
   */
  private static NodePattern redundantAdverb() {
    // For "over-exaggerated" the removal runs from the marked "over" to the token directly before
    // the verb, so a hyphen between them goes too. "return back" with a proper noun or object
    // pronoun, as in "return him back", suggests "bring" or "take"; otherwise only "back" is
    // removed. "back to front" is excluded. "until now" is removed only when its phrase governs a
    // year, day or slash date that carries "since". The last group puts the verb on hover and
    // replaces the adverb with nothing.
    return NodePattern.or(
      EnglishTreePatterns.adverbRel("adequate", NodePattern.N.form("enough").correct(NodeCorrector.replace(""))).includeIntoReport(ReportingKind.Hover).message("The word 'adequate' is already enough"),
      NodePattern.N.inFormSequence(0, "back", "and", "forth")
        .withHead("advmod", NodePattern.N.lemma("commute").includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), ""))
        .message("The word 'commute' already means 'back and forth"),
      EnglishTreePatterns.adverbRel("personally|individually", NodePattern.N.lemma("think").includeIntoReport(ReportingKind.Hover))
        .and((node, match) -> EnglishTreePatterns.removeWithSurroundingPunctuation(node, node, match))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),
      NodePattern.or(
        NodePattern.N.lemma("exaggerate")
          .includeIntoReport(ReportingKind.Hover)
          .withDependent("mark|advmod", NodePattern.N.beforeHead().form("over").markAs("Over"))
          .correct(NodeCorrector.replaceNodes(NodePointer.marked("Over"), NodePointer.neighbor(-1), ""))
          .message("The word 'over' " + SEEMS_REDUNDANT_WITH + " '$_'"),
        NodePattern.N.lemma("overexaggerate")
          .correct(EnglishTreePatterns.changeVerbLemma("exaggerate"))
          .message("The prefix 'over-' seems redundant")
      ),
      NodePattern.N.inFormSequence(0, "until", "now")
        .withHead("case", NodePattern.N.withHead("obl", NodePattern.N.withDependent("obl",
          NodePattern.or(DateChecker.year, EnglishDateChecker.dayOfMonth, EnglishDateChecker.slashDateNode)
            .markAs("SinceAnchor")
            .withDependent("case", NodePattern.N.form("since").includeIntoReport(ReportingKind.Hover)))))
        .noMatchUntil("SinceAnchor", EnglishTreePatterns.sentenceBoundary)
        .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1)))
        .message("The phrase 'until now' seems redundant with 'since'"),
      NodePattern.N.lemma("postpone").includeIntoReport(ReportingKind.Hover)
        .withDependent("obl", NodePattern.N.inFormSequence(1, "until", "later")
          .noDependents("obl", NodePattern.N.afterHead())
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")))
        .message("The phrase 'until later' seems redundant with 'postpone'"),
      NodePattern.N.lemma("return")
        .withDependent("advmod", CommonPatterns.possiblySkipDown("advmod", NodePattern.N.form("back").markAs("Back").includeIntoReport(ReportingKind.Hover)
          .andNot(NodePattern.N.inFormSequence(0, "back", "to", "front"))))
        .andOr(
          NodePattern.N.withDependent("obj", NodePattern.or(NodePattern.N.pos("NNP"), NodePattern.N.form("me|us|you|him|her")))
            .correct(EnglishTreePatterns.changeVerbLemma("bring"))
            .correct(EnglishTreePatterns.changeVerbLemma("take"))
            .message("The phrase 'return back' seems redundant; consider using some other verb"),
          NodePattern.N.includeIntoReport(ReportingKind.Hover)
            .correct(NodeCorrector.replace(NodePointer.marked("Back"), ""))
            .message("The phrase 'return back' seems redundant")
        ),

      NodePattern.or(
        EnglishTreePatterns.adverbRel("together", NodePattern.N.lemma("combine|merge|blend|assemble|attach|cooperate|collaborate|connect|gather|integrate|mix")).afterHead(),
        EnglishTreePatterns.adverbRel("again", NodePattern.N.lemma("repeat|reconsider")),
        EnglishTreePatterns.adverbRel("back", CommonPatterns.skipUp("advmod", NodePattern.N.lemma("reply|retreat|revert"))),
        EnglishTreePatterns.adverbRel("down", NodePattern.or(CommonPatterns.skipUp("obl", NodePattern.N.lemma("descend")), NodePattern.N.lemma("dive"))),
        EnglishTreePatterns.adverbRel("originally|initially", NodePattern.N.form("born").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("in")))),
        EnglishTreePatterns.adverbRel("completely", NodePattern.N.lemma("fill|finish|annihilate|eliminate|surround")).noDependents()
      ).withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replace(""))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'")
    );
  }

  /**
   * Matches the adjective itself when it sits directly before its noun, has no dependents of its
   * own and attaches by amod or compound. The noun, checked by the given pattern, is marked
   * "MainWord" for messages. In "end result", "end" is the compound and "result" the MainWord.
   */
  private static NodePattern adjectiveRel(String adj, NodePattern node) {
    return NodePattern.N.form(adj).directlyBeforeHead().noDependents().withHead("amod|compound", node.markAs("MainWord"));
  }

  /**
   * Covers modifiers whose noun already carries their meaning, plus fixed noun pairs such as
   * "bivouac camp" and phrases such as "consensus of opinion", which loses its last two words.
   */
  private static NodePattern redundantNominalModifier() {
    // The word-list branches require a space after the modifier. They skip nouns that hang by conj
    // off an adjective, and nouns whose head has a subject that is the same word as MainWord. The
    // correction goes through Articles.removeAndFixArticle. "general public" offers "broader
    // public", "public", "general audience" and "community". With "price", "cheap" becomes "low"
    // and "expensive" becomes "high". "more expensive price" drops "more" and writes "higher";
    // "most" gives "highest". "biography of a life" either drops "of a life" or turns "biography"
    // into "story".
    return NodePattern.or(
      NodePattern.or(
        // actual fact
        adjectiveRel("actual", NodePattern.N.lemma("fact|experience")),
        // added bonus
        adjectiveRel("added", NodePattern.N.lemma("bonus")),
        // advance planning
        adjectiveRel("advance", NodePattern.N.lemma("planning|reservation|warning|notice")),
        // armed gunman
        adjectiveRel("armed", NodePattern.N.lemma("gunman")),
        // basic fundamentals
        adjectiveRel("basic", NodePattern.N.form("fundamentals|essentials")).andNot(CommonPatterns.capitalized),
        // close proximity
        adjectiveRel("close", NodePattern.or(
          NodePattern.N.form("scrutiny"),
          NodePattern.N.form("proximity").noDependents("case", NodePattern.N.form("(with)?in")))),
        // definite decision
        adjectiveRel("definite", NodePattern.N.lemma("decision")),
        // difficult dilemma
        adjectiveRel("difficult", NodePattern.N.lemma("dilemma")),
        // direct confrontation
        adjectiveRel("direct", NodePattern.N.lemma("confrontation")),
        // end result
        adjectiveRel("end", NodePattern.N.lemma("result")),
        // final outcome
        adjectiveRel("final", NodePattern.N.lemma("outcome|conclusion")),
        // first priority
        adjectiveRel("first", NodePattern.N.lemma("priority")),
        // foreign imports
        adjectiveRel("foreign", NodePattern.N.form("imports")),
        // former alumni
        adjectiveRel("former", NodePattern.N.form("alumnus|alumna|alumni|alumnae|alums?")),
        // free gift
        adjectiveRel("free|complimentary", NodePattern.N.lemma("gift|present|giveaway|bonus")),
        // frozen ice
        adjectiveRel("frozen", NodePattern.N.lemma("ice")),
        // future plans
        adjectiveRel("future", NodePattern.N.lemma("plan|prospect")),
        // general consensus
        adjectiveRel("general", NodePattern.N.lemma("consensus")),
        // inadvertent error
        adjectiveRel("inadvertent", NodePattern.N.lemma("error")),
        // joint cooperation
        adjectiveRel("joint", NodePattern.N.lemma("cooperation|collaboration")),
        // major breakthrough
        adjectiveRel("major", NodePattern.N.form("breakthrough")),
        // natural instinct
        adjectiveRel("natural", NodePattern.N.lemma("instinct")),
        // new innovation
        adjectiveRel("new", NodePattern.N.lemma("innovation")),
        // past history
        adjectiveRel("past", NodePattern.or(NodePattern.N.lemma("memory|record"),
                                            NodePattern.N.form("history|experience"))),
        // regular routine
        adjectiveRel("regular", NodePattern.N.lemma("routine")),
        // rough estimate
        adjectiveRel("rough", NodePattern.N.lemma("estimation|estimate")),
        // sum total
        adjectiveRel("sum", NodePattern.N.lemma("total")),
        // sworn affidavit
        adjectiveRel("sworn", NodePattern.N.lemma("affidavit")),
        // therapeutic treatment
        adjectiveRel("therapeutic", NodePattern.N.lemma("treatment")),
        // true fact
        adjectiveRel("true", NodePattern.N.lemma("fact")),
        // unexpected surprise
        adjectiveRel("unexpected", NodePattern.N.lemma("surprise")),
        // unintentional mistake
        adjectiveRel("unintentional|unintended", NodePattern.N.form("mistake")),
        // usual custom
        adjectiveRel("usual", NodePattern.N.form("custom"))
      ).spaceAfter()
        .withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        // Do not trigger on coordinating adjectives
        .andNot(NodePattern.N.withHead(NodePattern.N.withHead("conj", NodePattern.N.pos("JJ"))))
        // Skip when the head has a subject that is the same word as the main word
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.sameWordAs("MainWord"))))
        .and((node, match) -> match.withCorrector(Articles.removeAndFixArticle(node)))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),

      // general public
      adjectiveRel("general", NodePattern.N.form("public"))
        .withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replace("broader"))
        .correct(NodeCorrector.replace(""))
        .correct(NodeCorrector.replace(NodePointer.neighbor(1), "audience"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "community"))
        .message("The word 'general' seems redundant with 'public'"),

      NodePattern.N.form("bivouac").includeIntoReport(ReportingKind.Hover).andOr(
        // temporary bivouac
        CommonPatterns.skipUp("compound", NodePattern.N.withDependent("amod", NodePattern.N.form("temporary").correct(NodeCorrector.replace(""))))
          .message("A bivouac is always temporary"),
        // bivouac camp
        NodePattern.N.withHead("compound", NodePattern.N.form("camp").correct(NodeCorrector.replace("")))
          .message("A bivouac is a camp by definition")
      ),

      // high price
      NodePattern.N.form("price").andOr(
        NodePattern.N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.pos("JJ.*").markAs("Adj")),
        NodePattern.N.withDependent("amod", NodePattern.N.pos("JJ.*").markAs("Adj"))
      ).and(NodePattern.markedNodeMatches("Adj", NodePattern.or(
        NodePattern.N.lemma("cheap")
          .correct(ChangeLemma.to("low")),
        NodePattern.N.lemma("expensive")
          .andOr(
            // more expensive price
            NodePattern.N.withDependent("advmod", NodePattern.or(
              NodePattern.N.form("more").correct(
                NodeCorrector.replace("").join(NodeCorrector.replace(NodePointer.marked("Adj"), "higher"))
              ),
              NodePattern.N.form("most").correct(
                NodeCorrector.replace("").join(NodeCorrector.replace(NodePointer.marked("Adj"), "highest"))
              )
            )),
            // high price
            StyleRules.replaceFixArticle(List.of("high"))
          )
      )))
        .message("The adjective '$Adj' is not used with 'price'"),
      // autobiography of a life
      NodePattern.N.inFormSequence(0, "(auto)?biography", "of", "a|his|her|their|my|our|your", "life")
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(3), ""))
        .correct(NodeCorrector.replace("story"))
        .message("A biography is always about a life"),
      // consensus of opinion
      NodePattern.N.inFormSequence(0, "consensus", "of", "opinion")
        .includeIntoReport(ReportingKind.Hover)
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
        .message("The phrase 'of opinion' seems redundant")
    );
  }

  /**
   * Matches a noun by lemma whose compound dependent has exactly the given capitalisation, marked
   * "Compound". A lowercase "pin" therefore never matches "PIN".
   */
  private static NodePattern withCaseSensitiveCompound(String node, String compound) {
    return NodePattern.N.lemma(node).withDependent("compound", NodePattern.N.formCaseSensitive(compound).markAs("Compound"));
  }

  /**
   * Nouns repeating the final word that their abbreviation already stands for, as the comments
   * beside each entry spell out.
   */
  static final NodePattern withAbbreviatedCompound = NodePattern.or(
    // personal identification number
    withCaseSensitiveCompound("number", "PIN|VIN|ISBN|IBAN"),
    // compact disc
    withCaseSensitiveCompound("disk|disc", "CD|DVD"),
    // automated teller machine
    withCaseSensitiveCompound("machine", "ATM"),
    // human immunodeficiency virus
    withCaseSensitiveCompound("virus", "HIV"),
    // liquid crystal display
    withCaseSensitiveCompound("display", "LCD"),
    // random access memory
    withCaseSensitiveCompound("memory", "RAM"),
    // universal product code
    withCaseSensitiveCompound("code", "UPC"),
    // content management system
    withCaseSensitiveCompound("system", "CMS")
  );

  /**
   * Flags a head noun that its modifier already implies. "alternative choice" drops "choice",
   * while "PIN number" or "PIN-number" drops the noun and keeps the abbreviation, which is where
   * the report range ends.
   */
  private static NodePattern redundantNominalHead() {
    return NodePattern.or(
      // alternative choice
      adjectiveRel("alternative", NodePattern.N.form("choice").correct(NodeCorrector.replace("")))
        .includeIntoReport(ReportingKind.Hover)
        .message("The word 'choice' seems redundant"),

      withAbbreviatedCompound.andOr(
        NodePattern.N.directlyAfter("Compound"),
        NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen.markAs("Hyphen").directlyAfter("Compound"))
      ).and(NodePattern.custom((node, match) -> {
        // findMarkedNode may give null, which the code reads as the spelling without a hyphen.
        var hyphen = match.findMarkedNode("Hyphen");
        Node compound = match.getMarkedNode("Compound");
        // A plural head passes its plural to the abbreviation: "ATM machines" becomes "ATMs".
        boolean plural = node.hasPos("NNS");
        // Removal starts at the hyphen when there is one, so "CD-disc" leaves "CD". join receives
        // null when the noun is singular, adding nothing.
        return match.withCorrector(
          NodeCorrector.replaceNodes(hyphen == null ? node : hyphen, node, "")
            .join(plural ? NodeCorrector.insertAfter(compound, "s") : null));
      }))
        .reportRangeTo("Compound")
        .message("The abbreviation '$Compound' already contains the word '$_'")
    );
  }

  /**
   * Collects mixed redundancies: "but" alongside "although", "%" next to a percent word, "also"
   * with "as well", "bald-headed", quality phrases such as "big in size", "ask the question", and
   * "each individual".
   */
  private static NodePattern general() {
    // The "although" clause must be either the head that "but"'s head joins by conj, or an advcl
    // of that head placed before "But". "also … as well" offers two fixes: delete "as well"
    // (anchor and neighbor(1)), or delete the marked "Also". "bald-headed" loses "-headed". "in
    // size" is dropped only when nothing after its head depends on it. "ask the question" drops
    // "the question" when "ask" or the question itself has a clausal complement.
    return NodePattern.or(
      NodePattern.N.form("but").markAs("But")
        .withHead("cc", NodePattern.or(
          NodePattern.N.withHead("conj", withAlthough),
          NodePattern.N.withDependent("advcl", withAlthough.before("But")))
        )
        .message("In a sentence with 'although', 'but' is unnecessary")
        .correct(NodeCorrector.replace("")),

      NodePattern.N.form("%").withHead("compound",
          Number.anyPercent.noForm("%").correct(NodeCorrector.replace("")))
        .message("Do not use both 'percent' and '%'")
        .correct(NodeCorrector.replace("")),

      NodePattern.N.inFormSequence(0, "as", "well").reportEverythingTouched().withHead("advmod",
        EnglishTreePatterns.clause.withDependent("advmod", NodePattern.N.form("also").markAs("Also").correct(NodeCorrector.replace("")).includeIntoReport())
      ).correct(NodeCorrector.replaceNodes(NodeMatch::anchor, NodePointer.neighbor(1), "")).message(ALSO_OR_AS_WELL),

      NodePattern.N.inFormSequence(0, "bald", "-", "headed").reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
        .message("The word 'bald' is always about a head"),

      NodePattern.N.lemma("big|brief|red|few|round|bitter").includeIntoReport(ReportingKind.Hover)
         .withDependent("obl", NodePattern.N.inFormSequence(1, "in", "size|duration|color|number|shape|taste")
           .noDependents(NodePattern.N.afterHead()).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ""))
           .message("Redundant quality specification?")),

      NodePattern.N.inFormSequence(1, "the", "question").markAs("Question").reportEverythingTouched()
        .withHead("obj", NodePattern.N.lemma("ask").includeIntoReport(ReportingKind.Hover).andOr(
          NodePattern.N.withDependent("ccomp"),
          NodePattern.N.withDependent("obj", NodePattern.N.alreadyMarkedAs("Question").withDependent("ccomp"))
        )).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ""))
        .message("The word 'ask' is already enough"),

      NodePattern.N.form("individual|separate|specific").withHeadRelation("amod")
        .directlyAfter(NodePattern.N.form("each|every").includeIntoReport(ReportingKind.Hover).markAs("Word"))
        .correct(NodeCorrector.replace(""))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$Word'")
    );
  }
}
