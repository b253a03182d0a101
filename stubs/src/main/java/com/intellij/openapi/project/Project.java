// Stand-in for the IDE platform's com.intellij.openapi.project.Project: an open project, known by its name.
package com.intellij.openapi.project;

import com.intellij.openapi.util.UserDataHolderBase;

public class Project extends UserDataHolderBase {
  private final String name;

  public Project(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
