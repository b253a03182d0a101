// Stand-in for the IDE platform's com.intellij.psi.impl.source.tree.PsiPlainTextImpl: a leaf of plain text.
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class PsiPlainTextImpl extends PsiElementBase {
  public PsiPlainTextImpl(PsiElement parent, TextRange range) {
    super(parent, range);
  }
}
