/*
 * Reports words split by zero-width spaces and offers the same text with those spaces removed.
 * match first scans the characters cheaply and runs the regex only when a ZWSP occurs after the
 * first character. Each regex hit is kept only if the cleaned word gets some part-of-speech tag
 * from the tree's language support. Its correction replaces the raw span with the cleaned text.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Highlights zero-width spaces inside words.
 */
public class ZeroWidthSpaceRule extends Rule.SingleSentenceRule {
  private static final char ZWSP = '\u200b';
  /**
   * A word is a letter, optional letters or digits, then one or more groups of ZWSPs followed by
   * letters or digits; "ab" + ZWSP + ZWSP + "c1" matches whole, while a ZWSP at a word's start or
   * end lies outside any match.
   */
  private static final Pattern regex = Pattern.compile("\\p{L}[\\p{L}\\d]*(" + ZWSP + "+[\\p{L}\\d]+)+");
  private final String message;

  public ZeroWidthSpaceRule(String name, String description, @Nullable String url, String message, String exampleText) {
    super("Punctuation.ZERO_WIDTH_SPACE", name, description, url, new Example(exampleText, message, removeZeroWidthSpaces(exampleText)));
    this.message = message;
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  @Override
  @NotNull
  public MatchingResult match(Tree tree) {
    // A tree with no nodes is swapped for its flat form, so findNodeAt can find an anchor for each
    // match.
    if (tree.nodes().isEmpty()) {
      tree = tree.getFlatTree();
    }
    String text = tree.text();
    // Starts at index 1 because a ZWSP at index 0 cannot follow the letter the regex needs before
    // it.
    for (int i = 1; i<text.length(); i++) {
      if (text.charAt(i) == ZWSP) {
        return performRegexSearch(tree);
      }
    }
    return MatchingResult.EMPTY;
  }

  private MatchingResult performRegexSearch(Tree tree) {
    List<RuleMatch> matches = new ArrayList<>();
    Matcher matcher = regex.matcher(tree.text());
    while (matcher.find()) {
      String clean = removeZeroWidthSpaces(matcher.group());
      // Only joined forms the tagger knows (any POS) are reported; unknown joins are left alone.
      if (tree.treeSupport().tagToken(clean).hasPos(".*")) {
        int start = matcher.start();
        int end = matcher.end();
        matches.add(
          new RuleMatch(this, NodeMatch.EMPTY
            .withAnchor(Objects.requireNonNull(tree.findNodeAt(start)))
            .withMessage(message)
            .withCorrector(NodeCorrector.rawReplace(start, end, clean).batchCapable("ZeroWidthSpace"))
          )
        );
      }
    }

    return MatchingResult.from(matches);
  }

  public static String removeZeroWidthSpaces(String s) {
    return s.replace(String.valueOf(ZWSP), "");
  }

}
