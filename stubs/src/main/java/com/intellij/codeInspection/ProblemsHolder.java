// Stand-in for the IDE platform's com.intellij.codeInspection.ProblemsHolder: collects the problems an inspection
// registers on one file.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final PsiFile file;
  private final List<ProblemDescriptor> results = new ArrayList<>();

  /**
   * onTheFly is ignored here, unlike the platform, which keeps it for isOnTheFly.
   */
  public ProblemsHolder(PsiFile file, boolean onTheFly) {
    this.file = file;
  }

  public PsiFile getFile() {
    return file;
  }

  public void registerProblem(PsiElement element, TextRange rangeInElement, String descriptionTemplate, LocalQuickFix... fixes) {
    results.add(new ProblemDescriptor(element, rangeInElement, descriptionTemplate, fixes));
  }

  public List<ProblemDescriptor> getResults() {
    return results;
  }
}
