package ai.grazie.rules.document;

import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that a document keeps to one of several styles, e.g. with or without serial commas. The
 * sentence patterns {@link #record} which style each place uses; when a document uses more than
 * one, every such place is reported with fixes towards each other style used.
 *
 * @param <E> the styles
 */
public abstract class ConsistencyChecker<E extends Enum<E>> {
  private final Class<E> styles;
  private final Metadata.Key<List<Usage<E>>> key;

  private record Usage<E>(E style, int offset) {
  }

  protected ConsistencyChecker(Class<E> styles, Enum<?> keyId) {
    this.styles = styles;
    // Format: the count, then the style's ordinal and the node's start offset per usage.
    key = new Metadata.Key<>(keyId) {
      @Override
      protected void serialize(DataOutput out, List<Usage<E>> value) throws IOException {
        out.writeVInt(value.size());
        for (Usage<E> usage : value) {
          out.writeVInt(usage.style.ordinal());
          out.writeVInt(usage.offset);
        }
      }

      @Override
      protected List<Usage<E>> deserialize(DataInput in) throws IOException {
        E[] constants = styles.getEnumConstants();
        List<Usage<E>> result = new ArrayList<>();
        int size = in.readVInt();
        for (int i = 0; i < size; i++) {
          result.add(new Usage<>(constants[in.readVInt()], in.readVInt()));
        }
        return result;
      }

      @Override
      protected List<Usage<E>> mergeValues(List<Usage<E>> t1, List<Usage<E>> t2) {
        return StreamEx.of(t1).append(t2).toList();
      }
    };
  }

  /** Notes that the matched node uses the given style. */
  public NodeMatcher record(E style) {
    return (node, match) -> match.withMetadata(key, List.of(new Usage<>(style, node.startOffset())));
  }

  /**
   * Reports the recorded places when the document uses more than one style. Each report offers,
   * for each other style used, the fix towards it, batched under {@link #quickFixMessage} so that
   * one action converts the whole document.
   */
  public List<RuleMatch> checkConsistency(List<DocumentSentence.Analyzed> sentences, Rule rule, String message) {
    Set<E> used = EnumSet.noneOf(styles);
    for (DocumentSentence.Analyzed sentence : sentences) {
      List<Usage<E>> usages = sentence.metadata.get(key);
      if (usages != null) usages.forEach(u -> used.add(u.style));
    }
    if (used.size() < 2) return List.of();

    List<RuleMatch> result = new ArrayList<>();
    for (DocumentSentence.Analyzed sentence : sentences) {
      List<Usage<E>> usages = sentence.metadata.get(key);
      if (usages == null) continue;
      for (Usage<E> usage : usages) {
        // The offset came from a node start in this same sentence.
        Node node = Objects.requireNonNull(sentence.treeOrThrow().findBestNodeAt(usage.offset));
        List<NodeCorrector> correctors = new ArrayList<>();
        for (E target : used) {
          if (target == usage.style) continue;
          NodeMatch fix = correctStyle(target, node).match;
          if (fix != null) {
            String batchId = quickFixMessage(target);
            fix.correctors().forEach(c -> correctors.add(c.batchCapable(batchId)));
          }
        }
        result.add(new NodeRuleMatch(rule, NodeMatch.EMPTY.withAnchor(node).withCorrectors(correctors).withMessage(message)));
      }
    }
    return result;
  }

  /** The fix that makes the place at the node use the given style. */
  protected abstract SingleFix correctStyle(E style, Node node);

  /** The name of the action converting the whole document to the given style. */
  protected abstract String quickFixMessage(E style);

  /** A match whose correctors convert one place; no match when the place can't be converted. */
  public record SingleFix(@Nullable NodeMatch match) {
    public static SingleFix from(@Nullable NodeMatch match) {
      return new SingleFix(match);
    }
  }
}
