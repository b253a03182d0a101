package ai.grazie.rules.tree;

import java.util.function.Function;

/**
 * A value computed once per tree and kept in it, see {@link Tree#getCached}.
 * Compared by identity, so each cache is one static instance.
 */
public class TreeCache<T> {
  private final String name;
  private final Function<Tree, T> computation;

  public TreeCache(String name, Function<Tree, T> computation) {
    this.name = name;
    this.computation = computation;
  }

  /**
   * @return whether the value depends only on the tree structure and not on parameter values,
   * so that the tree variants with other parameters can share it
   */
  protected boolean dependsOnlyOnStructure() {
    return false;
  }

  CachedData<T> compute(Tree tree) {
    return new CachedData<>(computation.apply(tree));
  }

  @Override
  public String toString() {
    return name;
  }

  record CachedData<T>(T value) {}
}
