// Stand-in for the IDE platform's com.intellij.psi.PsiManager: the syntax trees of a project.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class PsiManager {
  private final Project project;

  public PsiManager(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
