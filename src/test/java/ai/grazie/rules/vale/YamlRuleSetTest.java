/*
 * Parses a bundled Vale-style rule file and inline YAML into YamlBasedRule lists, wraps one list
 * in a YamlRuleSet and runs the rules on sample texts. found turns each RuleMatch into 'matched
 * text: message [suggestions]', so the expectations read as plain strings. The parser's second
 * argument decides which rules exist: with null the bundled file gives three, and with a
 * JLanguageTool the sequence rule can be read at index 3. Whole-file rules are cast to
 * WholeFileRule and given several texts at once, so a definition in one text changes what another
 * text reports.
 */
package ai.grazie.rules.vale;

import ai.grazie.rules.vale.YamlBasedRule.RuleMatch;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.*;

/** A Vale-style rule file read into a rule set and checked against texts. */
class YamlRuleSetTest {
  /**
   * Cuts each match's [start, end) out of text, so the offsets must refer to that same string; for
   * 'really' in the first sample, start is 3 and end is 9.
   */
  private static List<String> found(String text, List<RuleMatch> matches) {
    return matches.stream().map(m -> text.substring(m.start(), m.end()) + ": " + m.message() + " " + m.suggestions()).toList();
  }

  @Test
  void ruleSetFromFile() {
    List<YamlBasedRule> rules = new YamlRuleParser("TestRules.yml", null).parseBundled("valeRules/TestRules.yml");
    // Without a tool the sequence rule is skipped, and the unknown "script" kind gives no rule.
    assertEquals(3, rules.size());
    YamlRuleSet set = new YamlRuleSet(YamlRuleSet.globalIdPrefix("en") + "Assorted_Style_Guides.TestRules", "TestRules", "", rules, "")
      .withPresentableName("Test rules");
    // the prefix the IDE's bundled YAML rule ids start with
    assertEquals("Bundled.Yaml.En.Assorted_Style_Guides.TestRules", set.globalId());
    assertEquals("https://example.org/style/adverbs", set.rules().get(0).meta.link);

    String text = "We really utilize E-mail. Very good.";
    assertEquals(List.of("really: Consider removing 'really'. []"), found(text, rules.get(0).check(text)));
    assertEquals(List.of("utilize: Use 'use' instead of 'utilize'. [use]", "E-mail: Use 'email' instead of 'E-mail'. [email]"),
                 found(text, rules.get(1).check(text)));
  }

  @Test
  void wholeFileRule() {
    // Index 2 must hold the whole-file rule, or the cast throws ClassCastException.
    var rule = (YamlBasedRule.WholeFileRule) new YamlRuleParser("TestRules.yml", null).parseBundled("valeRules/TestRules.yml").get(2);
    String first = "The Natural Language Toolkit (NLTK) has an API.";
    String second = "Use NLTK and GEC here.";
    // Results are keyed by the texts themselves. The definition 'Natural Language Toolkit (NLTK)'
    // in the first text covers NLTK in the second, which leaves only GEC.
    Map<String, List<RuleMatch>> matches = rule.checkFile(List.of(first, second));
    assertEquals(List.of(), matches.get(first));
    assertEquals(List.of("GEC: Spell out 'GEC' when it is first used. []"), found(second, matches.get(second)));
    // checked alone, the second text has no definition of NLTK
    assertEquals(2, rule.check(second).size());
  }

  @Test
  void sequenceWithTagger() {
    List<YamlBasedRule> rules = new YamlRuleParser("TestRules.yml", new JLanguageTool(Languages.getLanguageForShortCode("en-US"))).parseBundled("valeRules/TestRules.yml");
    YamlBasedRule sequence = rules.get(3);
    String text = "It is a old house and a apple.";
    assertEquals(List.of("a old: Use 'an' before 'a old'? []", "a apple: Use 'an' before 'a apple'? []"), found(text, sequence.check(text)));
  }

  /** A user's rule file: a swap value "a|b" offers either word, and "either" alternatives match whole words only. */
  @Test
  void alternativesInUserRules() {
    String yaml = """
      extends: substitution
      message: "Use '%s' instead of '%s'."
      swap:
        (?:ok|okay): OK|okay
      ---
      extends: consistency
      message: "Spell '%s' as '%s'."
      either:
        grey|greys: gray|grays
      """;
    // Each document between '---' separators becomes one rule, in file order.
    List<YamlBasedRule> rules = new YamlRuleParser("Custom.yml", null).parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    String text = "It is ok, and okay.";
    // The message keeps 'OK|okay' as written, while the suggestion list splits it at '|'.
    assertEquals(List.of("ok: Use 'OK|okay' instead of 'ok'. [OK, okay]"), found(text, rules.get(0).check(text)));
    String first = "The greyhounds are gray.";
    String second = "A grey cat.";
    Map<String, List<RuleMatch>> matches = ((YamlBasedRule.WholeFileRule) rules.get(1)).checkFile(List.of(first, second));
    assertEquals(List.of(), matches.get(first));
    // 'greyhounds' does not count as 'grey', so 'gray' in the first text sets the spelling and
    // 'grey' in the second is flagged.
    assertEquals(List.of("grey: Spell 'grey' as 'gray'. [gray]"), found(second, matches.get(second)));
  }
}
