/*
 * Runs a group of YAML-defined rules as one Grazie rule, and keeps only the matches whose scopes
 * fit the text where they occur. For each wrapped rule, checkRules chooses a check: whole-file
 * rules get cached matches over all texts of one detected language, "sentence"-scoped rules check
 * each sentence, and other rules check the whole text. Each match is then mapped to the smallest
 * PSI element that covers it. The match is kept only if the wrapper's scope segments appear in
 * that element's scopes or in the content's scopes. Scopes come from YamlScopeProvider extensions
 * plus generic fallbacks, and scope sets, file-wide results and language groupings are cached
 * through CachedValuesManager.
 */
package com.intellij.ml.grazie.pro.yaml;

import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.rules.vale.YamlBasedRule;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.grazie.detection.LangDetector;
import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.text.Rule;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextProblem;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.ml.grazie.pro.HighlightingUtil;
import com.intellij.ml.grazie.pro.SentenceTokenizer;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.containers.ContainerUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@VisibleForTesting
public abstract class YamlRuleWrapper extends Rule {
  /**
   * These scopes always count as present under the content, so rules scoped to emphasis, strong or
   * link pass that part of the check without any PSI support.
   */
  private static final Set<String> POSSIBLY_NESTED_SCOPES =
          Set.of("emphasis", "strong", "link");

  /**
   * Only the first rule's metadata supplies the URL and the scopes, so all entries are treated as
   * sharing them.
   */
  final List<YamlBasedRule> rules;
  /**
   * Appended to the HTML-escaped match message in YamlProblem.getDescriptionTemplate.
   */
  final String messageSuffix;

  public static String BUNDLED_YAML_PREFIX = "Bundled.Yaml";

  // Matches the scopes that will appear in content
  // Examples:
  // 1. Scope link applies to this:
  //      [this content](www.page.com)
  // 2. Scope comment applies to this:
  //      //this content
  // 3. Scope variableName doesn't apply to anything
  //      int num = 2
  private static final LanguageExtension<YamlScopeProvider> SCOPE_EP =
    new LanguageExtension<>("com.intellij.ml.grazie.pro.yamlScopeProvider");

  protected YamlRuleWrapper(String globalId, String presentableName, String category, List<YamlBasedRule> rules, String messageSuffix) {
    super(globalId, presentableName, category);
    this.rules = rules;
    this.messageSuffix = messageSuffix;
  }

  public abstract boolean isBundled();

  @Nullable
  public URL getUrl() {
    try {
      YamlBasedRule.MetaData meta = rules.isEmpty() ? null : rules.get(0).meta;
      return meta != null && meta.link != null ? new URL(meta.link) : null;
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  public static String toGlobalId(String fileName) {
    return BUNDLED_YAML_PREFIX + ".En." + StringUtil.getPackageName(fileName).replaceAll(" ", "_").replaceAll("/", ".");
  }

  /**
   * The raw flag selects between rules that declare the "raw" scope and rules that do not;
   * problems keep wrapper order, then rule order, then match order.
   */
  public static List<YamlProblem> checkRules(TextContent content, @Nullable Lang lang, List<YamlRuleWrapper> rules, boolean raw) {
    List<YamlProblem> result = new ArrayList<>();

    String text = content.toString();
    for (YamlRuleWrapper wrapper : rules) {
      for (YamlBasedRule rule: wrapper.rules) {
        // Checked before each rule so that long rule lists stay cancellable.
        ProgressManager.checkCanceled();

        PsiFile file = content.getContainingFile();
        // Whole-file results are keyed by each text's string, so this content picks out its own
        // matches, or none; without a detected language the rule falls back to a plain check.
        List<YamlBasedRule.RuleMatch> matches = rule instanceof YamlBasedRule.WholeFileRule && lang != null ?
                checkFile(file, lang, (YamlBasedRule.WholeFileRule)rule).getOrDefault(content.toString(), List.of())
                : check(rule, text);
        for (YamlBasedRule.RuleMatch match : matches) {
          // Match offsets are relative to the content text; findMinCoveringPsi maps them into the
          // file.
          TextRange textRange = new TextRange(match.start(), match.end());
          PsiElement minCovering = findMinCoveringPsi(content, file, textRange);
          // A match with no covering element is dropped.
          if (minCovering != null && wrapper.matchesScope(psiScopes(minCovering), contentScopes(content), raw)) {
            result.add(new YamlProblem(wrapper, rule, content, match, textRange));
          }
        }
      }
    }
    return result;
  }

  /** A rule whose scope is "sentence" checks each sentence alone; its matches are shifted back into the text. */
  private static List<YamlBasedRule.RuleMatch> check(YamlBasedRule rule, String text) {
    if (!List.of(rule.meta.ruleScopes).contains("sentence")) return rule.check(text);
    List<YamlBasedRule.RuleMatch> result = new ArrayList<>();
    for (Tokenizer.Token sentence : SentenceTokenizer.tokenize(text)) {
      int start = sentence.getRange().getFirst();
      for (YamlBasedRule.RuleMatch match : rule.check(sentence.getToken())) {
        result.add(new YamlBasedRule.RuleMatch(match.start() + start, match.end() + start, match.message(), match.suggestions()));
      }
    }
    return result;
  }

  @Nullable
  private static PsiElement findMinCoveringPsi(TextContent content, PsiFile file, TextRange textRange) {
    TextRange fileRange = content.textRangeToFile(textRange);
    PsiElement leaf = file.findElementAt(fileRange.getStartOffset());
    return SyntaxTraverser.psiApi().parents(leaf).find(element -> element.getTextRange().getEndOffset() >= fileRange.getEndOffset());
  }

  /**
   * The cache lives on the view provider and depends on its first PSI file, and results are
   * computed lazily for each (rule, language) pair. Each pair feeds the rule every text of that
   * language in file order, giving a map from text string to matches.
   */
  private static Map<String, List<YamlBasedRule.RuleMatch>> checkFile(PsiFile file, Lang lang, YamlBasedRule.WholeFileRule rule) {
    FileViewProvider viewProvider = file.getViewProvider();
    Map<Pair<YamlBasedRule.WholeFileRule, Lang>, Map<String, List<YamlBasedRule.RuleMatch>>> map =
      CachedValuesManager.getManager(viewProvider.getManager().getProject())
        .getCachedValue(viewProvider, () -> {
          Map<Pair<YamlBasedRule.WholeFileRule, Lang>, Map<String, List<YamlBasedRule.RuleMatch>>> ruleToProblems =
            ConcurrentFactoryMap.createMap(key -> {
              List<TextContent> texts = getAllFileSentences(viewProvider).getOrDefault(key.second, List.of());
              return key.first.checkFile(ContainerUtil.map(texts, TextContent::toString));
            });
          return CachedValueProvider.Result.create(ruleToProblems, viewProvider.getAllFiles().get(0));
        });
    return map.get(Pair.create(rule, lang));
  }

  private static Map<Lang, List<TextContent>> getAllFileSentences(FileViewProvider viewProvider) {
    // Gathers the contents of the checked domains once per file, then builds each language's list
    // lazily, in order of each content's start offset in the file.
    return CachedValuesManager.getManager(viewProvider.getManager().getProject()).getCachedValue(viewProvider, () -> {
      Set<TextContent> contents = HighlightingUtil.findAllTextContents(viewProvider, HighlightingUtil.checkedDomains());
      Map<Lang, List<TextContent>> langToTexts = ConcurrentFactoryMap.createMap(key -> {
        List<TextContent> result = new ArrayList<>();
        for (TextContent content: ContainerUtil.sorted(contents, Comparator.comparing(tc -> tc.textOffsetToFile(0)))) {
          // Language detection runs on every content each time a new language key is requested.
          if (LangDetector.INSTANCE.getLang(content.toString()) == key) {
            result.add(content);
          }
        }
        return result;
      });
      return CachedValueProvider.Result.create(langToTexts, viewProvider.getAllFiles().get(0));
    });
  }

  /**
   * Raw scope matches an inline node in AST, i.e.
   * some.kt:
   * <pre>{@code
   * println(<strong>235</strong>)
   * }</pre>
   * for a rule
   * <pre>{@code
   * ---
   * name: test.BeginningNum
   * level: INFO
   * scope: [raw, code.literal.numeric]
   * ---
   * \d+ is quite unusual number for initializing a variable
   * }</pre>
   * should be created a problem <em>235</em> highlighting as plain text in kotlin. Then this function returns true.
   * <p></p>
   * Compare with {@link YamlRuleWrapper#matchesScope}
   */
  public boolean matchesRawScope(PsiElement psi) {
    // The element's own scopes stand in as the content scopes here, and the rule must declare
    // "raw".
    return !rules.isEmpty() && matchesScope(POSSIBLY_NESTED_SCOPES, psiScopes(psi), true);
  }

  /**
   * contentScopes version considers embedded languages
   * html:
   * <pre><code lang="kt">
   *   println(license_number)
   * </code></pre>
   *
   * for rule
   * <pre>
   *  ---
   *  ruleScopes: [verbatim, code.verbatim]
   *  ---
   * </pre>
   * should match "license_number" words.
   *
   * <p></p>
   * Compare with {@link YamlRuleWrapper#matchesRawScope}
   */
  public boolean matchesScope(TextContent content) {
    return !rules.isEmpty() && matchesScope(POSSIBLY_NESTED_SCOPES, contentScopes(content), false);
  }

  /**
   * A rule with "raw" matches only raw checks and vice versa, so an empty scope list matches only
   * non-raw checks. For [raw, code.literal.numeric], a raw check needs each of code, literal and
   * numeric in one of the two sets.
   */
  private boolean matchesScope(Set<String> scopesUnderContent, Set<String> contentScopes, boolean raw) {
    List<String> ruleScopes = ruleScopes();
    if (ruleScopes.contains("raw") != raw) return false;
    if (ruleScopes.isEmpty()) return true;
    return ruleScopes.stream().allMatch(s -> s.equals("raw") || scopesUnderContent.contains(s) || contentScopes.contains(s));
  }

  private List<String> ruleScopes() {
    // Callers reach this only with a non-empty rule list; "code.literal.numeric" becomes code,
    // literal and numeric.
    return StreamEx.of(rules.get(0).meta.ruleScopes).flatArray(s -> s.split("\\.")).toList();
  }

  private static Set<String> contentScopes(TextContent content) {
    // Cached per content and invalidated with its file.
    return CachedValuesManager.getManager(content.getContainingFile().getProject()).getCachedValue(content, () -> {
      PsiElement e = content.getCommonParent();
      PsiFile file = content.getContainingFile();
      Set<String> result = new HashSet<>(psiScopes(e));
      // Adds exactly one fallback scope, and only when the element gives none of code, text or
      // markup.
      if (!result.contains("code") && !result.contains("text") && !result.contains("markup")) { // scope code sets also for markup languages
        String extension = getFileExtension(file);
        // Any non-plain-text domain counts as code, even in adoc, rst or xml files.
        if (content.getDomain() != TextContent.TextDomain.PLAIN_TEXT) result.add("code");
        else if (extension != null && extension.matches("adoc|rst|xml")) result.add("markup");
        else result.add("text");
      }
      return new CachedValueProvider.Result<>(result, file);
    });
  }

  private static Set<String> psiScopes(PsiElement e) {
    // Cached per element until PSI changes. When the parent's language differs, as for injected
    // fragments, that language's providers are also asked about this element.
    return CachedValuesManager.getProjectPsiDependentCache(e, ignored -> {
        Set<String> result = new HashSet<>();
        Language language = e.getLanguage();
        for (YamlScopeProvider provider: SCOPE_EP.allForLanguageOrAny(language)) {
          result.addAll(provider.getApplicableScopes(e));
        }
        PsiElement parent = e.getParent();
        // An element with no parent gets only its own providers' scopes, without the extension,
        // "sentence" or "paragraph".
        if (parent == null) return result;
        Language parentLang = parent.getLanguage();
        if (parentLang != language) {
          for (YamlScopeProvider provider: SCOPE_EP.allForLanguageOrAny(parentLang)) {
            result.addAll(provider.getApplicableScopes(e));
          }
        }
        ContainerUtil.addIfNotNull(result, getFileExtension(e.getContainingFile()));
        // These are added for every element that has a parent, so rules scoped to sentence or
        // paragraph pass the scope test there.
        result.add("sentence");
        result.add("paragraph");
        return result;
    });
  }

  @Nullable
  private static String getFileExtension(@Nullable PsiFile file) {
    // A null file gives null, so no extension scope is added.
    return file == null ? null : file.getViewProvider().getVirtualFile().getExtension();
  }

  /**
   * A problem for one match; its range is in content coordinates and is used both for highlighting
   * and for replacements.
   */
  public static class YamlProblem extends TextProblem {
    public final YamlBasedRule rule;
    private final YamlBasedRule.RuleMatch match;
    private final TextRange range;

    public YamlProblem(YamlRuleWrapper wrapper, YamlBasedRule rule, TextContent text, YamlBasedRule.RuleMatch match, TextRange range) {
      super(wrapper, text, range);
      this.rule = rule;
      this.match = match;
      this.range = range;
    }

    @Override
    public @Nullable TextRange getPatternRange() {
      return range;
    }

    @Override
    public @NotNull String getShortMessage() {
      return match.message();
    }

    @Override
    public @NotNull @InspectionMessage String getDescriptionTemplate(boolean isOnTheFly) {
      // Angle brackets are escaped so that the message is not read as HTML in the description.
      return match.message().replaceAll("<", "&lt;").replaceAll(">", "&gt;") + ((YamlRuleWrapper)getRule()).messageSuffix;
    }

    @Override
    public @NotNull List<Suggestion> getSuggestions() {
      // Each suggestion replaces the whole matched range.
      return ContainerUtil.map(match.suggestions(), suggestion -> Suggestion.replace(range, suggestion));
    }

    @Override
    public boolean shouldSuppressInCodeLikeFragments() {
      // YAML problems stay reported even in code-like fragments.
      return false;
    }
  }
}
