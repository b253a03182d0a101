// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.TextExtractor: finds the natural-language text
// in syntax elements. This host knows plain text only: each text leaf is one text of the plain-text domain.
package com.intellij.grazie.text;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.PsiPlainTextImpl;

import java.util.List;
import java.util.Set;

public final class TextExtractor {
  private static final Key<TextContent> CONTENT = Key.create("text content");

  private TextExtractor() {
  }

  /** The texts at the element, each once: its own text when it is a text leaf of a checked domain. */
  public static List<TextContent> findUniqueTextsAt(PsiElement element, Set<TextContent.TextDomain> domains) {
    if (!(element instanceof PsiPlainTextImpl) || !domains.contains(TextContent.TextDomain.PLAIN_TEXT)) return List.of();
    TextContent content = element.getUserData(CONTENT);
    if (content == null) {
      element.putUserData(CONTENT, content = new TextContentImpl(TextContent.TextDomain.PLAIN_TEXT, element));
    }
    return List.of(content);
  }
}
