package com.intellij.ml.grazie.pro;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;

import java.util.List;

public final class SentenceTokenizer {
  private SentenceTokenizer() {
  }

  /**
   * The sentences of an English text, without the whitespace around them, with their ranges in the text.
   */
  public static List<Tokenizer.Token> tokenize(CharSequence text) {
    return StandardSentenceTokenizer.defaultFor(Language.ENGLISH).tokenize(text.toString());
  }
}
