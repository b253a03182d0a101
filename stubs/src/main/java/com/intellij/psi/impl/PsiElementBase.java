// Stand-in for the IDE platform's com.intellij.psi.impl.PsiElementBase: a syntax tree node over a range of its file.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public abstract class PsiElementBase extends UserDataHolderBase implements PsiElement {
  private final @Nullable PsiElement parent;
  private final TextRange range;

  protected PsiElementBase(@Nullable PsiElement parent, TextRange range) {
    this.parent = parent;
    this.range = range;
  }

  @Override
  public Language getLanguage() {
    return getContainingFile().getLanguage();
  }

  @Override
  public TextRange getTextRange() {
    return range;
  }

  @Override
  public String getText() {
    return range.subSequence(getContainingFile().getText()).toString();
  }

  @Override
  public @Nullable PsiElement getParent() {
    return parent;
  }

  @Override
  public PsiElement[] getChildren() {
    return EMPTY_ARRAY;
  }

  @Override
  public PsiFile getContainingFile() {
    // Without a parent this throws NullPointerException, where the platform's PsiElementBase
    // throws PsiInvalidElementAccessException instead.
    return parent.getContainingFile();
  }
}
