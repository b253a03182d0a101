// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.TextContentImpl: the text of one element with
// the markup characters (` and *) left out.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TextContentImpl extends UserDataHolderBase implements TextContent {
  private final TextDomain domain;
  private final PsiElement element;
  private final String text;
  /** The file offset of each text offset, and of the text's end. */
  private final int[] fileOffsets;
  private final int[] markupOffsets;

  /**
   * The platform builds this class from a list of tokens that mark text and markup, not from one
   * element's text.
   */
  public TextContentImpl(TextDomain domain, PsiElement element) {
    this.domain = domain;
    this.element = element;
    String source = element.getText();
    int start = element.getTextRange().getStartOffset();
    StringBuilder sb = new StringBuilder();
    List<Integer> files = new ArrayList<>();
    List<Integer> markup = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if (c == '`' || c == '*') {
        if (markup.isEmpty() || markup.get(markup.size() - 1) != sb.length()) markup.add(sb.length());
        continue;
      }
      sb.append(c);
      files.add(start + i);
    }
    files.add(start + source.length());
    this.text = sb.toString();
    this.fileOffsets = files.stream().mapToInt(Integer::intValue).toArray();
    this.markupOffsets = markup.stream().mapToInt(Integer::intValue).toArray();
  }

  @Override
  public TextDomain getDomain() {
    return domain;
  }

  @Override
  public PsiFile getContainingFile() {
    return element.getContainingFile();
  }

  @Override
  public PsiElement getCommonParent() {
    return element;
  }

  @Override
  public int textOffsetToFile(int textOffset) {
    return fileOffsets[textOffset];
  }

  @Override
  public TextRange textRangeToFile(TextRange textRange) {
    int start = textOffsetToFile(textRange.getStartOffset());
    // The end follows the last character of the range, not markup left out after it.
    int end = textRange.getLength() == 0 ? start : textOffsetToFile(textRange.getEndOffset() - 1) + 1;
    return new TextRange(start, end);
  }

  @Override
  public int[] markupOffsets() {
    return markupOffsets.clone();
  }

  @Override
  public WithMarkup replaceMarkupWith(char c) {
    StringBuilder sb = new StringBuilder();
    int[] original = new int[text.length() + markupOffsets.length + 1];
    int m = 0;
    for (int i = 0; i <= text.length(); i++) {
      while (m < markupOffsets.length && markupOffsets[m] == i) {
        original[sb.length()] = i;
        sb.append(c);
        m++;
      }
      original[sb.length()] = i;
      if (i < text.length()) sb.append(text.charAt(i));
    }
    String seq = sb.toString();
    return new WithMarkup() {
      @Override
      public int offsetToOriginal(int offset) {
        return original[offset];
      }

      @Override
      public int length() {
        return seq.length();
      }

      @Override
      public char charAt(int index) {
        return seq.charAt(index);
      }

      @Override
      public @NotNull CharSequence subSequence(int start, int end) {
        return seq.subSequence(start, end);
      }

      @Override
      public @NotNull String toString() {
        return seq;
      }
    };
  }

  @Override
  public int length() {
    return text.length();
  }

  @Override
  public char charAt(int index) {
    return text.charAt(index);
  }

  @Override
  public @NotNull CharSequence subSequence(int start, int end) {
    return text.subSequence(start, end);
  }

  @Override
  public @NotNull String toString() {
    return text;
  }
}
