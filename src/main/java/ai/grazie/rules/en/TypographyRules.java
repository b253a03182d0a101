/*
 * Builds the English typography rules: curly apostrophes, Unicode replacements for ASCII
 * approximations, IBAN grouping, digit grouping in large numbers, and a space between a number and
 * its unit. Each rule pairs a node pattern over the parsed sentence with a message and examples.
 * Most patterns start from a broad match and narrow it with chained andNot exclusions that drop
 * parses where a fix would be wrong. The two private builders supply the apostrophe and
 * number-grouping patterns that rules() wires into pattern rules.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class TypographyRules {
  /**
   * The message strings are shared between each pattern and its Example, so the expected message
   * in an example matches what the pattern reports.
   */
  private static final String USE_SMART_APOSTROPHE = "Use a smart apostrophe";
  private static final String NBSP_IBAN = "For better readability, split the IBAN by non-breaking spaces after every fourth character";
  private static final String NUMBER_GROUPING = "Consider dividing the number into groups of three digits for better readability";
  private static final String NBSP_NUMBER_UNIT = "There should be a space between the number and the unit of measurement";

  /**
   * Builds a new list of five rules on each call. Most rules call ignoreCrazyParses(), and the
   * apostrophe rule also runs in flat trees.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Typography.SMART_APOSTROPHE", "Use curly apostrophes",
        "Curly or “smart” apostrophes are preferred over their straight-shaped counterparts in professional publishing and print materials.",
        "https://en.wikipedia.org/wiki/Apostrophe#Unicode", smartApostrophe(),
        new Example("<b>It's</b> here.", USE_SMART_APOSTROPHE, "<b>It’s</b> here.")) {
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          // The rule is on by default only when the client can apply auto-fixes, and never for the
          // IDE client, even when that client supports auto-fixes.
          return client.supportsAutoFixes() && client != RuleClient.IDE;
        }
      }.ignoreCrazyParses().enableInFlatTrees(),
      new AsciiApproximations(Language.ENGLISH, "Replace typographic approximations with Unicode characters",
        """
        Some Unicode characters are hard to enter on most keyboards,
        and people often enter sequences of plain characters instead.
        """,
        "https://en.wikipedia.org/wiki/Typographic_approximation", "Would you like to insert '%s'?"),
      new Rule.PatternRule("Typography.IBAN_FORMATTING", "Group the characters in IBAN",
        "IBANs are traditionally expressed in groups of four characters separated by spaces.",
        "https://en.wikipedia.org/wiki/International_Bank_Account_Number",
        FormattingIssues.ibanFormatting(NBSP_IBAN),
        new Example("IBAN <b>DE89123447624758123400</b>", NBSP_IBAN,
          "IBAN <b>DE89\u00A01234\u00A04762\u00A04758\u00A01234\u00A000</b>")).ignoreCrazyParses(),
      new Rule.PatternRule("Typography.NUMBER_FORMATTING", "Format large numbers",
        "To improve readability, use a delimiter to break down large numbers into groups of three digits.",
        null, numberFormatting(),
        new Example("We have <b>10000</b> people (use comma)", List.of(NUMBER_GROUPING), List.of(
          "We have <b>10,000</b> people (use comma)"), Map.of(EnglishParameters.NUMBER_FORMATTING, "comma")),
        new Example("We have <b>10000</b> people (use narrow non-breaking space)", List.of(NUMBER_GROUPING), List.of(
          "We have <b>10\u202F000</b> people (use narrow non-breaking space)"),
          Map.of(EnglishParameters.NUMBER_FORMATTING, "narrowNbsp"))).ignoreCrazyParses(),
      new Rule.PatternRule("Typography.NUMBERS_WITH_UNITS", "Add a space between number and unit of measurement",
        "Generally, there should be a space between the number and the unit of measurement.",
        "https://ukma.org.uk/style-guide/",
        (NodePattern)
          TreeMigration.revise("try to delete 'tree-en' andNots",
            FormattingIssues
              .spacesAfterNumbers(
                List.of("(da|[QRYZEPTGMkhdcm\u03BCnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03A9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"),
                NBSP_NUMBER_UNIT, false)
              .noFormCaseSensitive("(\\d\\d)?\\d0s|35S|\\d+cc")
              .andNot(NodePattern.N.label("PRODUCT|LOCATION")
                .andNot(NodePattern.N.formCaseSensitive("\\d+N").label("PRODUCT")))
              .andNot(NodePattern.N.form("\\d+s").withDependent("det"))
              .andNot(NodePattern.N.directlyBefore(NodePattern.N.formCaseSensitive("K")
                .andOr(NodePattern.N.withHeadRelation("nummod"), NodePattern.N.beforeHead())))
              .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("[£$]"))
                .directlyBefore(NodePattern.N.formCaseSensitive("[Km]")))
              .andNot(NodePattern.N.formCaseSensitive("\\d.+[Km]").withHeadRelation("nummod"))
              .andNot(NodePattern.N.formCaseSensitive("\\d+S")
                .andOr(NodePattern.N.withHead("nmod", NodePattern.N.lemma("coefficient")),
                  NodePattern.N.before(NodePattern.N.lemma("ribosome"))))
              .andNot(NodePattern.N.inFormSequence(1, new String[]{"Robo", "3", "T"}))
              .andNot(NodePattern.N.withHeadRelation("nummod|compound")
                .directlyBefore(NodePattern.N.formCaseSensitive("M").withHeadRelation("compound|nummod")))
              .andNot(NodePattern.N.formCaseSensitive("\\d+(\\.\\d+)?MM?")
                .directlyAfter(NodePattern.N.form("[$£€¥₽]")))
              .andNot(NodePattern.N.form("\\d+(\\.\\d+)?")
                .directlyAfter(NodePattern.N.form("[$£€¥₽]")).directlyBefore(NodePattern.N.formCaseSensitive("MM?")))
              .andNot(NodePattern.N.formCaseSensitive("\\d\\d?PM"))
              .andNot(NodePattern
                .or(NodePattern.N.withHead(Semantics.addressWord),
                  CommonPatterns.possiblySkipDown("appos", Semantics.addressWord)))),
        new Example("In this experiment, <b>2mg</b> of the extract was dissolved in water.",
          NBSP_NUMBER_UNIT, "In this experiment, <b>2\u00A0mg</b> of the extract was dissolved in water.")).ignoreCrazyParses()
    );
  }

  /**
   * Matches straight apostrophes in four forms. The first is a clitic such as 's or 're that is
   * attached without a space and serves as a copula or auxiliary. The second is a bare ' or 's
   * used as a case marker whose head is not a copula or auxiliary, as in a possessive. The third
   * is 's in "let 's", and the fourth is o'clock or n't. The optional preceding word with no space
   * between them joins the report, so "It's" is highlighted as a whole. The greedy regex replaces
   * the last straight apostrophe in the form, so n't becomes n’t. Auto-fix is always enabled.
   */
  private static NodePattern smartApostrophe() {
    return NodePattern.or(
      NodePattern.N.form("'.+")
        .noSpaceBefore()
        .withHeadRelation("cop|aux|aux:pass"),

      NodePattern.N.form("'s?")
        .noSpaceBefore()
        .withHead("case", NodePattern.N.noHeadRelation("cop|aux|aux:pass")),

      NodePattern.N.inFormSequence(1, new String[]{"let", "'s"}).noSpaceBefore(),

      NodePattern.N.form("o'clock|n't"))
      .includeIntoReport()
      .andOptionally(NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.includeIntoReport()))
      .correct(NodeCorrector.regexReplace("(.*)'(.*)", "$1’$2").batchCapable("UseSmartApostrophe"))
      .message(USE_SMART_APOSTROPHE)
      .and((node, match) -> match.enableAutoFix());
  }

  private static NodePattern numberFormatting() {
    // Needs a nonzero first digit and at least five digits: 10000 matches, while 9999 and 01234 do
    // not. Numbers of four digits or fewer are never grouped.
    var number = NodePattern.N.form("[1-9]\\d{4,}");
    // These are parse shapes where a long digit run is more likely a postcode, date or list item
    // than a quantity: a list, fixed, unknown or temporal relation, or an apposition that leads
    // down to a place or misc label.
    var possiblyAddress = NodePattern.or(
      NodePattern.N.withHeadRelation("list|fixed|<unk>|obl:tmod"),
      CommonPatterns.possiblySkipDown("appos", NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|MISC"))
    );

    var documentName = NodePattern.N.form("no|number|data|sample|passport|document|certificate|registration");

    // Catches the identifier case in two ways: the number sits in a phrase with a word such as
    // "passport" or "no", or the sentence root has such a word as its subject.
    var possiblyDocumentNumber = NodePattern.or(NodePattern.N.inPhrase(documentName), NodePattern.ROOT.withDependent("nsubj", documentName));

    // Each exclusion removes one non-quantity reading. These are a number next to an address-like
    // node, a number in apposition or parataxis to a proper noun, a trailing numeric modifier
    // without a case marker, an apposition directly after its head, a number followed by a hyphen
    // with no space, and a document number.
    return
      number
        .andNot(NodePattern.or(NodePattern.N.withHead(possiblyAddress), CommonPatterns.possiblySkipDown(".*", possiblyAddress)))
        .andNot(CommonPatterns.skipConjUp(NodePattern.N.withHead("appos|parataxis", NodePattern.or(NodePattern.N.pos("NNP"), NodePattern.N.noPos(), NodePattern.N.withHeadRelation("parataxis")))))
        .andNot(NodePattern.N.withHeadRelation("nummod|nmod").noDependents("case").afterHead())
        .andNot(NodePattern.N.withHeadRelation("appos").directlyAfterHead())
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
        .andNot(possiblyDocumentNumber)
        .and((node, match) -> {
          // The rule's parameter is read from the tree on every match, so a change to the setting
          // applies without rebuilding the pattern.
          String formattingParameter = EnglishParameters.NUMBER_FORMATTING.getValue(node.tree());
          DecimalFormat df = new DecimalFormat("#,###");
          // Only the grouping separator is overridden. The other symbols come from the root
          // locale, so the digits are always ASCII.
          DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
          // "narrowNbsp" selects U+202F, and any other value selects a comma. With the "#,###"
          // pattern the group size is three, so 10000 becomes 10,000 or 10 000 joined by U+202F.
          symbols.setGroupingSeparator(formattingParameter.equals("narrowNbsp") ? '\u202F' : ',');
          df.setDecimalFormatSymbols(symbols);
          BigInteger numberParsed = new BigInteger(node.form());
          String formatted = df.format(numberParsed);
          // The corrector replaces the whole token form with the grouped text.
          return match.withCorrector(NodeCorrector.replace(node, formatted));
        })
        .message(NUMBER_GROUPING);
  }
}
