// Stand-in for the IDE platform's com.intellij.psi.PsiWhiteSpace: a leaf of whitespace.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
