package examples;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.RuleSetting;
import ai.grazie.rules.settings.SettingComponent;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.toolkit.LanguageToolkit;

import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the rule settings panel of a language's toolkit (the first argument, "en" by default) in a
 * window, as a host does: loads a state under the formal style, then prints the state read back
 * and the groups shown.
 */
public class SettingsPanelExample {
  public static void main(String[] args) throws Exception {
    Language language = Language.Companion.parse(args.length > 0 ? args[0] : "en");
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(language);
    TextStyle formal = TextStyle.styles(RuleClient.IDE).stream().filter(s -> s.id().equals("Formal")).findFirst().orElseThrow();
    SwingUtilities.invokeAndWait(() -> {
      SettingComponent panel = new SettingComponent(toolkit, RuleClient.IDE, SettingComponent.INTERNAL_UI);
      JFrame frame = new JFrame("Rule settings: " + language);
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add(panel);
      frame.setSize(900, 700);
      frame.setVisible(true);

      // a rule the panel shows that the formal style switches on
      String someRule = toolkit.getSettings(RuleClient.IDE).stream().flatMap(g -> g.settings().stream())
        .filter(s -> s instanceof RuleSetting rs && rs.rule.isRuleEnabledByDefault(formal, RuleClient.IDE))
        .map(s -> ((RuleSetting) s).rule.id).findFirst().orElseThrow();
      panel.loadState(new SettingComponent.SettingState(Map.of(), Set.of(), Set.of(someRule)), formal);
      toolkit.getSettings(RuleClient.IDE).forEach(g -> System.out.println(g.displayName() + ": " + g.settings().size() + " settings"));
      System.out.println("State read back: " + panel.getState());
      if (args.length < 2 || !args[1].equals("--stay")) frame.dispose();
    });
  }
}
