/*
 * Factories for pointers that, when called with a match, find a node from its anchor or a marked
 * node, optionally stepping to a neighbor by offset or to a phrase boundary.
 */
package ai.grazie.rules.tree;

/**
 * Points at a node relative to a match, for the correctors of {@link NodeCorrector.Relative}.
 */
@FunctionalInterface
public interface NodePointer {
  Node findNode(NodeMatch match);

  static NodePointer anchor() {
    return NodeMatch::anchor;
  }

  static NodePointer marked(String mark) {
    return m -> m.getMarkedNode(mark);
  }

  static NodePointer neighbor(int delta) {
    return m -> m.anchor().neighbor(delta);
  }

  static NodePointer neighbor(String mark, int delta) {
    return m -> m.getMarkedNode(mark).neighbor(delta);
  }

  static NodePointer phraseStart() {
    return m -> m.anchor().phraseStart();
  }

  static NodePointer phraseEnd() {
    return m -> m.anchor().phraseEnd();
  }

  static NodePointer phraseEnd(NodePointer node) {
    // The given pointer is resolved first against the same match, and then the phrase end of the
    // node it finds is taken.
    return m -> node.findNode(m).phraseEnd();
  }
}
