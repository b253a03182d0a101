package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces a word by another lemma in the same form, as "schießen" → "schließen": the new lemma is
 * inflected like the node's readings. Used as {@code .correct(ChangeLemma.to("haben"))}.
 */
public class ChangeLemma implements NodeCorrector.Relative {
  /**
   * The part-of-speech tags to inflect the new lemma to, from the node and the tags of its readings.
   */
  @FunctionalInterface
  public interface PosGenerator {
    Stream<PosMapping> generate(Node node, List<String> sourcePosTags);
  }

  /**
   * A source reading's tag and the regex of the tags the new lemma's form may have (by default the
   * same tag).
   */
  public record PosMapping(String src, String targetRegex) {
    public PosMapping(String src) {
      this(src, src);
    }
  }

  private final String toLemma;
  @Nullable
  private final String fromLemma;
  private final PosGenerator pos;

  private ChangeLemma(String toLemma, @Nullable String fromLemma, PosGenerator pos) {
    this.toLemma = toLemma;
    this.fromLemma = fromLemma;
    this.pos = pos;
  }

  public static ChangeLemma to(String lemma) {
    return new ChangeLemma(lemma, null, (node, tags) -> tags.stream().map(PosMapping::new));
  }

  /** Only the node's readings of this lemma are inflected */
  public ChangeLemma from(String lemma) {
    return new ChangeLemma(toLemma, lemma, pos);
  }

  public ChangeLemma transformPos(UnaryOperator<String> transform) {
    return withPos((node, tags) -> tags.stream().map(tag -> new PosMapping(tag, transform.apply(tag))));
  }

  public ChangeLemma withPos(PosGenerator generator) {
    return new ChangeLemma(toLemma, fromLemma, generator);
  }

  /** The new lemma's forms for the node, without repeats */
  public List<String> suggestions(Node node) {
    TreeSupport support = node.tree().treeSupport();
    List<String> tags = node.tokenReadings().stream()
      .filter(r -> r.pos() != null && (fromLemma == null || fromLemma.equalsIgnoreCase(r.lemma())))
      .map(Tree.Reading::pos).distinct().toList();
    Set<String> result = new LinkedHashSet<>();
    pos.generate(node, tags).filter(Objects::nonNull).forEach(mapping ->
      result.addAll(support.synthesize(node.form(), toLemma, mapping.src(), mapping.targetRegex())));
    return List.copyOf(result);
  }

  public NodeCorrector corrector(Node node) {
    return NodeCorrector.replace(node, suggestions(node));
  }

  /** The change at the node the pointer finds in the match */
  public NodeCorrector.Relative corrector(NodePointer node) {
    return m -> corrector(node.findNode(m));
  }

  @Override
  public NodeCorrector eval(NodeMatch match) {
    return corrector(match.anchor());
  }

  public NodeCorrector.Relative join(NodeCorrector another) {
    return m -> eval(m).join(another);
  }
}
