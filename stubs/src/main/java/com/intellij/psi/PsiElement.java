// Stand-in for the IDE platform's com.intellij.psi.PsiElement: a node of a file's syntax tree.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

import org.jetbrains.annotations.Nullable;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Language getLanguage();

  /** The range in the containing file. */
  TextRange getTextRange();

  String getText();

  @Nullable PsiElement getParent();

  PsiElement[] getChildren();

  PsiFile getContainingFile();

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }
}
