/*
 * Base of rule-engine rules. It holds identity, display data, examples, an optional documentation
 * URL, default enablement, style flavor, language and associated LanguageTool rules, and leaves
 * match over a list of sentence trees abstract. SingleSentenceRule matches each sentence on its
 * own and concatenates the results; PatternRule does so with a pattern built on first use.
 * Configuration methods return this for chaining, and PatternRule overrides them to keep its own
 * type. The language is set once and must be set before globalId or the default-enablement checks,
 * which build the global id from it.
 */
package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Suppliers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

public abstract class Rule {
  public static final String GRAZIE_RULE_ENGINE_ID_PREFIX = "Grazie.RuleEngine.";

  public final String id;
  public final String displayName;
  @Deprecated
  public final String description;
  @Deprecated
  public final List<Example> examples;
  @Nullable
  public final URL url;
  @Nullable
  private StyleFlavor styleFlavor = null;
  private boolean isEnabled = true;
  private Language language;
  private final List<LTRuleInfo> associatedLTRules = new ArrayList<>();

  public Rule(
    String id,
    String displayName,
    String description,
    @Nullable String url,
    Example... examples
  ) {
    this.id = id;
    this.displayName = displayName;
    this.description = description;
    // A malformed URL fails construction with an unchecked exception; a null URL stays null.
    this.url = toURL(url);
    this.examples = List.of(examples);
  }

  private static URL toURL(String url) {
    try {
      return url == null ? null : new URL(url);
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  public Language language() {
    return language;
  }

  @ApiStatus.Internal
  public void setLanguage(@NotNull Language language) {
    // Set-once: a second call fails even with the same language.
    if (this.language != null) {
      throw new AssertionError("Language is already set to " + this.language);
    }
    this.language = language;
  }

  @NotNull
  public static String globalIdPrefix(Language language) {
    // If the ISO code prints as en, the prefix is Grazie.RuleEngine.En. with the first character
    // uppercased.
    return GRAZIE_RULE_ENGINE_ID_PREFIX + StringTools.uppercaseFirstChar(language.getIso().toString()) + ".";
  }

  public String globalId() {
    return globalIdPrefix(language) + id;
  }

  @Override
  public String toString() {
    return id;
  }

  @NotNull
  public abstract MatchingResult match(List<Tree> sentences);

  public boolean isRuleEnabledByDefault(TextStyle style, RuleClient client) {
    // The text style decides; isEnabledByDefault is only the fallback supplier it may consult.
    return style.isRuleEnabled(globalId(), () -> isEnabledByDefault(client));
  }

  @ApiStatus.Internal
  public final boolean isRuleEnabledByDefaultAnywhere() {
    // True if any style listed for InternalUI, combined with any client, enables the rule by
    // default.
    return TextStyle.styles(RuleClient.InternalUI).stream().anyMatch(s ->Arrays.stream(RuleClient.values()).anyMatch(rc -> isRuleEnabledByDefault(s, rc)));
  }

  public boolean isEnabledByDefault(RuleClient client) {
    return isEnabled;
  }

  public boolean needsCloud() {
    return false;
  }

  public boolean shouldSuppressInCodeLikeFragments() {
    return true;
  }

  public Rule disableByDefault() {
    isEnabled = false;
    return this;
  }

  @ApiStatus.Internal
  public Rule styleFlavor(StyleFlavor flavor) {
    styleFlavor = flavor;
    return this;
  }

  public Severity getSeverity() {
    // Ids starting with Style. or Typography. are style suggestions; all others are grammar
    // errors.
    return isStyleLike() ? Severity.STYLE_SUGGESTION : Severity.GRAMMAR_ERROR;
  }

  public String getDescription(RuleClient client) {
    return description;
  }

  public List<Example> getExamples(RuleClient client) {
    return examples;
  }

  @Nullable
  public StyleFlavor getStyleFlavor() {
    return styleFlavor;
  }

  public boolean supportsFlatTrees() {
    return false;
  }

  public boolean isStyleLike() {
    return id.startsWith("Style.") || id.startsWith("Typography.");
  }

  /** The LanguageTool rules this rule covers, for comparing the two on the same texts. */
  public List<LTRuleInfo> getAssociatedLTRules() {
    return associatedLTRules;
  }

  @ApiStatus.Internal
  public Rule coveringLTRules(String... ltRuleIds) {
    // Plain ids become LTRuleInfo entries with empty maps.
    return coveringLTRules(StreamEx.of(ltRuleIds).map(id -> new LTRuleInfo(id, Map.of())).toArray(LTRuleInfo[]::new));
  }

  @ApiStatus.Internal
  public Rule coveringLTRules(LTRuleInfo... ltRules) {
    // Appends, so repeated calls accumulate and duplicates are kept.
    associatedLTRules.addAll(List.of(ltRules));
    return this;
  }

  public static abstract class SingleSentenceRule extends Rule {
    public SingleSentenceRule(
      String id,
      String displayName,
      String description,
      @Nullable String url,
      Example... examples
    ) {
      super(id, displayName, description, url, examples);
    }

    @Override
    @NotNull
    public MatchingResult match(List<Tree> sentences) {
      // Sentences are matched separately and merged in order, so overlap resolution across
      // sentences favours earlier sentences.
      return MatchingResult.concat(StreamEx.of(sentences).map(this::match));
    }

    @NotNull
    public abstract MatchingResult match(Tree tree);
  }

  public static class PatternRule extends SingleSentenceRule {
    private final Supplier<NodePattern> pattern;
    /**
     * Starts true, so pattern() applies nonCrazy() until ignoreCrazyParses is called.
     */
    private boolean honorCrazyParses = true;
    private boolean supportsFlatTrees = false;

    public PatternRule(
      String id,
      String displayName,
      String description,
      @Nullable String url,
      NodePattern pattern,
      Example... examples
    ) {
      this(id, displayName, description, url, () -> pattern, examples);
    }

    /**
     * @param pattern builds the pattern on first use
     */
    public PatternRule(
      String id,
      String displayName,
      String description,
      @Nullable String url,
      Supplier<NodePattern> pattern,
      Example... examples
    ) {
      super(id, displayName, description, url, examples);
      // memoize builds the pattern once, on the first pattern() call, tagged with the rule id as
      // cost center; later calls reuse it.
      this.pattern = Suppliers.memoize(() -> pattern.get().costCenter(id));
    }

    @ApiStatus.Internal
    public PatternRule honorCrazyParses() {
      honorCrazyParses = true;
      return this;
    }

    @ApiStatus.Internal
    public PatternRule ignoreCrazyParses() {
      honorCrazyParses = false;
      return this;
    }

    @NotNull
    public NodePattern pattern() {
      return honorCrazyParses ? pattern.get().nonCrazy() : pattern.get();
    }

    @ApiStatus.Internal
    public PatternRule enableInFlatTrees() {
      supportsFlatTrees = true;
      return this;
    }

    @Override
    public final boolean supportsFlatTrees() {
      return supportsFlatTrees;
    }

    @Override
    public PatternRule styleFlavor(StyleFlavor flavor) {
      super.styleFlavor(flavor);
      return this;
    }

    @Override
    public PatternRule disableByDefault() {
      super.disableByDefault();
      return this;
    }

    @Override
    public PatternRule coveringLTRules(String... ltRuleIds) {
      super.coveringLTRules(ltRuleIds);
      return this;
    }

    @Override
    public PatternRule coveringLTRules(LTRuleInfo... ltRules) {
      super.coveringLTRules(ltRules);
      return this;
    }

    @Override
    @NotNull
    public MatchingResult match(Tree tree) {
      // The flat tree is used only when the parse has no nodes and flat trees were enabled.
      if (tree.nodes().isEmpty() && supportsFlatTrees()) {
        tree = tree.getFlatTree();
      }
      return MatchingResult.from(NodeMatch.matchAll(this, tree, pattern()));
    }
  }
}
