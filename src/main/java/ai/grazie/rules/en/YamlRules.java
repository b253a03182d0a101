/*
 * Builds the fixed catalogue of English style rule sets, each loaded from a bundled YAML file and
 * wrapped in a YamlRuleSet with an HTML description and a per-family suffix. The constructor calls
 * one factory per entry: jbRule, msRule, googleRule, googleMsRule or googleMsJbRule. Each factory
 * parses "valeRules/<name>.yml" with the shared tool, builds its description from the link
 * helpers, and derives the id through globalId. All files are parsed eagerly, so any parse failure
 * escapes the constructor.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.vale.YamlBasedRule;
import ai.grazie.rules.vale.YamlRuleParser;
import ai.grazie.rules.vale.YamlRuleSet;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;

class YamlRules {

  /**
   * HTML tail appended to every factory's description; the two leading line breaks set it apart
   * from the guide text before it.
   */
  private static final String POWERED_BY_VALE =
    "<br><br>Powered by vale (<a href=\"https://github.com/errata-ai/styles/blob/master/LICENSE\">MIT LICENSE</a>).";
  /**
   * May be null; it is passed unchanged to every YamlRuleParser this class creates.
   */
  @Nullable
  private final JLanguageTool tool;
  /**
   * Package-private and not final; the constructor assigns an unmodifiable List.of result, in the
   * order written there.
   */
  List<YamlRuleSet> rules;

  YamlRules(@Nullable JLanguageTool tool) {
    this.tool = tool;
    // Every factory must run after tool is set, because each one reads it when it builds its
    // parser. List.of rejects null elements, so a factory returning null would fail here.
    rules = List.of(
      msRule("Accessibility"),
      googleMsRule("Acronyms").withPresentableName("Define acronyms before using them"),
      msRule("Adverbs"),
      googleMsRule("AMPM").withPresentableName("Use AM/PM with spaces"),
      msRule("Auto"),
      msRule("AvoidMS").withPresentableName("Terms to avoid in Microsoft style"),
      googleRule("Colons"),
      msRule("Dashes"),
      googleRule("DateFormatGoogle").withPresentableName("Date format (Google style guide)"),
      msRule("DateFormatMS").withPresentableName("Date format (Microsoft style guide)"),
      msRule("DateNumbers").withPresentableName("Ordinal number in dates"),
      msRule("DateOrder").withPresentableName("Always spell out the name of the month"),
      googleMsJbRule("Ellipses"),
      googleRule("EmDash").withPresentableName("Don't put a space before or after a dash"),
      msRule("Foreign"),
      googleMsRule("Gender"),
      msRule("GeneralURL").withPresentableName("Use 'address' rather than 'URL'"),
      msRule("HeadingAcronyms").withPresentableName("Avoid using acronyms in a title or heading"),
      msRule("HeadingColons").withPresentableName("Capitalize words after colons in headings"),
      googleRule("HeadingPunctuationGoogle").withPresentableName("Don't end headings with a perios"),
      msRule("HeadingPunctuationMS").withPresentableName("Don't use end punctuation in headings"),
      googleMsRule("Headings").withPresentableName("Use sentence-style capitalization in headings"),
      googleRule("Latin"),
      msRule("Negative"),
      googleRule("OptionalPlurals").withPresentableName("Don't use plurals in parentheses"),
      googleMsRule("Ordinal"),
      googleRule("Parens").withPresentableName("Use parentheses judiciously"),
      msRule("Percentages"),
      googleRule("Periods"),
      googleRule("RangesGoogle").withPresentableName("Avoid 'from' or 'between' to describe a range of numbers"),
      msRule("RangeTime").withPresentableName("Use 'to' instead of a dash in time ranges"),
      googleMsRule("Semicolon").withPresentableName("Use semicolons judiciously"),
      msRule("SentenceLength").withPresentableName("Try to keep sentences short (< 30 words)"),
      googleRule("Slang"),
      googleMsRule("Spacing"),
      googleRule("Spelling"),
      msRule("Suspended").withPresentableName("Avoid suspended hyphens"),
      msRule("TermsMS").withPresentableName("Terms prohibited by Microsoft style guide"),
      googleRule("UnitsGoogle").withPresentableName("Put a nonbreaking space between the number and the unit"),
      msRule("UnitsMS").withPresentableName("Don't spell out the number before units of measurement"),
      msRule("URLFormat").withPresentableName("Use 'URL' correctly"),
      msRule("Vocab").withPresentableName("Words to be verified in Microsoft style guide"),
      googleRule("Will").withPresentableName("Avoid 'will'"),
      msRule("Wordiness").withPresentableName("Use simpler phrases (per Microsoft style guide)"),
      googleRule("WordList").withPresentableName("Terms prohibited by Google style guide"),

      // JetBrains
      jbRule("Abort").withPresentableName("Use 'abort' with care"),
      jbRule("AndOr").withPresentableName("Avoid 'and/or'"),
      jbRule("AndSoOn").withPresentableName("Use 'and so on' with care"),
      jbRule("Available").withPresentableName("Use 'available' with care"),
      jbRule("AvoidJB").withPresentableName("Unnecessary terms to avoid in JetBrains style"),
      jbRule("Caret").withPresentableName("Use 'caret' with care"),
      jbRule("Choose").withPresentableName("Use 'choose' with care"),
      jbRule("Etc").withPresentableName("Avoid Latin 'etc'"),
      jbRule("SlashSpaces").withPresentableName("Spaces around forward slashes"),
      jbRule("TermsJB").withPresentableName("Standardize term spelling in JetBrains style"),
      jbRule("UseEnDashes").withPresentableName("Use en-dashes with spaces"),
      jbRule("YouMust").withPresentableName("Avoid 'you must'")
    );
  }

    /**
     * Unlike the other factories, this one checks no link and builds no link, so its description
     * has only the fixed sentence plus the tail.
     */
    private YamlRuleSet jbRule(String name) {
      String fileName = name + ".yml";
      List<YamlBasedRule> rules = new YamlRuleParser(fileName, tool).parseBundled("valeRules/" + fileName);
      String description = "This is a rule from JetBrains Documentation Style Guide implementation." +
                           POWERED_BY_VALE;
      return new YamlRuleSet(globalId(name), name, description, rules, " (by JetBrains style guide)");
    }

    private YamlRuleSet msRule(String name) {
      String fileName = name + ".yml";
      List<YamlBasedRule> rules = new YamlRuleParser(fileName, tool).parseBundled("valeRules/" + fileName);
      // The first parsed rule stands for the whole file. An empty parse result throws
      // IndexOutOfBoundsException here.
      String link = rules.get(0).meta.link;
      // A missing link is accepted. A present link lacking the expected substring always throws
      // AssertionError, whether or not assertions are enabled.
      if (link != null && !link.contains("microsoft")) {
        throw new AssertionError("Wrong URL for " + fileName);
      }
      String description = "This is a rule from Microsoft Writing Style Guide implementation (" +
                           msLink(fileName, fileName) + ")." +
                           POWERED_BY_VALE;
      return new YamlRuleSet(globalId(name), name, description, rules, " (by Microsoft style guide)");
    }

    private YamlRuleSet googleRule(String name) {
      String fileName = name + ".yml";
      List<YamlBasedRule> rules = new YamlRuleParser(fileName, tool).parseBundled("valeRules/" + fileName);
      // This whole expression, including get(0) and requireNonNull, runs only with assertions
      // enabled. Without them, an empty or link-less file passes silently, unlike msRule.
      assert Objects.requireNonNull(rules.get(0).meta.link).contains("google");
      String description = "This is a rule from Google Developer Documentation Style Guide implementation (" +
                           googleLink(fileName, fileName) + ")." +
                           POWERED_BY_VALE;
      return new YamlRuleSet(globalId(name), name, description, rules, " (by Google style guide)");
    }

    private YamlRuleSet googleMsRule(String name) {
      String fileName = name + ".yml";
      List<YamlBasedRule> rules = new YamlRuleParser(fileName, tool).parseBundled("valeRules/" + fileName);
      // the Google style names this rule in the plural
      String googleFileName = "Semicolon".equals(name) ? name + "s" : name;
      // Only the first link uses googleFileName. The second link keeps fileName unchanged.
      String description =
        "This is a rule from style guide implementations (" +
        googleLink(googleFileName + ".yml", "Google/" + googleFileName + ".yml") +
        " and " + msLink(fileName, "Microsoft/" + fileName) + ")." + POWERED_BY_VALE;
      return new YamlRuleSet(globalId(name), name, description, rules, " (by Google and Microsoft style guides)");
    }

    private YamlRuleSet googleMsJbRule(String name) {
      String fileName = name + ".yml";
      List<YamlBasedRule> rules = new YamlRuleParser(fileName, tool).parseBundled("valeRules/" + fileName);
      String description =
        "This is a rule from style guide implementations (" +
        googleLink(fileName, "Google/" + fileName) +
        ", " + msLink(fileName, "Microsoft/" + fileName) + ", and JetBrains)." + POWERED_BY_VALE;
      return new YamlRuleSet(globalId(name), name, description, rules, " (by Google, Microsoft, and JetBrains style guides)");
    }

  /**
   * The checks run only with assertions enabled. An empty name would then fail on charAt(0) rather
   * than on the assert message.
   */
  private static String globalId(String name) {
    assert !name.contains(" ");
    assert Character.isUpperCase(name.charAt(0));
    // For example, "Acronyms" yields globalIdPrefix("en") followed by
    // "Assorted_Style_Guides.Acronyms". The name is appended unescaped, so it must be unique
    // across the list to keep ids distinct.
    return YamlRuleSet.globalIdPrefix("en") + "Assorted_Style_Guides." + name;
  }

  /**
   * Returns an HTML anchor whose target ends in fileName and whose visible text is text. Neither
   * value is escaped, which relies on the plain file names passed in.
   */
  private static String msLink(String fileName, String text) {
    return "<a href=\"https://github.com/errata-ai/Microsoft/tree/master/Microsoft/" + fileName + "\">" + text + "</a>";
  }

  /**
   * Builds the same anchor shape as msLink but under a different repository path. The callers pick
   * which one to use by rule family.
   */
  private static String googleLink(String fileName, String text) {
    return "<a href=\"https://github.com/errata-ai/Google/tree/master/Google/" + fileName + "\">" + text + "</a>";
  }
}
