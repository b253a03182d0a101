// Stand-in for the IDE platform's com.intellij.codeInspection.LocalQuickFix: a fix offered with a problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface LocalQuickFix {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  @NotNull String getFamilyName();

  default @NotNull String getName() {
    return getFamilyName();
  }

  void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor);
}
