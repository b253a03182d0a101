package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import java.util.Objects;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.en.EnglishTreePatterns.aFew;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.Number.plural;
import static ai.grazie.rules.en.Semantics.fractionDenominator;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;

@SuppressWarnings("FieldCanBeLocal")
class WordSeparation {
  /**
   * A dependent in a "compound" relation whose head is not an xcomp, with no quotation between it
   * and that head.
   */
  private static final NodePattern realCompound = N
    .withHead("compound", not(N.withHeadRelation("xcomp")).markAs("Head"))
    .noMatchUntil("Head", EnglishTreePatterns.quotations);

  private static final NodePattern hyphenateWith2Next = custom((first, match) -> {
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    // Joins the anchor and the next two tokens into one hyphenated word replacing all three, e.g.
    // "up to date" becomes "up-to-date"; the caller must ensure both neighbors exist.
    return match.withCorrector(replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });

  /**
   * Each phrasal verb with its spaces removed, optionally plural, so "back up" gives the form
   * "backups?".
   */
  static final NodePattern phrasalVerbAsNoun = N.form("(" + StreamEx.of(phrasalVerbs).map(s -> s.replace(" ", "")).joining("|") + ")s?");
  /**
   * A hyphen with no space on either side and no punctuation right after it must become a space;
   * any other hyphen is deleted instead.
   */
  private static final NodePattern needsSpaceInsteadOfHyphen = N.noSpaceAround().andNot(N.directlyBefore(PUNCT));
  public static final NodePattern afterOne = N.directlyAfter(N.form("one"));
  static final NodePattern adjectiveWithNumber = adjectiveWithNumber();

  private static NodePattern adjectiveWithNumber() {
    // Plural nouns are singularized in the fix ("10 dollars bill" gives "10-dollar bill"), except
    // fraction denominators such as "thirds".
    NodePattern toSingularize = N.potentialPos("NNS").andNot(fractionDenominator);
    NodePattern afterCD = N.directlyAfter(N.pos("CD"));

    return CommonPatterns.possiblyConj(or(realCompound, N.withHeadRelation("amod")))
      .directlyAfter(or(
        EnglishTreePatterns.manyFewSeveral
          .withHeadRelation("amod")
          .andNot(aFew.withHead(N.pos("NNS")))
          .andNot(N.directlyBefore(N.withHead("compound", N.pos("NNS")))),
        or(EnglishTreePatterns.number.andNot(N.directlyAfter(capitalizedMiddle).inLocalTree()),
           N.form("\\d+/\\d+"), N.form("multi[mb]illion"))
          .withHeadRelation("nummod|compound"))
        .markAs("Num"))
      .potentialPos("NN.*")
      .noForm("(da|[QRYZEPTGMkhdcmμnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]")
      .andOr(
        markedNodeMatches("Num", or(
          N.directlyBeforeHead(),
          N.beforeHead().andOr(
            N.inFormSequence(0, "one", "stop", "shop"),
            N.inFormSequence(0, ".*", "years?", "age"),
            N.directlyBefore(or(N.form("baht|dollar|euro|pound|ruble"), Semantics.progressUnit)))))
          .andOr(
            N.withHead(N.withDependent("nmod:poss|det|compound", N.before("Num")).andNot(N.pos("NNS").withDependent("det", N.form("the(se)?|those"))).andNot(N.pos("NNS").inLocalTree())),
            N.form("day").withHead(N.lemma(".*week")),
            N.lemma("bit|star|person|karat"),
            N.form("baht|dollar|euro|pound|ruble"),
            Semantics.timeUnits),
        N.form("factor|season|line|parameters?")
          .withHeadRelation("compound")
          .andNot(afterOne))
      .andNot(N.withHead(or(N.form("NET|worth"), CommonPatterns.possiblySkipDown("compound", N.form("version")))))
      .andNot(N.withHead(N.form("survey").and(markedNodeMatches("Num", EnglishTreePatterns.singleYearCD))))
      .andNot(markedNodeMatches("Num", N.label("PRODUCT|MISC").directlyAfter(N.label("PRODUCT|MISC"))))
      .andNot(markedNodeMatches("Num", N.withPrevSibling(EnglishTreePatterns.compound.label("PRODUCT|MISC"))))
      .andNot(N.form("step").directlyBefore(or(Semantics.kindredRelation, N.lemma("dancer")).pos("NNS")))
      .andNot(N.inFormSequence(2, ":", "\\d{1,4}", "connection|link", "ports?"))
      .andNot(N.withNeighbor(-2, N.form("what|which")).directlyBefore(N.withHeadRelation("obj")))
      .andNot(N.directlyBefore(N.form("a").withNeighbor(2, EnglishTreePatterns.compound)))
      .directlyBefore(CommonPatterns.letterWord.noHeadRelation("case"))
      .andNot(CommonPatterns.capitalizedMiddle.directlyAfter(CommonPatterns.capitalizedMiddle))
      .andNot(Semantics.definitelyUncountableLemma)
      .andNot(N.withNeighbor(-2, N.form("top")))
      .andNot(N.inLocalTree().withHead(N.potentialPos("VB").withHead(N.pos("VB.*")).withDependent("case", N.form("to").beforeHead())))
      .andNot(N.withNeighbor(-2, N.withHeadRelation("case").beforeHead()).withHead(N.withHeadRelation("nsubj.*")))
      .andNot(N.withDependent("conj|compound", or(N.pos("CD"), N.form("plus|minus")).afterHead()))
      .andNot(N.pos("NNS").withNeighbor(-2, N.form("all|th[eo]se|any")).inLocalTree())
      .andNot(N.form("day").directlyAfter(firstWord.form("one")))
      .message("Adjectives with numbers are usually written with a hyphen")
      .and(custom((node, match) -> {
        // The pattern requires the node directly after the "Num" token, so this is that number.
        Node num = node.neighbor(-1);
        // "three times" becomes "threefold" and "3 times" becomes "3-fold": word numbers take no
        // hyphen.
        if (node.hasForm("times?")) {
          return match.withCorrector(replaceNodes(num, node, num.lowForm() + (letterWord.matches(num) ? "" : "-") + "fold"));
        }

        Node start = num;
        // Walks back over at most two more CD tokens, so a number spans up to three tokens, e.g.
        // "two hundred thousand dollar".
        if (num.hasLemma(".*") && afterCD.matches(num)) {
          start = num.neighbor(-1);
          if (afterCD.matches(start)) {
            start = start.neighbor(-1);
          }
        }

        // The singular form may be null, and then the noun keeps its written form.
        String nounFix = toSingularize.matches(node) ? PluralsInCompounds.toRegularSingular(node) : null;
        if (nounFix == null) {
          nounFix = node.form();
        }
        // Joins every token from start up to, but not including, the noun, e.g. "two hundred
        // dollar" gives "two-hundred-dollar".
        String replacement = start.forward().takeWhile(s -> s != node).map(Tree.Token::form).joining("-") + "-" + nounFix;
        return match.withCorrector(replaceNodes(start, node, replacement));
      }));
  }

  private static NodePattern wordsWithLetters() {
    return or(
      // single letter words
      N.formCaseSensitive("x")
        .directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(N.form("rated?|rays?")))
        .correct(NodeCorrector.regexReplace("x", "X"))
        .reportEverythingTouched(),
      N.inFormSequence(1, "x", "rated?|rays?").and(hyphenateWithPrevLetter),
      N.inFormSequence(1, "t", "shirts?").and(hyphenateWithPrevLetter),
      N.form("xrated?|xrays?").andNot(N.form("xray").inSentenceWith(N.form("jira")))
        .correct(NodeCorrector.regexReplace("[xX](.*)", "X-$1")),
      N.form("tshirts?")
        .correct(NodeCorrector.regexReplace("[tT](.*)", "T-$1"))
    ).message("Single letter prefixes are usually written with a hyphen");
  }

  /**
   * "100 yarder" or "18 wheelers" gets a hyphen; "story" is skipped after "one".
   */
  private static NodePattern xYarder() {
    return or(N.form("yarders?|wheelers?"), N.form("story").andNot(afterOne))
      .directlyAfter(N.pos("CD"))
      .message("'-$_' with numbers is usually written with a hyphen")
      .and(hyphenateWithPrev);
  }

  private static NodePattern nYearOld() {
    // "old" is accepted as a modifier before a noun, a subject, the head of a subject "year", a
    // root with a clausal complement, or with an adjacent "year" or determiner, but not with an
    // oblique dependent.
    NodePattern oldNode = N.lemma("old").markAs("Old")
      .noDependents("obl")
      .andOr(
        N.withHeadRelation("amod").beforeHead(),
        N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
        N.withHead(N.lemma("year").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
        N.withHeadRelation("root").withDependent("ccomp"),
        N.withDependent("obl:npmod|compound", N.lemma("year").withDependent("det", not(N.directlyBefore(N.form("dozen|hundred|thousand|million|billion|(ga)?zillion"))))),
        N.withDependent("det"),
        N.form("olds"))
      .andNot(N.withHead(N.form("aged")))
      .andNot(N.noForm("olds").withPrevSibling(N.withHeadRelation("nsubj")))
      .noHeadRelation("appos|advmod|advcl|conj");

    // Three alternatives: a plural "years" inside a hyphenated compound, a missing hyphen, and a
    // hyphen that should not be there.
    return N.andOr(
      N.form("years").inFormSequence(1, "-", "years", "-", "olds?")
        .correct(NodeCorrector.replace("year")).message("Replace with 'year'?"),
      // find and hyphenate
      N.lemma("year").and(CommonPatterns.beforeSkipping(
        CommonPatterns.HYPHEN_NODE,
        oldNode)).markAs("Year")
        .and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, N.pos("CD").markAs("Num")))
        .and(custom((year, match) -> {
          // Both marks are set by the surrounding pattern, so neither is null here.
          Node old = match.getMarkedNode("Old");
          Node num = match.getMarkedNode("Num");
          String oldForm = old.form();
          // If neither gap is direct, hyphens are already on both sides, so there is nothing to
          // report.
          if (num.nextNode() != year && year.nextNode() != old) return null;
          // A plural finite verb means the phrase names people, e.g. "Two 5 year olds were there",
          // so the fix keeps "olds".
          if ((old.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && Number.verbNumber(findFiniteVerb(Objects.requireNonNull(old.head()))) == plural) ||
              (year.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && Number.verbNumber(findFiniteVerb(Objects.requireNonNull(year.head()))) == plural)) {
            oldForm = "olds";
          }
          // Both "year" and "years" start with "year", so the fix always uses the singular, e.g.
          // "5 years old child" gives "5-year-old child".
          return match
            .withCorrector(replaceNodes(num, old, num.form() + "-" + year.form().substring(0, 4) + "-" + oldForm))
            .withMessage("'" + num.lowForm() + "-year-old' is usually written with a hyphen");
        })),

      // don't use the hyphen
      HYPHEN_NODE.directlyAfter(N.form("years"))
        .directlyBefore(N.lemma("old").noPos("NNS?").andNot(N.withHeadRelation("amod").noDependents("obl").beforeHead()))
        .reportEverythingTouched()
        .correct(NodeCorrector.replace(" "))
        .message("'years old' should not be hyphenated after the noun it describes"),

      // extra hyphen
      HYPHEN_NODE.includeIntoReport()
        // but not "from 20-24 years old patients"
        .andNot(HyphenVsDash.separatesRange)
        .directlyAfter(N.pos("CD").includeIntoReport()
                         .andOr(N.withHead(or(atYearsOld, N.withHead(atYearsOld))),
                                N.withDependent("conj", atYearsOld),
                                N.withNextSibling(atYearsOld)))
        .andOr(
          needsSpaceInsteadOfHyphen.correct(NodeCorrector.replace(" ")),
          not(needsSpaceInsteadOfHyphen).correct(NodeCorrector.replace("")))
        .message("Extra hyphen?"));
  }

  /**
   * Matches "now a days", "now-a-days" and similar; a trailing "'s" is swallowed into "nowadays"
   * when present.
   */
  private static NodePattern nowadays() {
    return N.form("days?").noHeadRelation("root|ccomp").markAs("Days").and(
      CommonPatterns.afterSkipping(
        CommonPatterns.HYPHEN_NODE,
        N.form("a")
          .and(CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            N.form("now").markAs("Now")))))
      .andOr(
        N.directlyBefore(
          N.form("['\u2019`\u2018]s")
            .markAs("S"))
          .correct(replaceNodes(marked("Now"), marked("S"), "nowadays")),
        N.correct(replaceNodes(marked("Now"), marked("Days"), "nowadays")))
      .message("Did you mean 'nowadays'?");
  }

  private static NodePattern upToDate() {
    // Positions in which "up to date" modifies a following noun and so needs hyphens.
    NodePattern upToDateHyphenated = or(
      // up-to-date budget: should be hyphenated
      N.withHead("case|compound", N.alreadyMarkedAs("Date")
        .andOr(
          N.withHeadRelation("compound|nmod").andOr(
            N.beforeHead(),
            N.withHead("nmod", N.withHeadRelation("amod|compound").beforeHead())
          ),
          N.withHead("obl", N.withHeadRelation("amod").beforeHead())
        )),
      // date-up-to budget: should be hyphenated
      N.withHead("case|compound", not(N.alreadyMarkedAs("Date"))).beforeHead(),
      N.directlyAfter(N.withHeadRelation("amod").beforeHead()),

      N.withHeadRelation("conj").andOr(
        N.withNextSibling(N.alreadyMarkedAs("Date").withHead("conj", N.withHeadRelation("amod|compound").beforeHead())),
        N.withDependent("obl", N.alreadyMarkedAs("Date")).withHead(N.withHeadRelation("amod").beforeHead())),
      N.withDependent("nmod", N.alreadyMarkedAs("Date"))
        .and(CommonPatterns.skipConjUp(N.withHeadRelation("amod").beforeHead())),
      N.withHeadRelation("amod|compound").beforeHead()
        .withDependent("fixed", N.alreadyMarkedAs("Date")));

    // The first branch adds hyphens in modifier position; the second removes them elsewhere,
    // skipping "up-to date" after a preposition at sentence end.
    return or(
      N.inFormSequence(0, "up", "to")
        .withNeighbor(2, N.form("date").markAs("Date"))
        .reportEverythingTouched()
        .and(upToDateHyphenated)
        .and(hyphenateWith2Next)
        .message("'up-to-date' should be hyphenated before the noun it describes"),

      N.inFormSequence(0, "up", "-", "to", "-")
        .withNeighbor(4, N.form("date").markAs("Date"))
        .andNot(upToDateHyphenated)
        // but not "The status on up-to date"
        .andNot(N.directlyAfter(N.pos("IN")).withNeighbor(4, lastToken))
        .correct(replaceNodes(anchor(), marked("Date"), "up to date"))
        .message("'up to date' should not be hyphenated when it does not describe the following noun"));
  }

  /**
   * "how to" is hyphenated when it acts as a noun or a modifier, but not before a colon, at
   * sentence end, or before a verb or phrasal verb.
   */
  private static NodePattern howTo() {
    return or(
      N.inFormSequence(1, "how", "to").andOr(
        N.withHeadRelation("case|fixed").directlyAfterHead().andNot(N.directlyBefore(colon)).andNot(lastToken),
        N.withDependent("compound", N.directlyBeforeHead()),
        N.directlyBefore(N.pos("NNS?").noPotentialPos("VB.*").andNot(phrasalVerbAsNoun)),
        N.directlyAfterHead().withHead("acl", EnglishTreePatterns.compound)),

      N.inFormSequence(1, "how", "tos"))
      .message("Did you mean 'how-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * The anchor is "do", so neighbor(-1) is "to" and neighbor(1) is the "'s" token, which the fix
   * drops.
   */
  private static NodePattern toDo() {
    return or(
      N.inFormSequence(1, "to", "do", "['\u2019`\u2018]s")
        .andOr(
          N.andOr(
            N.beforeHead(),  // "That was a to-do"
            N.withDependent("obj", N.pos("NNS?"))) // "All the to-do's should be finished"
            .and((node, match) ->
                   match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                                    node.neighbor(-1).form() + "-" + node.form())))
            .message("Did you mean 'to-do'?"),
          N.andOr(
            N.afterHead(),
            ROOT)
            .and((node, match) ->
                   match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                                    node.neighbor(-1).form() + "-" + node.form() + "s")))
            .message("Did you mean 'to-dos'?")),

      or(
        N.inFormSequence(1, "to", "dos").andNot(capitalized.directlyAfter(not(capitalized))), // to dos in the middle of "TO Dos"
        N.inFormSequence(1, "to", "do").andOr(
          EnglishTreePatterns.compound.withDependent("case", N.directlyBeforeHead()),
          N.withDependent("det")))
        .message("Did you mean 'to-$_'?")
        .and(hyphenateWithPrev)
    );
  }

  /**
   * Only noun uses are hyphenated; "no go away" is left alone.
   */
  private static NodePattern noGo() {
    return N.inFormSequence(1, "no", "go(es)?")
      .pos("NNS?")
      .andNot(N.directlyBefore(N.form("away"))) // ellipsis "going no and away"
      .message("Did you mean 'no-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * Only hyphenated when "add on" modifies the word right after it.
   */
  private static NodePattern addOn() {
    return N.inFormSequence(1, "add", "ons?")
      .withDependent("compound", N.directlyBeforeHead())
      .message("Did you mean 'add-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * Any hyphens between the two words must touch one of them; the forms "Seven-Eleven Japan",
   * "7-Eleven" and "7-11" are left as written.
   */
  private static NodePattern sevenEleven() {
    return
      N.form("seven|7").markAs("Seven")
        .and(CommonPatterns.beforeSkipping(
          CommonPatterns.HYPHEN_NODE.andOr(N.noSpaceBefore(), N.noSpaceAfter()),
          N.form("11|eleven").markAs("Eleven")))
        // shouldn't match data containing "Seven-Eleven Japan"
        .andNot(N.formCaseSensitive("Seven|SEVEN")
                  .directlyBefore(CommonPatterns.noSpaceHyphen
                                    .directlyBefore(N.formCaseSensitive("Eleven|ELEVEN")
                                                      .directlyBefore(N.form("Japan")))))
        .andNot(N.form("7")
                  .directlyBefore(CommonPatterns.noSpaceHyphen
                                    .directlyBefore(N.formCaseSensitive("Eleven|ELEVEN"))))
        // already hyphenated
        .andNot(N.inFormSequence(0, "7", "-", "11"))
        .correct(
          replaceNodes(marked("Seven"), marked("Eleven"), "7-Eleven")
        )
        .message("Did you mean a convenience store chain?");
  }

  private static NodePattern mustHaveLike() {
    // Forms already followed by a tight hyphen are skipped.
    return mustX.andNot(N.directlyBefore(noSpaceHyphen))
      .message("Did you mean 'must-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * The anchor is "web", the last word; hyphens between the words are skipped and the whole span
   * is replaced. The exact capitalized "World Wide Web" and uses as a modifier before a noun are
   * not reported.
   */
  private static NodePattern www() {
    return N.form("web")
      .and(CommonPatterns.afterSkipping(
        CommonPatterns.noSpaceHyphen,
        N.form("wide")
          .and(CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            N.form("world").markAs("World")))))
      // shouldn't match data containing "World Wide Web"
      .andNot(N.formCaseSensitive("Web")
                .directlyAfter(N.formCaseSensitive("Wide")
                                 .directlyAfter(N.formCaseSensitive("World"))))
      .andNot(lastToken)
      .andNot(N.withHead("compound|amod", N.pos("NN.?")).beforeHead())
      .correct(replaceNodes(marked("World"), anchor(), "World Wide Web"))
      .message("Did you mean 'World Wide Web'?")
      .reportEverythingTouched();
  }

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.WORD_SEPARATION",
      "Joining words or separating words with a hyphen or space",
      "Check whether two words should be written together or separated by a hyphen or a space.",
      "https://www.informit.com/articles/article.aspx?p=1912563&seqNum=5",
      pattern(),
      new Example("Beauty is a very <b>short lived</b> tyranny.",
                  "Participles after modifying words are usually written with a hyphen",
                  "Beauty is a very <b>short-lived</b> tyranny."),
      new Example("You should <b>backup</b> the database.",
                  "Phrasal verbs are spelled with a space",
                  "You should <b>back up</b> the database.")
    ).ignoreCrazyParses();
  }

}
