/*
 * Declares the user-selectable English settings as Parameter instances, each with an id, a prompt
 * and a list of Setting.Value options. Rule code reads them through the public constants or
 * through derived patterns such as suggestFullForms. Two subclasses hide their "consistently"
 * option from clients that do not support consistency checks. Variant falls back to "Neutral" when
 * the client has neither an explicit nor an implicit variant.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EnglishParameters {
  static class DashStyle extends Parameter {
    static final Setting.Value
      emNoSpace = new Setting.Value("emDashNoSpace", "Em dash\u2014without spaces"),
      emSpaced = new Setting.Value("emDashSpaced", "Em dash \u2014 with spaces"),
      en = new Setting.Value("enDash", "En dash \u2013 with spaces");

    private DashStyle() {
      super(Language.ENGLISH, "dashStyle",
            "Replace hyphens that break sentences with", List.of(emNoSpace, emSpaced, en));
    }
  }
  public static final Parameter DASH_STYLE = new DashStyle();

  static class ContractionUse extends Parameter {
    static final Setting.Value
      unambiguous = new Setting.Value("unambiguous", "When unambiguous"),
      always = new Setting.Value("always", "Always"),
      never = new Setting.Value("never", "Never"),
      consistently = new Setting.Value("consistently", "Consistently");

    private ContractionUse() {
      super(Language.ENGLISH, "contractionUse",
            "Prefer contractions", List.of(unambiguous, always, never, consistently));
    }

    /**
     * The "consistently" value is compared by identity with this class's own constant. It is
     * dropped unless the client supports consistency checks.
     */
    @Override
    public List<Setting.Value> possibleValues(RuleClient client) {
      return super.possibleValues(client).stream().filter(
        v -> client.supportsConsistencyChecks() || v != consistently).toList();
    }
  }
  public static final Parameter CONTRACTION_USE = new ContractionUse();
  /**
   * "consistently" appears in both value lists, so in that mode both full and contracted forms can
   * be suggested.
   */
  static final NodePattern
    suggestFullForms = CONTRACTION_USE.withValue("|consistently|never"),
    suggestContractedForms = CONTRACTION_USE.withValue("|consistently|always|unambiguous");

  public static class Variant extends Parameter {
    private static final Setting.Value neutral = new Setting.Value("", "Neutral");
    public static final String BRITISH_OXFORD_ID = "GB-oxendict";

    Variant() {
      super(Language.ENGLISH, "variant", "The variant of English", List.of(
        new Setting.Value("US", "United States"), new Setting.Value("GB", "United Kingdom"),
        new Setting.Value(BRITISH_OXFORD_ID, "Oxford spelling (UK)"),
        new Setting.Value("CA", "Canada"), new Setting.Value("AU", "Australia"),
        new Setting.Value("NZ", "New Zealand"), neutral));
    }
    /**
     * With no variant setting and no implicit variant, the default is the empty-id "Neutral"
     * value. Otherwise the inherited default applies.
     */
    @Override
    public @NotNull Setting.Value defaultValue(TextStyle style, RuleClient client) {
      return !client.hasVariantSetting() && !client.hasImplicitVariant()
             ? neutral : super.defaultValue(style, client);
    }

    /**
     * Both British ids map to "British". Any other id, such as "NZ" or the empty neutral id, falls
     * back to its display name, giving "New Zealand" or "Neutral".
     */
    static String countryAdj(Setting.Value value) {
      return switch (value.id()) {
        case "US" -> "American";
        case "GB", "GB-oxendict" -> "British";
        case "CA" -> "Canadian";
        case "AU" -> "Australian";
        default -> value.displayName();
      };
    }
  }
  public static final Parameter VARIANT = new Variant();

  static class SpellOutNumerals extends Parameter {
    /**
     * The shared descriptions have an example appended to form each display name, and are also
     * available to other code in the package.
     */
    static final String
      singleLargeDesc = "0\u20139 including large numerals",
      singleDoubleLargeDesc = "0\u201399 including large numerals",
      singleDesc = "0\u20139 excluding large numerals";

    private SpellOutNumerals() {
      super(Language.ENGLISH, "spellOutNumerals",
            "Spell out numbers", List.of(
        new Setting.Value("single+large", singleLargeDesc + " (five thousand)"),
        new Setting.Value("single+double+large", singleDoubleLargeDesc + " (fifty thousand)"),
        new Setting.Value("single", singleDesc + " (5 thousand)")
      ));
    }
  }
  public static final Parameter SPELL_OUT_NUMERALS = new SpellOutNumerals();

  /**
   * Both display names use non-breaking spaces, so each example stays on one line in settings
   * views.
   */
  public static final Parameter SPACES_IN_NAME_INITIALS = new Parameter(
    Language.ENGLISH, "spacesInNameInitials", "Format names that contain initials using",
    List.of(
      new Setting.Value("useSpaces", "Non-breaking spaces (J.\u00a0R.\u00a0R.\u00a0Tolkien)"),
      new Setting.Value("noSpaces", "No spaces (J.R.R.\u00a0Tolkien)")
  ));
  public static final Parameter NUMBER_FORMATTING = new Parameter(
    Language.ENGLISH, "numberFormatting", "Format large numbers using",
    List.of(
      new Setting.Value("comma", "Comma (10,000)"),
      new Setting.Value("narrowNbsp", "Narrow non-breaking space (10\u202f000)")
    )
  );

  /**
   * Uses the same client-dependent filtering as ContractionUse. The "never" option is created
   * inline because nothing else refers to it.
   */
  static class UseSerialComma extends Parameter {
    static final Setting.Value
      always = new Setting.Value("always", "Always"),
      consistently = new Setting.Value("consistently", "Consistently");

    private UseSerialComma() {
      super(Language.ENGLISH, "useSerialComma", "Use serial (Oxford) commas",
            List.of(always, consistently, new Setting.Value("never", "Never")));
    }

    @Override
    public List<Setting.Value> possibleValues(RuleClient client) {
      return super.possibleValues(client).stream().filter(
        v -> client.supportsConsistencyChecks() || v != consistently).toList();
    }
  }
  public static final Parameter SERIAL_COMMA = new UseSerialComma();
}
