// Stand-in for the IDE platform's com.intellij.codeInspection.LocalInspectionTool: an inspection the host runs on a
// file by walking its elements with the visitor the inspection builds.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public abstract class LocalInspectionTool {
  public abstract @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                                          @NotNull LocalInspectionToolSession session);
}
