// Stand-in for the IDE platform's com.intellij.codeInspection.LocalInspectionToolSession: one inspection pass over a
// file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;

public class LocalInspectionToolSession {
  public LocalInspectionToolSession(PsiFile file) {
  }
}
