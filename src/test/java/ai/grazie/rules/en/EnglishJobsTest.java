package ai.grazie.rules.en;

import ai.grazie.rules.vale.YamlBasedRule;
import ai.grazie.rules.vale.YamlRuleSet;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.*;

/** The English jobs that run without parsed trees: style-guide YAML rules and the speller. */
class EnglishJobsTest {
  @Test
  void styleGuideYamlRules() {
    List<YamlRuleSet> sets = new YamlRules(new JLanguageTool(Languages.getLanguageForShortCode("en-US"))).rules;
    assertEquals(57, sets.size());
    YamlRuleSet wordiness = sets.stream().filter(s -> s.displayName().equals("Use simpler phrases (per Microsoft style guide)")).findFirst().orElseThrow();
    assertEquals("Bundled.Yaml.En.Assorted_Style_Guides.Wordiness", wordiness.globalId());
    String text = "We did it in order to win.";
    List<YamlBasedRule.RuleMatch> matches = wordiness.rules().get(0).check(text);
    assertEquals(List.of("in order to"), matches.stream().map(m -> text.substring(m.start(), m.end())).toList());
    assertEquals(List.of("to"), matches.get(0).suggestions());
  }

  @Test
  void speller() {
    assertTrue(EnglishHunspell.isEnglishWord("house", true));
    assertFalse(EnglishHunspell.isEnglishWord("hoose", true));
    assertTrue(EnglishHunspell.getSpellerSuggestions("hoose").contains("house"));
  }
}
