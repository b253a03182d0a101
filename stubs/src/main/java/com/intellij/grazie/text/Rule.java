// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.Rule: a rule a text checker offers, with its
// settings entry.
package com.intellij.grazie.text;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class Rule {
  private final String globalId;
  private final String presentableName;
  private final String category;

  protected Rule(String globalId, String presentableName, String category) {
    this.globalId = globalId;
    this.presentableName = presentableName;
    this.category = category;
  }

  public String getGlobalId() {
    return globalId;
  }

  public String getPresentableName() {
    return presentableName;
  }

  public List<String> getCategories() {
    return List.of(category);
  }

  public abstract @NotNull String getDescription();

  public boolean isEnabledByDefault() {
    return true;
  }
}
