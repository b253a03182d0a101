package ai.grazie.rules.ru;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import java.util.Objects;

class PunctuationRules {

  private static NodePattern leadingOblCommas() {
    // Marking the noun as "Obl" lets the alreadyMarkedAs("Obl") exclusions below find phrases that
    // already matched this requirement.
    var commonRequirements = NodePattern.N.pos("P?NN.*").markAs("Obl").includeIntoReport(ReportingKind.Hover)
      .withHead("obl",
        NodePattern.N.after("Comma")
          .noDependents("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound", NodePattern.N.before("Obl"))
          .noDependents("advmod", NodePattern.N.form("вот"))
          .noDependents("parataxis|discourse", NodePattern.N.form("о"))
      ).noDependents("cop|mark")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark")));


    var arg = NodePattern.or(
      NodePattern.N.withHead(NodePattern.N.withDependent("nsubj.*", NodePattern.N.form("это"))),
      NodePattern.N.noDependents("case")
        .andNot(
          NodePattern.N.withHead("obl", NodePattern.N.withHeadRelation("conj").noDependents("punct", NodePattern.N.before("Comma")))
        ),
      // every valence frame of the governing verb accepts this oblique as its argument
      NodePattern.custom(obl -> {
        // An oblique without a head stops with a NullPointerException here instead of being
        // quietly treated as a non-argument.
        var verb = Objects.requireNonNull(obl.head());
        var valences = RussianValences.get(verb);
        // The emptiness check matters because allMatch on an empty list returns true, so a verb
        // with no known valence frames would otherwise treat every oblique as its argument.
        return !valences.isEmpty() && valences.stream().allMatch(s -> s.recognizesArgument(obl));
      })
    );
    // Only obliques with the preposition "вместо" are reported as adjuncts.
    var adjunct = NodePattern.N.withDependent("case", NodePattern.N.form("вместо"));
    // The first branch checks a comma before the oblique that follows a conjunction or particle.
    // The second checks a comma after the oblique, which may stand after a closing quote.
    return NodePattern.or(
      NodePattern.N.includeIntoReport().directlyBefore(
        NodePattern.N.inPhrase(
          commonRequirements.after("Comma").andOr(
            arg.message("Запятая перед дополнением не нужна?"),
            adjunct.message("Запятая перед обстоятельством не нужна?")
          )
        )
      ).directlyAfter(
        NodePattern.N.pos("CONJ|PARTICLE").includeIntoReport()
          .andNot(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Obl")))
          .andNot(NodePattern.N.withHead(RussianTreePatterns.whWord.noDependents("case")).trace("Что ж,"))
      ),
      NodePattern.N.directlyAfter(
        possiblyEndQuoted(NodePattern.N.inPhrase(
          commonRequirements.before("Comma").andOr(
            arg.message("Запятая после дополнения не нужна?"),
            adjunct.message("Запятая после обстоятельства не нужна?")
          )
        ))
      ).and(CommonPatterns.reportWithPrevWord)
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Obl"))))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("appos"))))
    );
  }

  // matches the pattern itself or the pattern preceded by an opening quote
  static NodePattern possiblyStartQuoted(NodePattern pattern) {
    return NodePattern.or(
      NodePattern.not(RussianTreePatterns.openingQuotations).and(
        pattern
      ),
      RussianTreePatterns.openingQuotations.directlyBefore(
        pattern
      )
    );
  }
  // matches the pattern itself or a closing quote that follows the pattern
  static NodePattern possiblyEndQuoted(NodePattern pattern) {
    return NodePattern.or(
      NodePattern.not(RussianTreePatterns.closingQuotations).and(
        pattern
      ),
      RussianTreePatterns.closingQuotations.directlyAfter(
        pattern
      )
    );
  }
}
