// Stand-in for the IDE platform's com.intellij.psi.PsiElementVisitor: what an inspection does on each element the host
// walks over.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public abstract class PsiElementVisitor {
  public static final PsiElementVisitor EMPTY_VISITOR = new PsiElementVisitor() {};

  public void visitElement(@NotNull PsiElement element) {
  }
}
