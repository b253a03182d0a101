// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.TextContent: the natural-language text of some
// syntax elements, with its offsets mapped back to the file and the places where markup was left out.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface TextContent extends CharSequence, UserDataHolder {
  enum TextDomain {COMMENTS, DOCUMENTATION, LITERALS, PLAIN_TEXT}

  TextDomain getDomain();

  PsiFile getContainingFile();

  /** The smallest element holding the whole text. */
  PsiElement getCommonParent();

  int textOffsetToFile(int textOffset);

  TextRange textRangeToFile(TextRange textRange);

  /** The offsets in this text where markup was left out, ascending. */
  int[] markupOffsets();

  /** This text with the character put where markup was left out. */
  WithMarkup replaceMarkupWith(char c);

  interface WithMarkup extends CharSequence {
    /** The offset in the original text of an offset in this one. */
    int offsetToOriginal(int offset);
  }
}
