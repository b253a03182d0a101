package ai.grazie.rules.tree;

import org.jetbrains.annotations.Nullable;

/**
 * Custom matching logic: given a node and the match so far, returns the extended match, or null if the node doesn't match.
 */
@FunctionalInterface
public interface NodeMatcher {
  @Nullable NodeMatch match(Node node, NodeMatch match);
}
