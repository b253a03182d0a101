package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * One argument a word may take, e.g. a direct object: the pattern its node matches as a dependent
 * of the word, named as in the valence lists ("obj", "to!").
 */
public class Argument {
  public final String presentable;
  private final NodePattern pattern;

  public Argument(String presentable, NodePattern pattern) {
    this.presentable = presentable;
    this.pattern = pattern;
  }

  /** Optional by default. */
  public boolean isObligatory() {
    return false;
  }

  /** A condition on the argument's own word beyond its attachment; none by default. */
  public boolean matchesLexically(Node node) {
    return true;
  }

  /** Whether the node has the attachment and the words of this argument. */
  public boolean matchesFully(Node node) {
    return pattern.matches(node) && matchesLexically(node);
  }

  /** The first dependent of the head that is this argument. */
  @Nullable
  public Node findOn(Node head) {
    return StreamEx.of(head.allDependents()).findFirst(this::matchesFully).orElse(null);
  }

  /** The simple arguments this one stands for: itself, or a composite's components. */
  public StreamEx<Argument> destructure() {
    return StreamEx.of(this);
  }

  public static Composite unite(String presentable, List<Argument> components) {
    return new Composite(presentable, components);
  }

  @Override
  public String toString() {
    return presentable;
  }

  /** Any one of several arguments under one name, e.g. "where" for the places a word may take. */
  public static class Composite extends Argument {
    public final List<Argument> components;

    private Composite(String presentable, List<Argument> components) {
      super(presentable, NodePattern.or());
      this.components = components;
    }

    @Override
    public boolean isObligatory() {
      return components.stream().allMatch(Argument::isObligatory);
    }

    @Override
    public boolean matchesLexically(Node node) {
      return components.stream().anyMatch(c -> c.matchesLexically(node));
    }

    @Override
    public boolean matchesFully(Node node) {
      return components.stream().anyMatch(c -> c.matchesFully(node));
    }

    @Override
    public StreamEx<Argument> destructure() {
      return StreamEx.of(components).flatMap(Argument::destructure);
    }
  }
}
