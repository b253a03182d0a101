// Stand-in for the IDE platform's com.intellij.codeInspection.ProblemDescriptor: a problem registered on an element.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public record ProblemDescriptor(PsiElement getPsiElement, TextRange getTextRangeInElement, String getDescriptionTemplate,
                                LocalQuickFix[] getFixes) {
}
