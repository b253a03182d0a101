// Stand-in for the IDE platform's com.intellij.psi.PsiFile: the root of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public interface PsiFile extends PsiElement {
  FileViewProvider getViewProvider();

  Project getProject();

  /** The leaf at the offset of the file, or null outside its text. */
  @Nullable PsiElement findElementAt(int offset);
}
