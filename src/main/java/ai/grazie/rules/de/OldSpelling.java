/*
 * Builds a pattern rule that flags verb combinations written apart that current German spelling
 * joins, such as figurative "gut tun", and offers the joined word. The pattern accepts gut or wohl
 * with tun, wohl with wollen, wieder before a gutmachen form, and gut with machen, each limited by
 * the verb's dependents. A shared tail requires the adverb to sit directly before its head, marks
 * the next token as Verb for the message, and picks one of two message and concatenation pairs.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

class OldSpelling {
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Spelling.OLD_SPELLING", "Aktuelle Rechtschreibung", "Aktuelle Rechtschreibung verwenden.",
                                "https://www.duden.de/sprachwissen/sprachratgeber/beispiele-zur-neuen-rechtschreibung",
                                gutTun(),
                                new Example("Das kann <b>gut tun</b>.",
                                            "Im übertragenen Sinne wird „guttun“ nach der aktuellen Rechtschreibung zusammengeschrieben",
                                            "Das kann <b>guttun</b>."));
  }

  private static NodePattern gutTun() {
    // An obj or iobj dependent, possibly reached through a conjunction, counts when it has a
    // dative tag or is "einander" or "gegenseitig".
    NodePattern withDativeObjOrEinander =
      CommonPatterns.possiblyConj(NodePattern.N.withDependent("i?obj",
                                                              NodePattern.or(NodePattern.N.pos(".*DAT.*"), NodePattern.N.form(
                                                                "einander|gegenseitig"))));
    NodePattern wieder = NodePattern.N.form("wieder");
    // Covers "machen", "zumachen" and "gemacht"; used both inside the joined token "gut…" and as
    // the third word of a three-word sequence.
    String machen = "(zu)?machen|gemacht";
    // tun qualifies with a dative-like object or with no obj at all, and only when it is not
    // attached as a subject.
    return NodePattern.or(
      NodePattern.N.form("gut|wohl").withHead(NodePattern.N.lemma("tun")
                                                .andOr(withDativeObjOrEinander, NodePattern.N.noDependents("obj"))
                                                .noHeadRelation("nsubj")),
      NodePattern.N.form("wohl").withHead(NodePattern.N.lemma("wollen").and(withDativeObjOrEinander)),
      wieder.directlyBefore(NodePattern.N.form("gut(" + machen + ")")),
      NodePattern.N.form("gut").withHead(
        NodePattern.N.lemma("machen").andOr(
          NodePattern.N.withDependent("obj",
                                      NodePattern.or(
                                        NodePattern.N.lemma(
                                          "Fehl(er|tritt)|Schaden|Unrecht|Schuld|Ver(säumnis|lust|rat|letzung|gehen|fehlung|ärgerung|trauensbruch|wirrung|unsicherung|stimmung|antwortungslosigkeit|schulden)|Unterlassung|Beleidigung|Enttäuschung|Miss(verständnis|stand|brauch|geschick)|Nachlässigkeit|Beschädigung|Übeltat|Demütigung|[$£€¥₽]"),
                                        SemanticRules.currencyName,
                                        NodePattern.N.pos("PRO:PER.*").withHead(NodePattern.N.noPos("PA2.*")).noPos(".*REF.*"))),
          NodePattern.N.noDependents("obj").withDependent("nsubj")
        ).withDependent("nsubj", NodePattern.not(AgreementSet.agreementIssues))
      )
    )
      .directlyBeforeHead()
      .withNeighbor(1, NodePattern.N.markAs("Verb"))
      .andNot(NodePattern.N.withDependent("det(:poss)?|case|amod", NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD"))))
      .and(NodePattern.N.noDependents("advmod"))
      .andOr(
        NodePattern.N.inFormSequence(1, new String[]{"wieder", "gut", machen}).withNeighbor(-1,
                                                                              NodePattern.N.message(
                                                                                  "Im übertragenen Sinne wird „wiedergut$Verb“ nach der " +
                                                                                  "aktuellen Rechtschreibung zusammengeschrieben")
                                                                                .correct(
                                                                                  NodeCorrector.concatenate(2).preservingCase())),
        NodePattern.N.message("Im übertragenen Sinne wird „$_$Verb“ nach der aktuellen Rechtschreibung zusammengeschrieben")
          .correct(NodeCorrector.concatenate(1).preservingCase())
      );
  }
}
