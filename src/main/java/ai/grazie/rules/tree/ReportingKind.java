package ai.grazie.rules.tree;

/**
 * How an explicitly reported range is shown.
 */
public enum ReportingKind {
  /**
   * Highlighted as the problem.
   */
  Always,
  /**
   * Only shown when the problem is hovered.
   */
  Hover
}
