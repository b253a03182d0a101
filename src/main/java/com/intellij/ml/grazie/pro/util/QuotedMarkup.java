/*
 * Builds a copy of a TextContent with each markup piece replaced by a double quote, tokenizes that
 * copy into sentences, and maps ranges in the copy back to the original text.
 */
package com.intellij.ml.grazie.pro.util;

import ai.grazie.nlp.tokenizer.Tokenizer;

import com.intellij.grazie.text.TextContent;
import com.intellij.ml.grazie.pro.SentenceTokenizer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record QuotedMarkup(TextContent.WithMarkup seq, TextContent original, List<Tokenizer.Token> sentences) {
  private static final Key<QuotedMarkup> quotedText = Key.create("grazie pro quoted text");

  public static @Nullable QuotedMarkup createFrom(TextContent content) {
    // The result is cached in the content's user data, so repeated calls return the same instance;
    // content without markup gives null and caches nothing.
    QuotedMarkup result = content.getUserData(quotedText);
    if (result == null) {
      if (content.markupOffsets().length == 0) return null;

      var seq = content.replaceMarkupWith('"');
      content.putUserData(quotedText, result = new QuotedMarkup(seq, content, SentenceTokenizer.tokenize(seq)));
    }
    return result;
  }

  public com.intellij.openapi.util.TextRange quotedToOriginal(com.intellij.openapi.util.TextRange range) {
    // Both ends are mapped separately through offsetToOriginal.
    return new TextRange(seq.offsetToOriginal(range.getStartOffset()), seq.offsetToOriginal(range.getEndOffset()));
  }
}
