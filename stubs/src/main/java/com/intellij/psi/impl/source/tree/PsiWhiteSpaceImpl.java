// Stand-in for the IDE platform's com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl: a leaf of whitespace.
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.PsiElementBase;

public class PsiWhiteSpaceImpl extends PsiElementBase implements PsiWhiteSpace {
  public PsiWhiteSpaceImpl(PsiElement parent, TextRange range) {
    super(parent, range);
  }
}
