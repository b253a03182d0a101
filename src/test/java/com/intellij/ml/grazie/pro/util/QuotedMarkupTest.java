/*
 * Checks that QuotedMarkup turns inline code markup in a TextContent into quoted text, splits that
 * text into sentences and maps quoted ranges back to the content. content makes a plain-text file
 * and takes the first plain-text TextContent found at its first child.
 */
package com.intellij.ml.grazie.pro.util;

import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextExtractor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class QuotedMarkupTest {
  private static TextContent content(String text) {
    PsiFile file = PsiFileFactory.getInstance(new Project("test")).createFileFromText("notes.txt", text);
    // get(0) throws if no plain-text content is found at that element.
    return TextExtractor.findUniqueTextsAt(file.getChildren()[0], EnumSet.of(TextContent.TextDomain.PLAIN_TEXT)).get(0);
  }

  @Test
  void markupBecomesQuotesAndMapsBack() {
    TextContent content = content("Press `Save`. Then close the dialog.");
    QuotedMarkup quoted = QuotedMarkup.createFrom(content);
    assertEquals("Press \"Save\". Then close the dialog.", quoted.seq().toString());
    // The quotes close the first sentence as quoted text would.
    assertEquals("Press \"Save\".", quoted.sentences().get(0).getToken());
    assertEquals(2, quoted.sentences().size());
    // "Save" with its quotes is [6, 12) in the quoted text and "Save" [6, 10) in the content.
    assertEquals(new TextRange(6, 10), quoted.quotedToOriginal(new TextRange(6, 12)));
    // A second call on the same content returns the same object instead of building a new one, and
    // text with nothing to quote gives null.
    assertSame(quoted, QuotedMarkup.createFrom(content));

    assertNull(QuotedMarkup.createFrom(content("No markup here.")));
  }
}
