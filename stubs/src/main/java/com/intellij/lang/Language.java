// Stand-in for the IDE platform's com.intellij.lang.Language: a language of files and elements, known by its id.
package com.intellij.lang;

public abstract class Language {
  /** Stands for any language where extensions are registered. */
  public static final Language ANY = new Language("") {};

  private final String id;

  protected Language(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }

  @Override
  public String toString() {
    return "Language: " + id;
  }
}
