package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class AsciiApproximations extends Rule.SingleSentenceRule {
  private static final Pattern parenthesizedNonC = Pattern.compile("\\([abd-z]\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * An exception applies when its pattern is found anywhere in the sentence. For (R), that is any
   * parenthesized capital other than R, such as (A); for <=, it is a digit after it.
   */
  private static final Map<String, Pattern> exceptions = Map.of(
    "-->", Pattern.compile("<!--.*-->", Pattern.DOTALL),
    "<=", Pattern.compile("<= *\\d", Pattern.DOTALL),
    "(R)", Pattern.compile("\\([A-QS-Z]\\)", Pattern.DOTALL),
    "<-", Pattern.compile("<-.*>"));
  /**
   * Each line holds a sequence and its replacement separated by a space; only the first two fields
   * are used.
   */
  private static final Map<String, String> replacements = StreamEx.of(WordSet.loadLines("international/ascii-approximations.txt"))
      .mapToEntry(s -> s.split(" ")[0], s -> s.split(" ")[1]).toMap();

  /**
   * A hit touching one of these characters is taken as part of a longer operator and skipped, for
   * example <= inside <=>.
   */
  private static final String sameTokenChars = "<-=|>?";

  /**
   * These hits are still reported, but without auto-fix.
   */
  private static final Set<String> programmingTokens = Set.of("->", "=>", "<=");

  private static final AhoCorasickDoubleArrayTrie<String> trie = new AhoCorasickDoubleArrayTrie<>();

  static {
    trie.build(replacements);
  }

  private final String msgFormat;

  public AsciiApproximations(Language language, String displayName, String description, String url, String msgFormat) {
    super("Typography.ASCII_APPROXIMATIONS", displayName, description, url, arrowExample(language, msgFormat));
    this.msgFormat = msgFormat;
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  private static final NodePattern mightModifyWordStartingWithC =
    NodePattern.or(NodePattern.N.withHead("appos", NodePattern.N.form("c.+")), CommonPatterns.inFlatTree.after(NodePattern.N.form("c.+")));

  @Override
  public @NotNull MatchingResult match(Tree sourceTree) {
    Tree tree = sourceTree.nodes().isEmpty() ? sourceTree.getFlatTree() : sourceTree;
    if (tree.nodes().isEmpty()) return MatchingResult.EMPTY;
    
    List<RuleMatch> result = new ArrayList<>();

    String text = tree.text();
    trie.parseText(text, (start, end, replacement) -> {
      if (start > 0 && CharUtil.isAnyOf(sameTokenChars, text.charAt(start - 1)) || end < text.length() && CharUtil.isAnyOf(sameTokenChars, text.charAt(end))) return;
      // A hit quoted on both sides, such as '->', is skipped.
      if (start > 0 && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb`\u2018\u2019", text.charAt(start - 1))
          && end < text.length() && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb`\u2018\u2019", text.charAt(end))) return;

      String hit = text.substring(start, end);
      Pattern exception = exceptions.get(hit);
      if (exception != null && exception.matcher(text).find()) {
        return;
      }

      if (hit.equalsIgnoreCase("(c)") && !allowCopyright(start, end, tree)) return;

      TextRange range = new TextRange(start, end);
      // Every match is anchored at the first node, and the message is msgFormat filled with the
      // replacement.
      NodeMatch match = NodeMatch.EMPTY.withAnchor(tree.nodes().get(0)).withMessage(msgFormat.formatted(replacement))
          .withCorrector(NodeCorrector.rawReplace(range, replacement).batchCapable("AsciiApproximation:" + hit))
          .withReportedRange(range, tree);

      if (!programmingTokens.contains(hit)) {
        match = match.enableAutoFix();
      }

      result.add(new RuleMatch(this, match));
    });
    return MatchingResult.from(result);
  }

  private static boolean allowCopyright(int start, int end, Tree tree) {
    String text = tree.text();
    if (parenthesizedNonC.matcher(text).find()) {
      return false;
    }

    String before = text.substring(0, start).trim();
    if (before.isEmpty()) {
      return false;
    }
    if (before.toLowerCase(Locale.ROOT).endsWith("copyright")) {
      return true;
    }

    // start + 1 is the c inside the parentheses. If it attaches to a preceding word whose form
    // matches c.+, either as an appositive or by following it in a flat tree, it is left alone.
    Node c = tree.findBestNodeAt(start + 1);
    if (mightModifyWordStartingWithC.matches(c)) {
      return false;
    }
    // Otherwise it is reported only when something non-blank follows it.
    return !text.substring(end).isBlank();
  }

  private static Example arrowExample(Language language, String msgFormat) {
    // The example uses Cyrillic letters when the language's alphabet accepts one; otherwise it
    // uses X on both sides of the arrow.
    boolean cyrillic = language.getAlphabet().matchEntire("\u0410");
    String x = cyrillic ? "\u0410" : "X";
    String y = cyrillic ? "\u0411" : "X";
    return new Example(x + "<b>-></b>" + y, msgFormat.formatted("\u2192"), x + "<b>\u2192</b>" + y);
  }
}
