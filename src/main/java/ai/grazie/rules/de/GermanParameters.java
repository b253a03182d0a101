/*
 * Defines the German settings parameters for the language variant and the gender-inclusive writing
 * style, each as a Parameter subclass with a fixed list of values. Each subclass changes one piece
 * of inherited behaviour based on what the RuleClient reports. The variant can fall back to a
 * neutral value, and the style can hide its consistency option. deAtGerman is derived from the
 * variant parameter as a node pattern.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class GermanParameters {
  public static final Parameter VARIANT = new Variant();
  /**
   * Built from VARIANT with the value expression DE|AT; it must stay below VARIANT because static
   * fields initialize in textual order, and VARIANT would still be null if this came first.
   */
  public static final NodePattern deAtGerman = VARIANT.withValue("DE|AT");
  public static final Parameter GENDERN_STYLE = new GendernStyle();

  private static class Variant extends Parameter {
    /**
     * Held as a field so defaultValue can return this exact instance.
     */
    private static final Setting.Value neutral = new Setting.Value("", "Neutral");

    Variant() {
      super(Language.GERMAN, "variant", "Die Variante von Deutsch", List.of(
        new Setting.Value("DE", "Deutschland"),
        new Setting.Value("AT", "Österreich"),
        new Setting.Value("CH", "Die Schweiz (Schweizerhochdeutsch)"),
        neutral));
    }

    @Override
    public @NotNull Setting.Value defaultValue(TextStyle style, RuleClient client) {
      // The inherited default applies only when the client has a variant setting or an implicit
      // variant; otherwise the neutral value is used.
      if (client.hasVariantSetting() || client.hasImplicitVariant()) return super.defaultValue(style, client);
      return neutral;
    }
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static class GendernStyle extends Parameter {
    /**
     * Kept as a field so possibleValues can exclude it by reference comparison.
     */
    private static final Setting.Value consistently = new Setting.Value("consistently", "Konsequent");

    private GendernStyle() {
      super(Language.GERMAN, "gendernStyle", "Einheitliche Verwendung der geschlechtsspezifischen Form", List.of(
        consistently,
        new Setting.Value("star", "Gendersternchen (Schüler*innen)"),
        new Setting.Value("gap", "Gender-Gap (Schüler_innen)"),
        new Setting.Value("colon", "Doppelpunkt (Schüler:innen)"),
        new Setting.Value("innerI", "Binnen-I (SchülerInnen)"),
        new Setting.Value("slash", "Schrägstrich (Schüler/innen)")
      ));
    }

    @Override
    public List<Setting.Value> possibleValues(RuleClient client) {
      // Without consistency-check support, only the consistently value is removed and the other
      // five keep their order.
      return super.possibleValues(client).stream().filter(v -> client.supportsConsistencyChecks() || v != consistently).toList();
    }
  }
}
