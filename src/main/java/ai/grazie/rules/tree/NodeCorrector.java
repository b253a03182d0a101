/*
 * NodeCorrector describes one proposed edit: the text range it touches and the suggestion
 * alternatives it yields. Concrete instances are anonymous subclasses built by the static
 * factories insert, replaceNodes, rawReplace and fromChanges, while join, or and batchCapable wrap
 * existing correctors. Relative puts off building a corrector until a NodeMatch exists and
 * resolves the anchor and NodePointers against it, which is why most Node-taking factories have a
 * Relative twin. replaceNodes gets its replacement strings only when suggestions are first
 * requested and caches them.
 */
package ai.grazie.rules.tree;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeCorrector {
  public static final String TEMPLATE_PLACEHOLDER = "__________";

  public abstract TextRange calcChangeRange();

  @NotNull
  public abstract List<UnformattedChange> calcSuggestions(String textBefore);

  @Nullable
  public String getBatchId(Tree tree) {
    return null;
  }

  public NodeCorrector batchCapable(@NotNull String batchId) {
    // Delegates range and suggestions unchanged and only adds a batch id.
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return NodeCorrector.this.calcChangeRange();
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        return NodeCorrector.this.calcSuggestions(textBefore);
      }

      @Override
      public String getBatchId(Tree tree) {
        return addLanguageToBatchId(tree, batchId);
      }

      @Override
      public String toString() {
        return "batchCapable:" + NodeCorrector.this;
      }
    };
  }

  @NotNull
  static String addLanguageToBatchId(Tree tree, @NotNull String batchId) {
    // With language short code "en" and batchId "x" the id is "en.x".
    return tree.language().getShortCode() + "." + batchId;
  }

  public NodeCorrector join(@Nullable NodeCorrector another) {
    // A null partner leaves this corrector as it is, which lets joinAll and joinCorrectors fold
    // without special cases.
    if (another == null) return this;

    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        // The range spans both parts, including any text between them.
        return TextRange.span(NodeCorrector.this.calcChangeRange(), another.calcChangeRange());
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        try {
          // Failures are rethrown with this corrector's toString, which names both joined parts,
          // so the failing combination can be identified.
          return UnformattedChange.join(NodeCorrector.this.calcSuggestions(textBefore), another.calcSuggestions(textBefore));
        } catch (Throwable e) {
          throw new RuntimeException("Exception while joining suggestions in " + this, e);
        }
      }
      @Override
      public String toString() {
        return NodeCorrector.this + " join " + another;
      }
    };
  }

  public NodeCorrector or(@Nullable NodeCorrector another) {
    if (another == null) return this;

    // Unlike join, the suggestions of both parts are kept as separate alternatives.
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return TextRange.span(NodeCorrector.this.calcChangeRange(), another.calcChangeRange());
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        // distinct removes repeated alternatives and keeps each one where it first appears.
        return StreamEx.of(NodeCorrector.this.calcSuggestions(textBefore))
                       .append(another.calcSuggestions(textBefore))
                       .distinct()
                       .toList();
      }

      @Override
      public String toString() {
        return NodeCorrector.this + " or " + another;
      }
    };
  }

  private static NodeCorrector insert(int offset, String text) {
    return new NodeCorrector() {
      // A zero-length range at offset makes the replacement a pure insertion.
      final TextChange.Replacement replacement = new TextChange.Replacement(TextRange.fromLength(offset, 0), text);

      @Override
      public TextRange calcChangeRange() {
        return replacement.range();
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        return List.of(UnformattedChange.from(replacement));
      }

      @Override
      public String toString() {
        // Reports only the text length, not the text.
        return "insert:" + offset + "," + text.length();
      }
    };
  }

  public static Relative insertAfter(String text) {
    return m -> insertAfter(m.anchor(), text);
  }

  public static NodeCorrector insertAfter(@NotNull Node node, String text) {
    return insert(node.endOffset(), text);
  }

  public static Relative insertAfter(NodePointer node, String text) {
    return m -> insert(node.findNode(m).endOffset(), text);
  }

  public static Relative insertAfterPrevious(String text) {
    // Throws NullPointerException when the anchor is the first node of the tree.
    return insertAfter(m -> Objects.requireNonNull(m.anchor().prevNode()), text);
  }

  public static Relative insertAfterPhrase(String text) {
    return m -> insertAfter(m.anchor().phraseEnd(), text);
  }

  public static Relative insertBefore(String text) {
    return m -> insertBefore(m.anchor(), text);
  }

  public static Relative insertBefore(@NotNull NodePointer anchor, String text) {
    return m -> insertBefore(anchor.findNode(m), text);
  }

  public static NodeCorrector insertBefore(@NotNull Node node, String text) {
    return insert(node.startOffset(), text);
  }

  public static Relative insertBeforePhrase(String text) {
    return m -> insertBefore(m.anchor().phraseStart(), text);
  }

  public static Relative inflect(@NotNull String targetPosTag) {
    // ".+" accepts any non-empty POS tag.
    return inflect(".+", targetPosTag);
  }

  public static Relative inflect(String posRegex, @NotNull String posReplacement) {
    return m -> inflect(m.anchor(), posRegex, posReplacement);
  }

  public static NodeCorrector inflect(Node node, @Language("RegExp") String posRegex, @NotNull String posReplacement) {
    Objects.requireNonNull(posReplacement);

    // The inflection runs later, when suggestions are requested, so the rule id current at
    // creation is captured here and put back into the current AccessedParameters for the duration
    // of inflectNode.
    AccessedParameters atCreation = AccessedParameters.current();
    String ruleId = atCreation == null ? null : atCreation.ruleId;
    return replaceNodes(node, node, () -> {
      AccessedParameters current = AccessedParameters.current();
      String prevId = current == null ? null : current.ruleId;
      // Only overrides when both a current context and a captured id exist; the finally block
      // restores the previous id even if inflection throws.
      if (current != null && ruleId != null) {
        current.ruleId = ruleId;
      }
      try {
        return node.tree().treeSupport().inflectNode(node, posRegex, posReplacement);
      }
      finally {
        if (current != null) {
          current.ruleId = prevId;
        }
      }
    });
  }

  public static Relative inflect(NodePointer node, String posRegex, @NotNull String posReplacement) {
    return m -> inflect(node.findNode(m), posRegex, posReplacement);
  }

  public static NodeCorrector removeNode(@NotNull Node node) {
    // Removal is a replacement with a single empty string.
    return replaceNodes(node, node, "");
  }

  public static Relative removeNodes(NodePointer start, NodePointer end) {
    return replaceNodes(start, end, "");
  }

  public static NodeCorrector replaceNodes(@NotNull Node start, @NotNull Node end, final String... replacements) {
    return replaceNodes(start, end, () -> List.of(replacements));
  }

  public static Relative replaceNodes(final NodePointer start, final NodePointer end, final String... replacements) {
    return replaceNodes(start, end, __ -> List.of(replacements));
  }

  public static Relative replaceNodes(NodePointer start, NodePointer end, Function<NodeMatch, List<String>> replacements) {
    return match -> replaceNodes(start.findNode(match), end.findNode(match), () -> replacements.apply(match));
  }

  public static NodeCorrector replaceNodes(@NotNull Node start, @NotNull Node end, Supplier<List<String>> replacements) {
    int startOffset = start.startOffset();
    int endOffset = end.endOffset();
    // Rejects an end node that ends at or before the start node's start offset, such as end lying
    // before start.
    if (startOffset >= endOffset) {
      throw new IllegalArgumentException("start offset exceeds end offset");
    }
    return new NodeCorrector() {
      // Filled by getChanges on first use; two threads racing may both call the supplier.
      private volatile List<TextChange.Replacement> changes;

      @Override
      public TextRange calcChangeRange() {
        return new TextRange(startOffset, endOffset);
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        List<TextChange.Replacement> changes = getChanges();

        return changes.stream().map(UnformattedChange::from).toList();
      }

      private List<TextChange.Replacement> getChanges() {
        List<TextChange.Replacement> changes = this.changes;
        if (changes == null) {
          TextRange range = new TextRange(startOffset, endOffset);
          // Each replacement string becomes its own alternative over the same range.
          this.changes = changes = replacements.get().stream().map(s -> new TextChange.Replacement(range, s)).toList();
        }
        return changes;
      }

      @Override
      public String toString() {
        // Prints the supplier object, not the replacement strings.
        return "replaceNodes:" + startOffset + "," + endOffset + "," + replacements;
      }
    };
  }

  public static Relative replace(String @NotNull... replacements) {
    return m -> replace(m.anchor(), replacements);
  }

  public static NodeCorrector replace(@NotNull Node node, String @NotNull... replacements) {
    return replace(node, List.of(replacements));
  }

  public static NodeCorrector replace(@NotNull Node node, @NotNull List<String> replacements) {
    return replaceNodes(node, node, () -> replacements);
  }

  public static Relative replace(NodePointer pointer, final String @NotNull... replacements) {
    // The same pointer is used for both ends, so exactly one node is replaced.
    return replaceNodes(pointer, pointer, replacements);
  }

  public static Relative regexReplace(String regexp, @NotNull String replacement) {
    return m -> regexReplace(m.anchor(), regexp, replacement);
  }

  public static NodeCorrector regexReplace(@NotNull Node node, String regexp, @NotNull String replacement) {
    // The pattern ignores case and replaceAll changes every occurrence.
    Pattern pattern = Node.compileFormRegexp(regexp);
    return replaceNodes(node, node, () -> {
      String replaced = pattern.matcher(node.form()).replaceAll(replacement);
      // An unchanged form yields no suggestion. For form "colour", regex "ou" and replacement "o"
      // the suggestion is "color".
      return replaced.equals(node.form()) ? List.of() : List.of(replaced);
    });
  }

  public static Relative regexReplace(NodePointer node, String regexp, @NotNull String replacement) {
    return m -> regexReplace(node.findNode(m), regexp, replacement);
  }

  public static NodeCorrector rawReplace(int start, int end, String replacement) {
    return rawReplace(new TextRange(start, end), replacement);
  }

  public static NodeCorrector rawReplace(final TextRange range, final String replacement) {
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return range;
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        // The range is used as given, with no node alignment, and yields exactly one alternative.
        return List.of(new UnformattedChange(
          List.of(new TextChange.Replacement(range, replacement)),
          List.of()
        ));
      }

      @Override
      public String toString() {
        return "rawReplace:" + range + "," + replacement.length();
      }
    };
  }

  public static Concatenating concatenate(NodePointer until) {
    return new Concatenating(until, false, NodePattern.or());
  }

  public static Concatenating concatenate(int delta) {
    return concatenate(NodePointer.neighbor(delta));
  }

  /**
   * Merges the nodes from the anchor to the until node into one word, which replaces the whole
   * span including the spaces between.
   */
  public record Concatenating(NodePointer until, boolean preserveCase, NodePattern skip) implements Relative {
    public Concatenating preservingCase() {
      return new Concatenating(until, true, skip);
    }

    public Concatenating skipping(NodePattern toSkip) {
      return new Concatenating(until, preserveCase, NodePattern.or(skip, toSkip));
    }

    public NodeRange range(NodeMatch match) {
      Node anchor = match.anchor();
      Node target = until.findNode(match);
      assert anchor != target;
      // Orders the two nodes so that start is the earlier one, whichever side until points to.
      return new NodeRange(anchor.isBefore(target) ? anchor : target, anchor.isAfter(target) ? anchor : target);
    }

    public String replacement(NodeRange range) {
      Node start = range.start();
      // The first node keeps its form or is lowercased, and every later node up to and including
      // end is lowercased and appended without separators unless skip matches it. For "Every"
      // "day" the result is "everyday", or "Everyday" with preservingCase.
      return (preserveCase ? start.form() : start.lowForm()) +
             start.forward().skip(1).takeWhileInclusive(n -> n != range.end()).filter(n -> !skip.matches(n)).map(Node::lowForm).joining();
    }

    @Override
    public NodeCorrector eval(NodeMatch match) {
      NodeRange range = range(match);
      return replaceNodes(range.start(), range.end(), replacement(range));
    }
  }

  @Nullable
  public static NodeCorrector joinAll(Collection<NodeCorrector> correctors) {
    // A left fold of join; null for an empty collection.
    return StreamEx.of(correctors).reduce(NodeCorrector::join).orElse(null);
  }

  @Nullable
  public static List<NodeCorrector> joinCorrectors(
    @Nullable List<NodeCorrector> prev,
    @Nullable List<NodeCorrector> correctors
  ) {
    if (correctors == null) return prev;
    if (prev == null) return correctors;

    // Builds every pairing of prev and correctors, grouped by the new corrector: prev [a, b] and
    // correctors [x, y] give [a+x, b+x, a+y, b+y].
    return StreamEx.of(correctors).flatMap(c2 -> StreamEx.of(prev).map(c1 -> c1.join(c2))).toList();
  }

  public static NodeCorrector fromChanges(List<TextChange> changes) {
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        // The range spans all changed ranges of the given changes.
        return TextRange.spanRanges(changes.stream().map(TextChange::changedRange));
      }

      @Override
      @NotNull
      public List<UnformattedChange> calcSuggestions(String textBefore) {
        // Each TextChange becomes one alternative.
        return changes.stream().map(c -> new UnformattedChange(c.changes(), List.of()))
                      .toList();
      }
    };
  }

  /**
   * Builds a corrector only once a match supplies the anchor and the nodes its pointers resolve
   * to.
   */
  public interface Relative {
    NodeCorrector eval(NodeMatch match);

    default Relative join(Relative another) {
      // Both parts are evaluated against the same match before their correctors are joined.
      return m -> eval(m).join(another.eval(m));
    }

    default Relative batchCapable(@NotNull String batchId) {
      return m -> eval(m).batchCapable(batchId);
    }
  }
}
