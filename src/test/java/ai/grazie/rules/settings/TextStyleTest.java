/*
 * Checks which style profiles each client sees, and in which order, and how a profile decides by a
 * rule's global id whether the rule is on, with a supplier passed as the second argument. Also
 * checks that a rule disabled by default is still enabled by some style.
 */
package ai.grazie.rules.settings;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The bundled style profiles and what they enable. */
class TextStyleTest {
  @Test
  void stylesPerClient() {
    assertEquals(List.of("Informal", "Unspecified", "Public", "Formal", "Academic"),
                 TextStyle.styles(RuleClient.Web).stream().map(TextStyle::id).toList());
    List<TextStyle> desktop = TextStyle.styles(RuleClient.IDE);
    assertEquals(List.of("Informal", "Unspecified", "Public", "Formal", "Academic", "GoogleDeveloperDocumentation", "Microsoft", "JetBrainsDocumentation"),
                 desktop.stream().map(TextStyle::id).toList());
    // Index 1 is the Unspecified constant itself, not just an equal object.
    assertSame(TextStyle.Unspecified, desktop.get(1));

    TextStyle formal = desktop.get(3);
    assertEquals("never", formal.paramValues().get("contractionUse"));
    String exclamation = "Grazie.RuleEngine.En.Style.EXCLAMATION_MARK";
    // The formal style turns the rule on although the supplier answers false, while Unspecified
    // gives false for it.
    assertTrue(formal.isRuleEnabled(exclamation, () -> false));
    assertFalse(TextStyle.Unspecified.isRuleEnabled(exclamation, () -> false));
    // The informal style keeps this rule off even when the supplier answers true.
    assertFalse(desktop.get(0).isRuleEnabled("Grazie.RuleEngine.En.Style.EXPRESSIVE_PUNCTUATION", () -> true));
    // the YAML rule sets are on only in the guides' styles
    assertTrue(desktop.get(6).isRuleEnabled("Bundled.Yaml.En.Assorted_Style_Guides.Adverbs", () -> false));
    // Of the guide styles, the one at index 6 enables this YAML rule and the one at index 5 does
    // not.
    assertFalse(desktop.get(5).isRuleEnabled("Bundled.Yaml.En.Assorted_Style_Guides.Adverbs", () -> false));
  }

  @Test
  void ruleDefaultsPerStyle() {
    Rule rule = new Rule.PatternRule("Style.EXCLAMATION_MARK", "Avoid exclamations", "", null, NodePattern.N.form("!")).disableByDefault();
    rule.setLanguage(Language.ENGLISH);
    // The global id puts the engine name and the language set by setLanguage in front of the rule
    // id.
    assertEquals("Grazie.RuleEngine.En.Style.EXCLAMATION_MARK", rule.globalId());
    assertFalse(rule.isRuleEnabledByDefault(TextStyle.Unspecified, RuleClient.IDE));
    // A style taken from the IDE list still enables the rule when it is asked for the Web client.
    assertTrue(rule.isRuleEnabledByDefault(TextStyle.styles(RuleClient.IDE).get(3), RuleClient.Web));
    // True because at least one style enables the rule, though it is disabled by default.
    assertTrue(rule.isRuleEnabledByDefaultAnywhere());
  }
}
