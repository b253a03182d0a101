// Stand-in for the IDE platform's com.intellij.codeInspection.LocalInspectionToolSession: one inspection pass over a
// file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;

public class LocalInspectionToolSession {
  private final PsiFile file;

  public LocalInspectionToolSession(PsiFile file) {
    this.file = file;
  }

  public PsiFile getFile() {
    return file;
  }
}
