// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.ProblemFilter: an extension that drops problems.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public abstract class ProblemFilter {
  public abstract boolean shouldIgnore(@NotNull TextProblem problem);
}
