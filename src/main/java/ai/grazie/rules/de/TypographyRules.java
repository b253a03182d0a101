/*
 * Builds one pattern rule that flags a number followed by a unit with no space between them, and
 * inserts a non-breaking space (U+00A0) after the number. It covers both tokenizations: the number
 * and unit glued into one token, or two adjacent tokens.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodeCorrector;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * German typography rules.
 */
class TypographyRules {
  private static final String NUMBERS_WITH_UNITS_MSG = "Zwischen Zahl und Einheit steht ein geschütztes Leerzeichen";
  /**
   * Used as a bare alternation inside larger regexes and matched case-sensitively, so "MB" and
   * "mB" differ. Examples: "kB", "GHz", "km", "mg", "ml", "°C".
   */
  private static final String UNITS = "(k|M|G|T)?(B|Hz|W|V)|[mck]?m|[mk]?g|t|m?l|s|min|h|°C";

  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Typography.NUMBERS_WITH_UNITS", "Leerzeichen zwischen Zahl und Einheit",
                           "Zwischen einer Zahl und ihrer Maßeinheit steht ein (geschütztes) Leerzeichen.",
                           "https://de.wikipedia.org/wiki/Schutzleerzeichen",
                           or(
                             // "5kg" as one token
                             N.formCaseSensitive("\\d+([.,]\\d+)?(" + UNITS + ")")
                               .correct(NodeCorrector.regexReplace("^([\\d.,]+)", "$1\u00A0")),
                             // "5" and "kg" as two tokens without a space
                             N.form("\\d+([.,]\\d+)?").noSpaceAfter()
                               .directlyBefore(N.formCaseSensitive(UNITS).includeIntoReport())
                               .correct(NodeCorrector.insertAfter("\u00A0"))
                           ).message(NUMBERS_WITH_UNITS_MSG),
                           new Example("Das Paket wiegt <b>5kg</b>.", NUMBERS_WITH_UNITS_MSG,
                                       "Das Paket wiegt <b>5\u00A0kg</b>."))
        .enableInFlatTrees()
    );
  }
}
