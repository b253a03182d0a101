/*
 * Runs grammar rules over corpora of text lines and builds one report per line with its warnings,
 * ordered by where each warning starts. Directories become corpora, corpus files become lines, and
 * lines are deduplicated, parsed for exclusions, parsed into trees in batches and then checked
 * rule by rule. FP mode runs the web rules except style-like and date-dependent ones. TP mode runs
 * the published rules and adds three things: warnings from flat trees, overridden matches shown as
 * "HIDDEN by" codes, and warnings that appear only when a parameter the rules read is set to
 * another value.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.AccessedParameters;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.DocumentParserHelper;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.tree.PatternSet;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.exclusions.TextWithExclusions;

import com.google.common.io.MoreFiles;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kotlin.Pair;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class QACorpusRunner {

  protected final Language language;
  private final BatchTreeParser parser;
  /**
   * Annotated nullable; when it is null, the flat-tree pass in checkFlatTrees is skipped.
   */
  private final @Nullable BatchTreeParser flatParser;
  private final Kind kind;
  protected final List<Rule> rules;
  /**
   * Kept for the runner's whole lifetime, so a line already seen in any earlier corpus is skipped
   * in later ones.
   */
  private final Set<String> unique = new HashSet<>();
  /**
   * Sorted by id, so parameters are always varied in the same order and the "param=value" label a
   * warning gets does not change between runs.
   */
  private final List<Parameter> parametersToVary;

  public QACorpusRunner(BatchTreeParser parser, Kind kind) {
    TreeSupport support = parser.support();
    language = support.getGrazieLanguage();
    this.parser = parser;
    this.flatParser = BatchTreeParser.flat(support);
    this.kind = kind;
    LanguageToolkit toolkit = LanguageToolkit.forLanguage(language);
    parametersToVary = StreamEx.of(toolkit.allParameters(RuleClient.FullyCapable)).sortedBy(p -> p.id()).toList();
    rules = kind == Kind.FP ?
            StreamEx.<Rule>of(toolkit.webRules())
           .filter(r -> !r.isStyleLike() && !isDateDependent(r))
           .toList() :
            toolkit.publishedRules().stream().filter(this::includeTPRule).toList();
  }

  /**
   * Hook for subclasses to filter the published rules in TP mode; by default every published rule
   * is kept.
   */
  protected boolean includeTPRule(Rule rule) { return true; }

  public List<LineReport> analyzeDir(String rootPath) throws IOException {
    return analyzeDir(rootPath, "");
  }

  public List<LineReport> analyzeDir(String rootPath, String namePrefix) throws IOException {
    List<LineReport> reports = new ArrayList<>();
    try (DirectoryStream<Path> corpora = Files.newDirectoryStream(Path.of(rootPath))) {

      // Sorting by absolute path makes the report order independent of the order the file system
      // lists entries in.
      for (Path corpus : StreamEx.of(corpora.iterator()).sorted(Comparator.comparing(Path::toAbsolutePath))) {
        String corpusName = MoreFiles.getNameWithoutExtension(corpus);
        reports.addAll(analyzeCorpus(namePrefix + corpusName, readLines(corpus)));
      }
    }
    return reports;
  }

  private static List<String> readLines(Path corpus) {
    List<String> texts = new ArrayList<>();
    // A read failure is rethrown unchecked with the file path added, which aborts the whole
    // directory run.
    for (Path file : CorpusProcessor.filesUnder(corpus)) {
      try {
        texts.addAll(Files.readAllLines(file));
      } catch (IOException e) {
        throw new RuntimeException("In "+file, e);
      }
    }
    return texts;
  }

  public List<LineReport> analyzeCorpus(String corpusName, List<String> rawTexts) {
    // Set.add returns false for a duplicate, so only the first occurrence of each line goes on,
    // and the input order is kept.
    List<TextWithExclusions> texts = rawTexts.stream().filter(unique::add).map(ExclusionParser::parseExclusions).toList();
    return analyzeTextsWithExclusions(corpusName, texts);
  }

  public List<LineReport> analyzeTextsWithExclusions(String corpusName, List<TextWithExclusions> texts) {
    System.out.println("Running rules on " + texts.size() + " lines in " + corpusName + "...");

    // Lines are split into batches of this size and batches run in parallel; for example, with a
    // step of 100 and 250 lines the batches are 0..100, 100..200 and 200..250.
    int step = TreeSupport.CLOUD_BATCH_SIZE;
    return IntStreamEx.range(0, texts.size(), step).parallel().flatMapToObj(start -> {
      int end = Math.min(start + step, texts.size());
      List<TextWithExclusions> batch = texts.subList(start, end);
      List<DocumentParserHelper> helpers = batch.stream()
              .map(t -> new DocumentParserHelper(ExclusionParser.toDocument(t, language)))
              .toList();
      // Distinct sentences from every line in the batch are sent to the parser in one call, so a
      // sentence shared by several lines is parsed only once.
      List<String> sentencesToParse = StreamEx.of(helpers)
              .flatCollection(h -> h.sentencesToParse().getOrDefault(language, List.of()))
              .distinct().toList();
      Map<String, Tree> trees;
      try {
        trees = parser.parse(sentencesToParse);
      } catch (Throwable e) {
        e.printStackTrace();
        throw e;
      }

      return IntStreamEx.range(start, end).parallel().mapToObj(i -> {
        TextWithExclusions line = batch.get(i-start);
        // Index i is global, so subtracting start gives the position inside the batch and its
        // helpers.
        List<DocumentSentence.Parsed> doc = helpers.get(i-start).withTrees(Map.of(language, trees));
        // Every sentence must have received a tree from the batch parse; otherwise rules cannot
        // run on the line.
        if (doc.stream().anyMatch(p -> p.tree == null)) {
          throw new RuntimeException("Trees cannot be parsed: "+line);
        }
        List<Warning> warnings = StreamEx.of(checkText(line, doc)).sortedByInt(w -> w.replacementRange().start()).toList();
        // The marked line shows excluded regions through two marker characters, while the clean
        // line keeps the original text that warning ranges refer to.
        return new LineReport(corpusName, line.getText(), line.replaceExclusions('\u2307', '\u2370'), warnings);
      });
    }).toList();
  }

  /**
   * Matches the error codes built in toWarnings for overridden matches whose overrider has one of
   * these names.
   */
  public static boolean isTraceOrCrazyParseCode(String errorCode) {
    return errorCode.startsWith("HIDDEN by trace ") || errorCode.startsWith("HIDDEN by crazy-parse ") || errorCode.startsWith("HIDDEN by No equivalent in the stubbed tree:");
  }

  public static boolean isDateDependent(Rule rule) {
    return rule.id.equals("Semantics.RELATIVE_DATE_ISSUES");
  }

  /**
   * Holds the reported warnings in insertion order without duplicates, plus every raw non-empty
   * match, including those from parameter variation.
   */
  protected record TextResult(LinkedHashSet<Warning> presented, List<MatchingResult> all) {
    TextResult() {
      this(new LinkedHashSet<>(), new ArrayList<>());
    }
    void add(TextResult another) {
      presented.addAll(another.presented);
      all.addAll(another.all);
    }
  }

  protected List<Warning> checkText(TextWithExclusions line, List<DocumentSentence.Parsed> lineDoc) {
    return new ArrayList<>(checkTextEx(line, lineDoc).presented);
  }

  /**
   * Any failure is wrapped with the rendered text, so a crash in a parallel batch still shows
   * which line caused it.
   */
  protected TextResult checkTextEx(TextWithExclusions text, List<DocumentSentence.Parsed> doc) {
    TextResult result = new TextResult();
    try {
      result.add(runRules(doc, text, rules));
      if (kind == Kind.TP) {
        result.add(checkFlatTrees(text, doc, result.presented));
      }
      return result;
    } catch (Throwable e) {
      throw new RuntimeException("Text: "+ ExclusionParser.render(text), e);
    }
  }

  /**
   * Reparses the line with the flat parser and runs only flat-capable rules, and only when the
   * flat trees differ from the batch-parsed ones. Warnings equal to one already found on those
   * trees are dropped; the rest get a "Flat:" prefix.
   */
  private TextResult checkFlatTrees(TextWithExclusions line, List<DocumentSentence.Parsed> cloudDoc, Set<Warning> cloudWarnings) {
    if (flatParser != null) {
      List<DocumentSentence.Parsed> flatDoc = flatParser.parseDocument(ExclusionParser.toDocument(line, language));
      boolean sameTrees = flatDoc.equals(cloudDoc);
      if (!sameTrees) {
        TextResult flatWarnings = runRules(flatDoc, line, rules.stream().filter(r -> r.supportsFlatTrees()).toList());
        List<Warning> filtered = flatWarnings.presented.stream()
                .filter(w -> !cloudWarnings.contains(w))
                .map(w -> w.withErrorCode("Flat:" + w.errorCode)).toList();
        return new TextResult(new LinkedHashSet<>(filtered), flatWarnings.all);
      }
    }
    return new TextResult();
  }

  /**
   * Caches one RuleSet per rule list; it is synchronized because lines are checked in parallel.
   */
  private final Map<List<Rule>, RuleSet> ruleSets = Collections.synchronizedMap(new HashMap<>());

  /**
   * The results of the rules applied to sentences separately and usually Document-only rules applied on the whole document.
   */
  protected record SplitMatches(List<MatchingResult> perSentence, MatchingResult asDocument) {

    public StreamEx<MatchingResult> properMatches() {
      return StreamEx.of(perSentence).append(asDocument).filter(mr -> !mr.isEmpty());
    }

    public boolean isEmpty() {
      return perSentence.stream().allMatch(mr -> mr.isEmpty()) && asDocument.isEmpty();
    }
  }

  /**
   * Builds, for each rule with a sentence match, a list holding one MatchingResult per sentence,
   * filled with EMPTY where the rule did not match. For example, in a 3-sentence document a rule
   * matching only the second sentence gets [EMPTY, m, EMPTY]. For each sentence, the matches of
   * all rules are concatenated and passed to the document rules. Rules that match neither per
   * sentence nor as document are left out of the result.
   */
  protected Map<Rule, SplitMatches> runRulesRaw(List<DocumentSentence.Parsed> doc, List<Rule> rules) {
    List<MatchingResult> emptyResults = Collections.nCopies(doc.size(), MatchingResult.EMPTY);
    Map<Rule, List<MatchingResult>> perSentenceMap = new HashMap<>();
    RuleSet set = ruleSets.computeIfAbsent(rules, RuleSet::new);
    for (int i = 0; i < doc.size(); i++) {
      Tree tree = doc.get(i).treeOrThrow();
      List<PatternSet.IndexedMatch<MatchingResult>> matches = set.matchSeparately(tree).toList();
      for (PatternSet.IndexedMatch<MatchingResult> m : matches) {
        // m.index() is the rule's position in the rules list given to the RuleSet, so it maps back
        // to that Rule.
        List<MatchingResult> ruleList = perSentenceMap.computeIfAbsent(rules.get(m.index()), key -> new ArrayList<>(emptyResults));
        ruleList.set(i, m.match());
      }
    }

    List<MatchingResult> perSentenceMatches = IntStreamEx.ofIndices(doc).mapToObj(idx -> {
      return MatchingResult.concat(StreamEx.of(rules).map(perSentenceMap::get).nonNull().map(mrs -> mrs.get(idx)));
    }).toList();
    Map<Rule, MatchingResult> docMatches = set.runDocumentRules(doc, perSentenceMatches);

    Map<Rule, SplitMatches> result = new LinkedHashMap<>();
    for (Rule rule : rules) {
      List<MatchingResult> perSentence = perSentenceMap.get(rule);
      MatchingResult asDoc = docMatches.get(rule);
      if (perSentence != null || asDoc != null) {
        result.put(rule, new SplitMatches(Objects.requireNonNullElse(perSentence, emptyResults), Objects.requireNonNullElse(asDoc, MatchingResult.EMPTY)));
      }
    }
    return result;
  }

  /**
   * Walks the runner's full rule list in order, taking only rules present in results. Per-sentence
   * matches lose their metadata, while document matches keep it.
   */
  private List<Warning> toWarnings(TextWithExclusions text, Map<Rule, SplitMatches> results) {
    List<SplitMatches> splitMatches = StreamEx.of(rules).map(results::get).nonNull().toList();
    MatchingResult mr = MatchingResult.concat(
      StreamEx.of(splitMatches).<MatchingResult>flatMap(mrs -> mrs.perSentence().stream().map(MatchingResult::withoutMetadata))
        .append(StreamEx.of(splitMatches).map(SplitMatches::asDocument))
    );
    return StreamEx.of(mr.matches).map(m -> Warning.create(m, language, text))
                   .append(kind == Kind.TP ? mr.overridden.stream().map(om -> Warning.create(om.match(), language, text).withErrorCode("HIDDEN by " + om.overriddenBy() + ": " + om.match().rule().id))
                                          .filter(w -> includeTracesAndCrazyParses() || !isTraceOrCrazyParseCode(w.errorCode)) :
                                                                           Stream.empty()).toList();
  }

  protected boolean includeTracesAndCrazyParses() { return false; }

  private TextResult runRules(List<DocumentSentence.Parsed> trees, TextWithExclusions text, List<Rule> rules) {
    // Records which parameters each rule reads while the rules run; finish in the finally block
    // closes the recording even when a rule throws.
    AccessedParameters parameters = AccessedParameters.start();
    Map<Rule, SplitMatches> base;
    TextResult result;
    Map<String, Set<Parameter>> touchedParams;
    try {
      base = runRulesRaw(trees, rules);
      result = new TextResult(new LinkedHashSet<>(toWarnings(text, base)), new ArrayList<>(base.values().stream().flatMap(SplitMatches::properMatches).toList()));
    } finally {
      touchedParams = parameters.finish();
    }

    // Warnings with blank messages act as the dedup key, so a variant that differs only in its
    // message is not reported again.
    LinkedHashSet<Warning> normalized = new LinkedHashSet<>();
    for (Warning warning : result.presented) {
      normalized.add(warning.withoutMessage());
    }

    if (kind == Kind.TP) {
      for (Parameter param : parametersToVary) {
        // Only rules that actually read this parameter during the base run are rerun, and a
        // parameter no rule read is skipped.
        List<Rule> relevantRules = rules.stream().filter(r -> touchedParams.getOrDefault(r.id, Set.of()).contains(param)).toList();
        if (relevantRules.isEmpty()) continue;

        varyParameter(trees, text, param, relevantRules, result, base, normalized);
      }
    }
    return result;
  }

  private void varyParameter(List<DocumentSentence.Parsed> doc, TextWithExclusions text, Parameter param, List<Rule> relevantRules,
                                    TextResult result, Map<Rule, SplitMatches> base, LinkedHashSet<Warning> normalized) {
    // For each possible value, reruns the relevant rules on trees carrying that single parameter
    // override. A warning whose message-less form is new is added with its code suffixed ", <param
    // id>=<value id>". Because normalized is shared, a warning found under one value is not added
    // again for a later value or parameter.
    for (Setting.Value value : param.possibleValues(RuleClient.FullyCapable)) {
      Map<Parameter, String> customParams = Map.of(param, value.id());

      List<DocumentSentence.Parsed> docWithCustomParams = doc.stream().map(ds -> ds.withTree(ds.treeOrThrow().withParameters(customParams))).toList();
      Map<Rule, SplitMatches> updated = runRulesRaw(docWithCustomParams, relevantRules);
      result.all.addAll(updated.values().stream().flatMap(SplitMatches::properMatches).toList());

      // The varied run covers only the relevant rules, so the rest keep their base results when
      // the line's warnings are rebuilt.
      Map<Rule, SplitMatches> variedResults = combineResults(base, updated);
      List<Warning> varied = toWarnings(text, variedResults);
      for (Warning warning : varied) {
        Warning warningWithoutMessage = warning.withoutMessage();
        if (normalized.add(warningWithoutMessage)) {
          result.presented.add(warning.withErrorCode(warning.errorCode + ", " + param.id() + "=" + value.id()));
        }
      }
    }
  }

  /**
   * Goes over the runner's rule list in order: an updated result takes precedence, a rule absent
   * from updated keeps its base result, and results empty in every sentence and as document are
   * dropped.
   */
  private Map<Rule, SplitMatches> combineResults(Map<Rule, SplitMatches> base, Map<Rule, SplitMatches> updated) {
    Map<Rule, SplitMatches> combined = new LinkedHashMap<>();
    for (Rule rule : rules) {
      SplitMatches mr = updated.get(rule);
      if (mr == null) mr = base.get(rule);
      if (mr != null && !mr.isEmpty()) combined.put(rule, mr);
    }
    return combined;
  }

  public record Warning(
    TextRange replacementRange,
    String errorCode,
    String message,
    List<String> replacements
  ) {
    public static Warning create(RuleMatch match, Language language, TextWithExclusions text) {
      Pair<TextRange, List<String>> pair = match.singleRangeReplacements(text.getText());
      List<String> replacements = pair.getSecond();

      TextRange errorRange;
      // With no replacements the warning spans all reported ranges; otherwise it uses the single
      // range the replacements apply to.
      if (replacements.isEmpty()) {
        errorRange = TextRange.spanRanges(match.reportedRanges().stream());
      } else {
        errorRange = pair.getFirst();
      }
      return new Warning(
        errorRange,
        language.getIso().toString().toUpperCase(Locale.ROOT) + "." + match.rule().id,
        Objects.requireNonNullElse(match.message(), ""),
        replacements);
    }

    Warning withoutMessage() {
      return new Warning(replacementRange, errorCode, "", replacements);
    }

    Warning withErrorCode(String errorCode) {
      return new Warning(replacementRange, errorCode, message, replacements);
    }
  }

  public record LineReport(
    String fileName,
    String cleanLine,
    String markedLine,
    List<Warning> warnings
  ) {
    @Override
    public String toString() {
      // Each warning becomes its own block, so a line with no warnings prints as an empty string.
      return StreamEx.of(warnings).map(this::warningToString).joining();
    }

    private String warningToString(Warning w) {
      TextRange range = w.replacementRange;
      return "########## Warning in '" + fileName + "' ##########\n" +
             markedLine + "\n" +
             "  range: " + range.start() + ".." + range.end() + " (" + range.substring(cleanLine) + ")\n" +
             "  message: " + w.message + "\n" +
             "  error_code: " + w.errorCode + "\n" +
             StreamEx.of(w.replacements).map(r -> "  suggestion: '" + r + "'\n").joining();
    }
  }

  /**
   * FP runs the web rules on every line; TP runs the published rules and also adds flat-tree,
   * hidden and parameter-varied warnings.
   */
  public enum Kind { FP, TP }
}
