/*
 * Base for disambiguators that hold a tree and replace it with narrowed copies as readings are
 * dropped from its nodes. Subclasses call removeIfPossible with a POS regex or an explicit list of
 * readings; each removal swaps the tree field and returns the node at the same index in the new
 * tree, so callers must go on with the returned node, not the old one. currentNodes reads
 * whichever tree is current, so a loop over it sees these replacements.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.intellij.lang.annotations.Language;

/**
 * A helper class to perform complex tree disambiguations not possible via existing disambiguation rules.
 */
public abstract class TreeDisambiguator {
  protected Tree tree;

  protected TreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  public abstract Tree disambiguateByTree();

  /**
   * Each get and size call reads the tree field anew, so after a removal the view shows the
   * replaced tree's nodes.
   */
  protected Iterable<Node> currentNodes() {
    return new AbstractList<>() {
      @Override
      public Node get(int index) {
        return tree.nodes().get(index);
      }

      @Override
      public int size() {
        return tree.nodes().size();
      }
    };
  }

  protected Node removeIfPossible(Node node, @Language("RegExp") String posPattern) {
    return removeIfPossible(node, filterReadings(node, posPattern));
  }

  /**
   * Removes only if at least one reading would remain: with 3 readings, 2 to remove are dropped,
   * but with all 3 the node is returned unchanged.
   */
  protected Node removeIfPossible(Node node, List<Tree.Reading> toRemove) {
    if (toRemove.size() < node.tokenReadings().size()) {
      return removeReadings(node, toRemove);
    } else {
      return node;
    }
  }

  protected Node removeReadings(Node node, List<Tree.Reading> toRemove) {
    tree = tree.withoutReadings(node, toRemove);
    return tree.nodes().get(node.index);
  }

  private static final Map<String, RegexMatcher> patternCache = new ConcurrentHashMap<>();
  /**
   * Each distinct regex is parsed once, and its case-sensitive matcher is shared by all instances.
   */
  private static RegexMatcher cachedPattern(String regexp) {
    var pattern = patternCache.get(regexp);
    if (pattern == null) {
      patternCache.put(regexp, pattern = Regex.parse(regexp).caseSensitiveMatcher());
    }
    return pattern;
  }

  protected static List<Tree.Reading> filterReadings(Node node, String posRegexp) {
    RegexMatcher pattern = cachedPattern(posRegexp);
    List<Tree.Reading> list = new ArrayList<>();
    for (Tree.Reading t : node.tokenReadings()) {
      // Readings with a null pos never match, so they are never removed by pattern.
      if (t.pos() != null && pattern.matches(t.pos())) {
        list.add(t);
      }
    }
    return list;
  }

}
