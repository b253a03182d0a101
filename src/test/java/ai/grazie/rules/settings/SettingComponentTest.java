/*
 * Builds the settings panel model for a two-rule English toolkit, loads states into it and reads
 * them back through its check boxes and combo box. TestToolkit puts one rule that is disabled by
 * default and one rule carrying the contraction parameter into separate groups. loadState takes a
 * state and a text style; getState reports only deviations from that style's defaults, as the last
 * block shows when the formal style already enables a rule.
 */
package ai.grazie.rules.settings;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Parameter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.*;

/** The settings panel's model, built headless for a small toolkit. */
class SettingComponentTest {
  /**
   * Three choices; states store the value key such as "never", while the combo shows its label
   * such as "Never".
   */
  private static final Parameter CONTRACTIONS = new Parameter(Language.ENGLISH, "contractionUse", "Prefer contractions",
    List.of(new Setting.Value("unambiguous", "When unambiguous"), new Setting.Value("always", "Always"), new Setting.Value("never", "Never")));

  private static class TestToolkit extends LanguageToolkit {
    TestToolkit() {
      super(Language.ENGLISH);
    }

    @Override
    protected List<Rule> createRules() {
      return List.of(
        new Rule.PatternRule("Style.INFORMAL_SHORT_FORMS", "Avoid shortened word forms", "Full word forms keep a formal tone. Also in chats.", "https://example.org/short",
                             N.form("info")).disableByDefault(),
        new Rule.PatternRule("Grammar.CONTRACTIONS", "Contractions", "Contracted forms.", null, N.form("isn't")));
    }

    @Override
    public PosHighlighting posHighlight(Node basePhrase) {
      return null;
    }

    @Override
    public Selectioner selectioner() {
      return new Selectioner();
    }

    @Override
    public String getRuleDescriptionLinkText() {
      return "Learn more";
    }

    @Override
    public List<SettingGroup> getSettings(RuleClient client) {
      // Keyed by rule id so that ruleSetting can look the rules up; both settings refer to
      // published rules.
      Map<String, Rule> map = Map.of(publishedRules().get(0).id, publishedRules().get(0), publishedRules().get(1).id, publishedRules().get(1));
      return List.of(new SettingGroup("Formal style", ruleSetting(map, "Style.INFORMAL_SHORT_FORMS")),
                     new SettingGroup("Grammar", ruleSetting(map, "Grammar.CONTRACTIONS", CONTRACTIONS)));
    }
  }

  @Test
  void stateLoadedAndReadBack() {
    TestToolkit toolkit = new TestToolkit();
    // The only parameter is the one attached to the contractions rule setting.
    assertEquals(List.of(CONTRACTIONS), toolkit.allParameters(RuleClient.IDE));
    SettingComponent component = new SettingComponent(toolkit, RuleClient.IDE, SettingComponent.INTERNAL_UI);
    List<SettingGroup> groups = toolkit.getSettings(RuleClient.IDE);
    RuleSetting shortForms = (RuleSetting) groups.get(0).settings().get(0);
    RuleSetting contractions = (RuleSetting) groups.get(1).settings().get(0);

    component.loadState(SettingComponent.SettingState.UNCHANGED, TextStyle.Unspecified);
    assertEquals(SettingComponent.SettingState.UNCHANGED, component.getState());
    JCheckBox shortFormsBox = (JCheckBox) component.findOwnSettingComponent(shortForms);
    // The rule is disabled by default and UNCHANGED records no deviation, so its box starts
    // unchecked.
    assertFalse(shortFormsBox.isSelected());

    // Parameter values by id, then enabled and then disabled rule ids, as
    // getState().enabledRules() and disabledRules() read them back later.
    var state = new SettingComponent.SettingState(Map.of("contractionUse", "never"), Set.of("Style.INFORMAL_SHORT_FORMS"), Set.of());
    component.loadState(state, TextStyle.Unspecified);
    assertTrue(shortFormsBox.isSelected());
    assertEquals(state, component.getState());
    // the parameter's choice sits next to its rule's switch, and follows it
    JComboBox<?> combo = (JComboBox<?>) component.findOwnSettingComponent(CONTRACTIONS);
    assertEquals("Never", combo.getSelectedItem().toString());
    // The combo's parent component is the contractions rule's own check box.
    assertSame(component.findOwnSettingComponent(contractions), component.findParentSettingComponent(CONTRACTIONS));
    ((JCheckBox) component.findOwnSettingComponent(contractions)).setSelected(false);
    // Unchecking the rule disables its parameter combo.
    assertFalse(combo.isEnabled());
    assertEquals(Set.of("Grammar.CONTRACTIONS"), component.getState().disabledRules());

    // the formal style enables the rule itself, so a state loaded under it records no deviation
    TextStyle formal = TextStyle.styles(RuleClient.IDE).get(3);
    component.loadState(new SettingComponent.SettingState(Map.of(), Set.of(), Set.of()), formal);
    assertTrue(shortFormsBox.isSelected());
    assertEquals(Set.of(), component.getState().enabledRules());
    assertEquals("never", formal.paramValues().get("contractionUse"));
    // The combo shows the formal style's value, though the loaded state sets no parameter.
    assertEquals("Never", combo.getSelectedItem().toString());
  }
}
