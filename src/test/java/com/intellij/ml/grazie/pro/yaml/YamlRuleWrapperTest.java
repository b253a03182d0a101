/*
 * Tests YamlRuleWrapper on rules parsed from inline YAML and checked over every text content of a
 * plain-text file. wrapper builds an anonymous wrapper that reports itself as bundled and adds '
 * (by test)' to its descriptions. check runs checkRules on each content found by HighlightingUtil
 * and formats each problem as file range, description and suggestions. The tests cover match
 * offsets, whole-file and sentence scopes, and scopes supplied by a YamlScopeProvider registered
 * on a language extension point.
 */
package com.intellij.ml.grazie.pro.yaml;

import ai.grazie.rules.vale.YamlRuleParser;

import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.text.TextContent;
import com.intellij.lang.LanguageExtension;
import com.intellij.ml.grazie.pro.HighlightingUtil;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class YamlRuleWrapperTest {
  /**
   * The extension point through which scope providers are found per language; the second test
   * registers one for plain text.
   */
  private static final LanguageExtension<YamlScopeProvider> SCOPE_EP = new LanguageExtension<>("com.intellij.ml.grazie.pro.yamlScopeProvider");

  private static YamlRuleWrapper wrapper(String yaml) {
    var rules = new YamlRuleParser("Test.yml", null).parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    // ' (by test)' ends every description, as the expected strings show.
    return new YamlRuleWrapper(YamlRuleWrapper.toGlobalId("Test.yml"), "Test", "Style", rules, " (by test)") {
      @Override
      public boolean isBundled() {
        return true;
      }

      @Override
      public @NotNull String getDescription() {
        return "";
      }
    };
  }

  private static List<String> check(String fileText, YamlRuleWrapper rule) {
    PsiFile file = PsiFileFactory.getInstance(new Project("test")).createFileFromText("notes.txt", fileText);
    return HighlightingUtil.findAllTextContents(file.getViewProvider(), HighlightingUtil.checkedDomains()).stream()
      .flatMap(c -> YamlRuleWrapper.checkRules(c, Lang.AMERICAN_ENGLISH, List.of(rule), false).stream())
      .map(p -> p.getText().textRangeToFile(p.getHighlightRanges().get(0)) + " " + p.getDescriptionTemplate(false) + " " +
                p.getSuggestions().stream().map(s -> s.getPresentableText()).toList())
      .toList();
  }

  @Test
  void rulesFindProblemsInEachTextAndAcrossTheFile() {
    YamlRuleWrapper substitution = wrapper("extends: substitution\nmessage: \"Use '%s' instead of '%s'.\"\nswap:\n  utilize: use\n");
    // 'utilize' starts at 13: 'We can't' is 8 chars, the two newlines bring the offset to 10 and
    // the three spaces to 13; the word ends at 20.
    assertEquals(List.of("(13,20) Use 'use' instead of 'utilize'. (by test) [use]"), check("We can't\n\n   utilize it.", substitution));

    // A whole-file rule sees every English text of the file: the definition in the second paragraph counts.
    YamlRuleWrapper conditional = wrapper("""
      extends: conditional
      message: "Spell out '%s' when it is first used."
      first: '\\b([A-Z]{3,5})\\b'
      second: '(?:\\b[A-Z][a-z]+ )+\\(([A-Z]{3,5})\\)'
      """);
    // 'GHI' is defined in the last paragraph and 'XYZ' nowhere, so only 'XYZ' at 4 to 7 is
    // reported.
    assertEquals(List.of("(4,7) Spell out 'XYZ' when it is first used. (by test) []"), check("Use XYZ.\n\nThe GHI tool.\n\nGood Hub Item (GHI).", conditional));

    // A sentence-scoped rule counts in each sentence alone: only the second has more than three words.
    YamlRuleWrapper perSentence = wrapper("extends: occurrence\nmessage: Too long.\nscope: sentence\nmax: 3\ntoken: \\b\\w+\\b\n");
    // (9,29) is the whole second sentence, 'Three four five six.', which starts after the 9 chars
    // of 'One two. '.
    assertEquals(List.of("(9,29) Too long. (by test) []"), check("One two. Three four five six.", perSentence));
  }

  @Test
  void scopesComeFromProvidersAndTheText() {
    YamlRuleWrapper inHeadings = wrapper("extends: existence\nmessage: \"Avoid '%s' in headings.\"\nscope: heading\nignorecase: true\ntokens:\n  - very\n");
    // Puts only the element starting at offset 0, which is the first paragraph, into the heading
    // scope.
    YamlScopeProvider headings = element -> element.getTextRange().getStartOffset() == 0 ? List.of("heading") : List.of();
    SCOPE_EP.addExplicitExtension(PlainTextLanguage.INSTANCE, headings);
    // The finally block removes the provider even when the assertion fails, so it cannot affect
    // other tests.
    try {
      // ignorecase lets 'Very' match; 'very' in the second paragraph is outside the heading scope.
      assertEquals(List.of("(0,4) Avoid 'Very' in headings. (by test) []"), check("Very good\n\nA very good text.", inHeadings));
    }
    finally {
      SCOPE_EP.removeExplicitExtension(PlainTextLanguage.INSTANCE, headings);
    }

    // Plain text is in the "text" scope, not in "code".
    assertEquals(1, check("A very good text.", wrapper("extends: existence\nmessage: m\nscope: text\ntokens:\n  - very\n")).size());
    // The same token under scope code finds nothing in the same text.
    assertEquals(0, check("A very good text.", wrapper("extends: existence\nmessage: m\nscope: code\ntokens:\n  - very\n")).size());
  }
}
