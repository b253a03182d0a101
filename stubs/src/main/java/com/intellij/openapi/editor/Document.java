// Stand-in for the IDE platform's com.intellij.openapi.editor.Document: the editable text of a file.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class Document {
  private final StringBuilder text;

  public Document(CharSequence text) {
    this.text = new StringBuilder(text);
  }

  public @NotNull String getText() {
    return text.toString();
  }

  public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
  }
}
