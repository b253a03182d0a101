/*
 * Provides two English typography patterns: turning straight apostrophes in contractions and
 * possessives into typographic ones, and suggesting digit grouping for long bare integers. The
 * number pattern first excludes addresses, document numbers, objects, appositions and
 * hyphen-joined numbers. It then reformats the token with a separator chosen by a per-tree
 * parameter.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.en.Semantics.addressWord;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.or;

class TypographyRules {
  private static final String USE_SMART_APOSTROPHE = "Use a smart apostrophe";

  /**
   * Matches "'re"-style auxiliary or copula contractions, possessive "'" or "'s", "'s" after
   * "let", and the forms "o'clock" and "n't". When the preceding word touches the apostrophe with
   * no space, that word is optionally added to the report. The greedy regex replaces only the last
   * straight apostrophe, so "'re" becomes "’re". Auto-fix is enabled, and batch fixing is grouped
   * under one key.
   */
  static NodePattern smartApostrophe() {
    return or(
      // They're
      N.form("'.+").noSpaceBefore().withHeadRelation("cop|aux|aux:pass"),
      N.form("'s?").noSpaceBefore().withHead("case", N.noHeadRelation("cop|aux|aux:pass")),
      // Let's, o'clock, n't
      N.inFormSequence(1, "let", "'s").noSpaceBefore(),
      N.form("o'clock|n't")
    ).includeIntoReport()
      .andOptionally(N.noSpaceBefore().directlyAfter(N.includeIntoReport()))
      .correct(NodeCorrector.regexReplace("(.*)'(.*)", "$1’$2").batchCapable("UseSmartApostrophe"))
      .message(USE_SMART_APOSTROPHE)
      .and((node, m) -> m.enableAutoFix());
  }

  static final String NBSP_IBAN =
    "For better readability, split the IBAN by non-breaking spaces after every fourth character";
  private static final String NUMBER_GROUPING =
    "Consider dividing the number into groups of three digits for better readability";

  static NodePattern numberFormatting() {
    // At least five digits with no leading zero, so "12345" matches while "1234" and "01234" do
    // not.
    var number = N.form("[1-9]\\d{4,}");
    NodePattern possiblyAddress = or(
      N.withHeadRelation("list|fixed|<unk>|obl:tmod"),
      possiblySkipDown("appos", N.label("GEO_POLITICAL_ENTITY|LOCATION|MISC")));
    NodePattern documentName = N.form("no|number|data|sample|passport|document|certificate|registration");
    // A number counts as a document number when one of the listed words is in its phrase or is the
    // subject of the sentence root.
    NodePattern possiblyDocumentNumber = or(
      N.inPhrase(documentName),
      ROOT.withDependent("nsubj", documentName));
    // Each andNot() removes one context where grouping would be wrong, such as list items,
    // location entities, address sentences, or numbers glued to a hyphen.
    return number.noHeadRelation("obj")
      .andNot(or(
        N.withHead(possiblyAddress),
        possiblySkipDown(".*", possiblyAddress),
        N.inSentenceWith(addressWord)))
      .andNot(skipConjUp(N.withHead("appos|parataxis", or(
        N.pos("NNP"),
        N.noPos(),
        N.withHeadRelation("parataxis")))))
      .andNot(N.withHeadRelation("nummod|nmod").noDependents("case").afterHead())
      .andNot(N.withHeadRelation("appos").directlyAfterHead())
      .andNot(N.directlyBefore(noSpaceHyphen))
      .andNot(N.directlyAfter(noSpaceHyphen))
      .andNot(possiblyDocumentNumber)
      .and((node, m) -> {
        String formattingParameter = EnglishParameters.NUMBER_FORMATTING.getValue(node.tree());

        DecimalFormat df = new DecimalFormat("#,###");
        // Symbols come from the root locale, so the digits are ASCII. Only the grouping separator is
        // overridden, and the pattern groups by three.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        // Example: "1234567" becomes "1,234,567" by default, or uses U+202F narrow no-break spaces
        // when the parameter is "narrowNbsp".
        symbols.setGroupingSeparator(formattingParameter.equals("narrowNbsp") ? '\u202F' : ',');
        df.setDecimalFormatSymbols(symbols);

        // The form regex guarantees only digits, so parsing succeeds. BigInteger accepts numbers
        // too long for a long.
        BigInteger numberParsed = new BigInteger(node.form());
        String formatted = df.format(numberParsed);

        return m.withCorrector(replace(node, formatted));
      })
      .message(NUMBER_GROUPING);
  }

  static final String NBSP_NUMBER_UNIT =
    "There should be a space between the number and the unit of measurement";
}
