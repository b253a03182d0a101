/*
 * Detects English phrases that state one idea twice, such as "return back", "free gift", "PIN
 * number" or "also … as well", and proposes removing or rewording the redundant part. Four private
 * factories each return an or() of dependency-tree patterns for one group: adverbs, nominal
 * modifiers, nominal heads and mixed cases. rules() joins the four groups inside a supplier, so
 * the combined pattern is built only when the supplier is called. Branches mark nodes under names
 * such as "MainWord", "Compound" or "Adj". Messages refer to them as $Name, and correctors look
 * them up through the match.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishDateChecker.dayOfMonth;
import static ai.grazie.rules.en.EnglishDateChecker.slashDateNode;
import static ai.grazie.rules.en.EnglishTreePatterns.adverbRel;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.sentenceBoundary;
import static ai.grazie.rules.en.StyleRules.replaceFixArticle;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static ai.grazie.rules.tree.ReportingKind.Hover;

/**
 * All members are static; the class only groups pattern factories and constants.
 */
class Tautology {
  private static final String ALSO_OR_AS_WELL = "Use either 'also' or 'as well'";
  /**
   * Matches any node that has an "although" dependent through the "mark" relation. The "although"
   * word is added to the hover report. general() uses this both for a conjoined clause and for an
   * adverbial clause.
   */
  private static final NodePattern withAlthough = N.withDependent("mark", N.form("although").includeIntoReport(Hover));

  /**
   * Builds one pattern rule whose pattern is the union of the four groups. The first example lists
   * two accepted rewrites because dropping either adverb resolves the repetition. The covered rule
   * IDs are plain strings passed through as they are.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(new Rule.PatternRule("Style.TAUTOLOGY", "Avoid tautology",
      "Statements that repeat the same idea in different words can result in unnecessary and verbose repetition.",
      "https://www.yourdictionary.com/articles/examples-tautology-meaning",
      () -> or(general(), redundantAdverb(), redundantNominalModifier(), redundantNominalHead()),
      new Example("We’ve <b>also</b> implemented code support on the server side <b>as well</b>.",
                  "We’ve implemented code support on the server side <b>as well</b>.",
                  "We’ve <b>also</b> implemented code support on the server side."),
      new Example("You get <b>complimentary</b> <i>bonuses</i>!", "You get <b>bonuses</b>!"))
      .styleFlavor(StyleFlavor.Readability)
      .coveringLTRules("ADEQUATE_ENOUGH", "ASK_THE_QUESTION", "AUTOBIOGRAPHY_OF_A_LIFE",
                       "BASIC_FUNDAMENTALS", "BALD-HEADED", "TEMPORARY_BIVOUAC_BIVOUAC",
                       "BIVOUAC_CAMP_BIVOUAC", "ADJECTIVE_IN_ATTRIBUTE", "BITTER_IN_TASTE",
                       "BIOGRAPHY_OF_A_LIFE", "CD_DISC", "COMBINE_TOGETHER", "COMMUTE_BACK_AND_FORTH",
                       "FREE_GIFT", "BLEND_TOGETHER", "RETURN_BACK", "REPEAT_AGAIN",
                       "ORIGINALLY_BORN_IN", "PAST_EXPERIENCE_MEMORY", "DESCEND_DOWN", "FOREIGN_IMPORT",
                       "THERAPEUTIC_TREATMENT", "HIV_VIRUS", "LCD_DISPLAY", "ATM_MACHINE", "PIN_NUMBER",
                       "FORMER_ALUMNUS", "SWORN_AFFIDAVIT", "CLOSE_SCRUTINY", "OVER_EXAGGERATED", "GENERAL_XX"));
  }

  /**
   * Shared message fragment, so every redundancy message uses the same wording.
   */
  private static final String SEEMS_REDUNDANT_WITH = "seems redundant with";

  /**
   * Each branch pins a verb together with an adverb or a phrase that repeats the verb's meaning.
   * The verb is usually shown on hover and the redundant words are removed. Example: in "commute
   * back and forth", the sequence anchored at "back" (index 0) hangs on "commute" by advmod, and
   * replaceNodes(anchor, neighbor(2)) deletes the three tokens "back and forth".
   */
  private static NodePattern redundantAdverb() {
    // "until now" fires only when its head is an oblique of a node that also has a date (year, day
    // of month or slash date) introduced by "since", and no sentence boundary is matched up to
    // that date. "return back" with a proper-noun or personal-pronoun object offers "bring" or
    // "take" instead of deleting "back", and "back to front" is excluded. In the final group, the
    // adverb itself is deleted and its head is shown on hover.
    return or(
      adverbRel("adequate", N.form("enough").correct(replace("")))
        .includeIntoReport(Hover).message("'adequate' is already enough"),

      N.inFormSequence(0, "back", "and", "forth")
        .withHead("advmod", N.lemma("commute").includeIntoReport(Hover)).correct(
        replaceNodes(anchor(), neighbor(2), ""))
        .message("'commute' is always 'back and forth"),

      adverbRel("personally|individually", N.lemma("think").includeIntoReport(Hover))
        .and((node, match) -> EnglishTreePatterns.removeWithSurroundingPunctuation(node, node, match))
        .message("'$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),

      or(
        N.lemma("exaggerate").includeIntoReport(Hover)
          .withDependent("mark|advmod", N.beforeHead().form("over").markAs("Over"))
          .correct(replaceNodes(marked("Over"), neighbor(-1), ""))
          .message("'over' " + SEEMS_REDUNDANT_WITH + " '$_'"),
        N.lemma("overexaggerate").correct(changeVerbLemma("exaggerate")).message("'over-' seems redundant")
      ),

      N.inFormSequence(0, "until", "now")
        .withHead("case", N.withHead("obl", N.withDependent("obl", or(
          DateChecker.year, dayOfMonth, slashDateNode)
          .markAs("SinceAnchor")
          .withDependent("case", N.form("since").includeIntoReport(Hover)))))
        .noMatchUntil("SinceAnchor", sentenceBoundary)
        .correct(removeNodes(anchor(), neighbor(1)))
        .message("'until now' " + SEEMS_REDUNDANT_WITH + " 'since'"),

      N.lemma("postpone").includeIntoReport(Hover).withDependent("obl", N.inFormSequence(1, "until", "later")
        .noDependents("obl", N.afterHead())
        .correct(replaceNodes(neighbor(-1), anchor(), "")))
        .message("'until later' " + SEEMS_REDUNDANT_WITH + " 'postpone'"),

      N.lemma("return")
        .withDependent("advmod", possiblySkipDown("advmod",
                                                  N.form("back").markAs("Back").includeIntoReport(Hover)
                                                    .andNot(N.inFormSequence(0, "back", "to", "front"))))
          .andOr(
            N.withDependent("obj", or(
              N.pos("NNP"),
              N.form("me|us|you|him|her")))
              .correct(EnglishTreePatterns.changeVerbLemma("bring"))
              .correct(EnglishTreePatterns.changeVerbLemma("take"))
              .message("'return back' seems redundant; consider using some other verb"),
            N.includeIntoReport(Hover)
              .correct(replace(marked("Back"), ""))
              .message("'return back' seems redundant")
          ),

      or(adverbRel("together",
                N.lemma("combine|merge|blend|assemble|attach|cooperate|collaborate|connect|gather|integrate|mix")).afterHead(),
         adverbRel("again", N.lemma("repeat|reconsider")),
         adverbRel("back", skipUp("advmod", N.lemma("reply|retreat|revert"))),
         adverbRel("down", or(skipUp("obl", N.lemma("descend")),
                           N.lemma("dive"))),
         adverbRel("originally|initially", N.form("born").withDependent("obl", N.withDependent("case", N.form("in")))),
         adverbRel("completely", N.lemma("fill|finish|annihilate|eliminate|surround")).noDependents()
      )
        .withHead(N.includeIntoReport(Hover))
        .correct(replace(""))
        .message("'$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'")
    );
  }

  /**
   * Matches the adjective token, not the noun. The adjective must sit directly before its head,
   * have no dependents of its own and attach by amod or compound. The noun is marked "MainWord"
   * for messages. So in "free gift" the match lands on "free", while "very free gift" does not
   * match because "free" has a dependent.
   */
  private static NodePattern adjectiveRel(String adj, NodePattern node) {
    return N.form(adj).directlyBeforeHead().noDependents().withHead("amod|compound", node.markAs("MainWord"));
  }

  /**
   * The large list removes only the adjective and requires a space after it. It is skipped when
   * the noun is itself a conjunct of an adjective. It is also skipped when the noun's subject is
   * the same word, so "A fact is a true fact" is left alone. The corrector comes from
   * Articles.removeAndFixArticle applied to the adjective.
   */
  private static NodePattern redundantNominalModifier() {
    // The remaining branches offer alternative fixes. "general public" becomes "broader public",
    // "public", "general audience" (neighbor(1) replaced) or "community" (both words replaced).
    // "cheap price" becomes "low price". "more expensive" and "most expensive" are replaced by
    // "higher" and "highest" with the adverb dropped. "biography of a life" loses "of a life"
    // (neighbors 1 through 3) or becomes "story of a life". "consensus of opinion" loses "of
    // opinion".
    return or(
      or(
        adjectiveRel("actual", N.lemma("fact|experience")),
        adjectiveRel("added", N.lemma("bonus")),
        adjectiveRel("advance", N.lemma("planning|reservation|warning|notice")),
        adjectiveRel("armed", N.lemma("gunman")),
        adjectiveRel("basic", N.form("fundamentals|essentials")).andNot(capitalized),
        adjectiveRel("close", or(N.form("scrutiny"), N.form("proximity").noDependents("case", N.form("(with)?in")))),
        adjectiveRel("definite", N.lemma("decision")),
        adjectiveRel("difficult", N.lemma("dilemma")),
        adjectiveRel("direct", N.lemma("confrontation")),
        adjectiveRel("end", N.lemma("result")),
        adjectiveRel("final", N.lemma("outcome|conclusion")),
        adjectiveRel("first", N.lemma("priority")),
        adjectiveRel("foreign", N.form("imports")),
        adjectiveRel("former", N.form("alumnus|alumna|alumni|alumnae|alums?")),
        adjectiveRel("free|complimentary", N.lemma("gift|present|giveaway|bonus")),
        adjectiveRel("frozen", N.lemma("ice")),
        adjectiveRel("future", N.lemma("plan|prospect")),
        adjectiveRel("general", N.lemma("consensus")),
        adjectiveRel("inadvertent", N.lemma("error")),
        adjectiveRel("joint", N.lemma("cooperation|collaboration")),
        adjectiveRel("major", N.form("breakthrough")),
        adjectiveRel("natural", N.lemma("instinct")),
        adjectiveRel("new", N.lemma("innovation")),
        adjectiveRel("past", or(N.lemma("memory|record"), N.form("history|experience"))),
        adjectiveRel("regular", N.lemma("routine")),
        adjectiveRel("rough", N.lemma("estimation|estimate")),
        adjectiveRel("sum", N.lemma("total")),
        adjectiveRel("sworn", N.lemma("affidavit")),
        adjectiveRel("therapeutic", N.lemma("treatment")),
        adjectiveRel("true", N.lemma("fact")),
        adjectiveRel("unexpected", N.lemma("surprise")),
        adjectiveRel("unintentional|unintended", N.form("mistake")),
        adjectiveRel("usual", N.form("custom"))
      )
        .spaceAfter()
        .withHead(N.includeIntoReport(Hover))
        .andNot(N.withHead(N.withHead("conj", N.pos("JJ"))))
        .andNot(N.withHead(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.sameWordAs("MainWord"))))
        .and((node, match) -> match.withCorrector(Articles.removeAndFixArticle(node)))
        .message("'$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),
      adjectiveRel("general", N.form("public"))
        .withHead(N.includeIntoReport(Hover))
        .correct(replace("broader"))
        .correct(replace(""))
        .correct(replace(neighbor(1), "audience"))
        .correct(replaceNodes(anchor(), neighbor(1), "community"))
        .message("'general' " + SEEMS_REDUNDANT_WITH + " 'public'"),
      N.form("bivouac").includeIntoReport(Hover).andOr(
        skipUp("compound", N.withDependent("amod", N.form("temporary").correct(replace("")))).message("A bivouac is always temporary"),
        N.withHead("compound", N.form("camp").correct(replace(""))).message("A bivouac is a camp by definition")),
      N.form("price").andOr(
        N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.pos("JJ.*").markAs("Adj")),
        N.withDependent("amod", N.pos("JJ.*").markAs("Adj")))
        .and(markedNodeMatches("Adj", or(
          N.lemma("cheap").correct(ChangeLemma.to("low")),
          N.lemma("expensive").andOr(
            N.withDependent("advmod", or(
              N.form("more")
                .correct(replace("").join(replace(marked("Adj"), "higher"))),
              N.form("most")
                .correct(replace("").join(replace(marked("Adj"), "highest")))
            )),
            replaceFixArticle(List.of("high"))))))
        .message("'$Adj' is not used with 'price'"),
      N.inFormSequence(0, "(auto)?biography", "of", "a|his|her|their|my|our|your", "life")
        .correct(replaceNodes(neighbor(1), neighbor(3), ""))
        .correct(replace("story"))
        .message("A biography is always about a life"),
      N.inFormSequence(0, "consensus", "of", "opinion")
        .includeIntoReport(Hover)
        .correct(replaceNodes(neighbor(1), neighbor(2), ""))
        .message("'of opinion' seems redundant")
    );
  }

  /**
   * Case-sensitive matching keeps lowercase look-alikes from counting as abbreviations. The
   * compound dependent is marked "Compound" so the corrector and the message can reach it.
   */
  private static NodePattern withCaseSensitiveCompound(String node, String compound) {
    return N.lemma(node).withDependent("compound", N.formCaseSensitive(compound).markAs("Compound"));
  }

  /**
   * Non-private, so other classes in the package can reuse this pattern. Each entry pairs a noun
   * lemma with the abbreviations that already contain it.
   */
  static final NodePattern withAbbreviatedCompound = or(
    withCaseSensitiveCompound("number", "PIN|VIN|ISBN|IBAN"),
    withCaseSensitiveCompound("disk|disc", "CD|DVD"),
    withCaseSensitiveCompound("machine", "ATM"),
    withCaseSensitiveCompound("virus", "HIV"),
    withCaseSensitiveCompound("display", "LCD"),
    withCaseSensitiveCompound("memory", "RAM"),
    withCaseSensitiveCompound("code", "UPC"),
    withCaseSensitiveCompound("system", "CMS")
  );

  /**
   * "alternative choice" removes "choice". For abbreviations, the noun must come directly after
   * the compound, or directly after a no-space hyphen that itself follows the compound. The report
   * range is then stretched back to the abbreviation.
   */
  private static NodePattern redundantNominalHead() {
    return or(
      adjectiveRel("alternative", N.form("choice").correct(replace("")))
        .includeIntoReport(Hover).message("'choice' seems redundant"),

      withAbbreviatedCompound.andOr(
        N.directlyAfter("Compound"),
        N.directlyAfter(noSpaceHyphen.markAs("Hyphen").directlyAfter("Compound"))
      ).and(custom((node, match) -> {
        // The hyphen is marked only on the second path, so it is looked up with findMarkedNode and
        // may be null. "Compound" is marked on every path.
        Node hyphen = match.findMarkedNode("Hyphen");
        Node compound = match.getMarkedNode("Compound");
        // Plurality moves to the abbreviation. Example: "PIN numbers" (NNS) removes "numbers" and
        // inserts "s" after "PIN", giving "PINs".
        boolean plural = node.hasPos("NNS");
        // Removal starts at the hyphen when there is one, so "CD-disc" becomes "CD" rather than
        // leaving "CD-".
        return match.withCorrector(replaceNodes(hyphen != null ? hyphen : node, node, "")
                                     .join(plural ? NodeCorrector.insertAfter(compound, "s") : null));
      })).reportRangeTo("Compound").message("The abbreviation '$Compound' already contains the word '$_'")
    );
  }

  /**
   * Mixed redundancies that fit neither the adverb nor the nominal groups.
   */
  private static NodePattern general() {
    // "but" is flagged when its head is conjoined to an "although" clause, or when its head has an
    // "although" adverbial clause placed before "but". "%" attached as a compound to another
    // percent word offers removing either token. "also" with "as well" offers deleting either one.
    // "bald-headed" keeps "bald". "big in size" and similar cases drop "in size" only if nothing
    // follows the head. "ask the question" with a clausal complement drops "the question". "each
    // individual" drops the adjective.
    return or(
      N.form("but").markAs("But").withHead("cc",
        or(N.withHead("conj", withAlthough),
           N.withDependent("advcl", withAlthough.before("But")))
      ).message("In a sentence with 'although', 'but' is unnecessary")
        .correct(replace("")),

      N.form("%").withHead("compound", anyPercent.noForm("%")
        .correct(replace("")))
        .message("Do not use both 'percent' and '%'")
        .correct(replace("")),

      N.inFormSequence(0, "as", "well").reportEverythingTouched().withHead("advmod", clause.withDependent(
        "advmod", N.form("also").markAs("Also").correct(replace("")).includeIntoReport()))
        .correct(replaceNodes(NodeMatch::anchor, neighbor(1), ""))
        .message(ALSO_OR_AS_WELL),

      N.inFormSequence(0, "bald", "-", "headed")
        .reportEverythingTouched()
        .correct(replaceNodes(neighbor(1), neighbor(2), ""))
        .message("'bald' is always about a head"),

      N.lemma("big|brief|red|few|round|bitter").includeIntoReport(Hover)
        .withDependent("obl", N.inFormSequence(1, "in", "size|duration|color|number|shape|taste")
          .noDependents(N.afterHead())
          .correct(replaceNodes(neighbor(-1), anchor(), ""))
          .message("Redundant quality specification?")),

      N.inFormSequence(1, "the", "question").markAs("Question").reportEverythingTouched()
        .withHead("obj", N.lemma("ask").includeIntoReport(Hover).andOr(
          N.withDependent("ccomp"),
          N.withDependent("obj", N.alreadyMarkedAs("Question").withDependent("ccomp"))))
        .correct(replaceNodes(neighbor(-1), anchor(), ""))
        .message("'ask' is already enough"),

      N.form("individual|separate|specific").withHeadRelation("amod")
        .directlyAfter(N.form("each|every").includeIntoReport(Hover).markAs("Word"))
        .correct(replace("")).message("'$_' " + SEEMS_REDUNDANT_WITH + " '$Word'")
    );
  }
}
