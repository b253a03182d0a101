/*
 * Builds a readability style rule that flags a negation word combined with a second negative in
 * the same clause. The two main shapes are "not"/"cannot" with a negative object, adverb or second
 * "not", and a negative subject combined with "not" or with a negative object. The alternative
 * fixes either remove the "not" through removeNegation, or turn the negative word into its
 * positive form with noXToAny ("nobody" → "anybody"). Nodes are linked through the marks "Not",
 * "NoX", "NoXSubj", "Prep" and "Start", which later patterns look up by name.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

class DoubleNegation {
  private static final String DOUBLE_NEGATION_MSG = "Avoid double negation";
  
  /**
   * The rule reuses DOUBLE_NEGATION_MSG both as its message and as the expected message of its
   * example sentence.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Style.DOUBLE_NEGATION", DOUBLE_NEGATION_MSG,
      "Sentences with several negating words can be perceived as colloquial and nonstandard.",
      "https://www.niu.edu/writingtutorial/grammar/double-negatives.shtml", pattern(),
      new Example("I <b>didn’t</b> meet <b>nobody</b>.", DOUBLE_NEGATION_MSG, "I <b>met</b> nobody.", "I didn’t <b>meet</b> anybody.")
    ).styleFlavor(StyleFlavor.Readability);
  }
  
  private static NodePattern pattern() {
    // An auxiliary "do" whose head verb has no subject is treated as imperative ("Don't tell
    // nobody"). For a "not" right after it, removeNegation matches without adding a corrector, so
    // no removal of the negation is suggested there.
    var imperativeDo = EnglishTreePatterns.auxDo
      .withHead(NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"));
    var removeNegation = NodePattern.or(
      NodePattern.N.directlyAfter(imperativeDo),
      NodePattern.N.correct(EnglishTreePatterns.removeNegation(NodePointer.anchor())));

    // The regex turns "nobody" into "anybody", "nothing" into "anything", "no" into "any", and
    // "neither" into "either".
    var noXToAny = NodePattern.N.includeIntoReport()
      .correct(NodeCorrector.regexReplace("no(.*)", "any$1"))
      .correct(NodeCorrector.regexReplace("neither", "either"));

    var noQuotesToNot = NodePattern.N.noMatchUntil("Not", EnglishTreePatterns.quotations);
    var noQuotesToSubj = NodePattern.N.noMatchUntil("NoXSubj", EnglishTreePatterns.quotations);

    // Rewrites "with no X" and "for no reason" as "without". The "no" becomes "a"/"an" (chosen by
    // the following word) when the noun is singular and countable and does not allow a bare noun
    // after "without"; otherwise it is replaced with an empty string. Examples: "with no car" →
    // "without a car", and "with no money" → "without money".
    var toWithoutPhrase =
      NodePattern.N.form("no").beforeHead().withHead(NodePattern.or(
        NodePattern.N.withDependent("case", NodePattern.N.form("with").markAs("Prep")),
        NodePattern.N.lemma("reason").withDependent("case", NodePattern.N.form("for").markAs("Prep"))
      )).and((no, match) -> {
        var noun = no.head();
        var det = Articles.singularCountableNoun.matches(noun) && !Articles.allowMissingArticleAfterWithout.matches(noun)
                  ? Articles.getIndefiniteArticle(no.neighbor(1)) : "";
        var fixDet = NodeCorrector.replace(no, det);

        return match.withCorrector(NodeCorrector.replace(match.getMarkedNode("Prep"), "without")
                                     .join(fixDet));
      });

    // Also highlights a word glued directly before the negation, so a contracted "didn't" is
    // reported as a whole.
    var reportPossiblyContracted =
      NodePattern.N.includeIntoReport()
        .andOptionally(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.letterWord.includeIntoReport()));

    // A negative object is reported with independent alternatives: removing "Not" ("met nobody"),
    // converting the object ("didn't meet anybody"), and, where it applies, the "without" rewrite.
    // The verbs "mean" and "constitute" are excluded.
    var npPattern = NodePattern.N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesToNot))
      .noLemma("mean|constitute")
      .andOptionally(NodePattern.markedNodeMatches("NoX", toWithoutPhrase))
      .and(NodePattern.markedNodeMatches("Not", removeNegation))
      .and(NodePattern.markedNodeMatches("NoX", noXToAny));

    // Other negatives that can pair with "not": "not to" inside a complement clause, rewritten as
    // "to not"; "nowhere" or "no where", replaced by "anywhere"; a negative adverb, where "never"
    // becomes "ever"; and a second "not" with no slash between the two and not right after a
    // copula.
    var notHead = NodePattern.or(
      NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("mark", NodePattern.N.form("to").includeIntoReport()
               .directlyAfter(NodePattern.N.form("not").after("Not").and(noQuotesToNot).includeIntoReport())
               .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "to not")))),
      NodePattern.N.withDependent("advmod", NodePattern.or(
        NodePattern.or(
          NodePattern.N.form("nowhere").markAs("Start"),
          NodePattern.N.form("where").directlyAfter(NodePattern.N.form("no").includeIntoReport().markAs("Start"))
        ).and(noQuotesToNot)
        .includeIntoReport()
        .and(NodePattern.markedNodeMatches("Not", removeNegation))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), "anywhere")),
        NegativePhrases.negativeContentAdverb.after("Not").includeIntoReport(ReportingKind.Hover).and(noQuotesToNot)
          .andOptionally(NodePattern.N.form("never").correct(NodeCorrector.replace("ever")))
          .and(NodePattern.markedNodeMatches("Not", removeNegation)),
        NodePattern.N.form("not").after("Not").noMatchUntil("Not", CommonPatterns.slash).and(noQuotesToNot)
          .andNot(NodePattern.N.inFormSequence(2, "not", "to", "not"))
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cop")))
          .includeIntoReport().and(removeNegation)
      )),
      npPattern
    );
    var notPattern = NodePattern.or(
      NodePattern.N.lemma("not").markAs("Not").and(reportPossiblyContracted).withHead("advmod", notHead),
      NegativePhrases.singleTokenCannot.markAs("Not").includeIntoReport().withHead("aux", notHead)
    ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("ai"))); // exclude "ain't"

    // A negative subject ("Nobody") is reported either with a "not" on its verb, which is then
    // removed, or with a negative object, which is converted while the subject is only shown on
    // hover. No comma may stand between the two parts. In an existential clause (with an expl
    // dependent) the subject itself can also be converted.
    var subjPattern = negativeNP("NoXSubj")
      .withHead("nsubj(:pass)?", NodePattern.or(
        NodePattern.N.withDependent("advmod", NodePattern.N.lemma("not").markAs("Not").and(noQuotesToSubj)
                        .and(reportPossiblyContracted)
                        .and(removeNegation))
          .andNot(NodePattern.N.withDependent("nsubj", NodePattern.N.beforeHead().after("Not"))),
        NodePattern.N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesToSubj)).and(NodePattern.markedNodeMatches("NoXSubj", NodePattern.N.includeIntoReport(ReportingKind.Hover)))
          .and(NodePattern.markedNodeMatches("NoX", noXToAny))
      ).noMatchUntil("NoXSubj", CommonPatterns.comma)
        .andOptionally(NodePattern.N.withDependent("expl").and(NodePattern.markedNodeMatches("NoXSubj", noXToAny)))
      ).andNot(CommonPatterns.beforeSkipping(NodePattern.N.withHeadRelation("cop|aux|aux:pass"), NodePattern.N.form("not")));

    return NodePattern.or(notPattern, subjPattern).message(DOUBLE_NEGATION_MSG);
  }

  /**
   * Matches "nobody", "nothing" or "nowhere" (but not after "for"), or any noun determined by
   * "no"/"neither". A "no" followed by a hyphen or by "name" is excluded. The negative word is
   * marked with the given name, so callers can tell subject from object.
   */
  private static NodePattern negativeNP(String markAs) {
    return NodePattern.or(
      NodePattern.N.form("no(body|thing|where)").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("for"))).markAs(markAs),
      NodePattern.N.withDependent("det", NodePattern.N.form("no|neither").andNot(NodePattern.N.inFormSequence(0, "no", "-|name")).markAs(markAs))
    );
  }
}
