// Stand-in for the IDE platform's com.intellij.psi.impl.source.PsiPlainTextFileImpl: a plain text file, its
// paragraphs (text between blank lines) as text leaves and the whitespace between them as whitespace leaves.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.tree.PsiPlainTextImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class PsiPlainTextFileImpl extends PsiElementBase implements PsiFile {
  private static final Pattern PARAGRAPH_GAP = Pattern.compile("\\s*\\n\\s*\\n\\s*|^\\s+|\\s+$");

  private final FileViewProvider viewProvider;
  private final String text;
  private final PsiElement[] children;

  public PsiPlainTextFileImpl(FileViewProvider viewProvider, String text) {
    super(null, new TextRange(0, text.length()));
    this.viewProvider = viewProvider;
    this.text = text;
    // The platform gives a plain text file a single plain text leaf over its whole text, but this
    // stub splits it at blank lines: "a\n\nb" gives a text leaf "a", a whitespace leaf "\n\n" and
    // a text leaf "b".
    List<PsiElement> leaves = new ArrayList<>();
    int start = 0;
    Matcher gap = PARAGRAPH_GAP.matcher(text);
    while (gap.find()) {
      if (gap.end() == gap.start()) continue;
      if (gap.start() > start) leaves.add(new PsiPlainTextImpl(this, new TextRange(start, gap.start())));
      leaves.add(new PsiWhiteSpaceImpl(this, new TextRange(gap.start(), gap.end())));
      start = gap.end();
    }
    if (start < text.length()) leaves.add(new PsiPlainTextImpl(this, new TextRange(start, text.length())));
    this.children = leaves.toArray(EMPTY_ARRAY);
  }

  @Override
  public Language getLanguage() {
    return PlainTextLanguage.INSTANCE;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public PsiElement[] getChildren() {
    return children;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return viewProvider;
  }

  @Override
  public Project getProject() {
    return viewProvider.getManager().getProject();
  }

  @Override
  public @Nullable PsiElement findElementAt(int offset) {
    for (PsiElement child : children) {
      if (child.getTextRange().getStartOffset() <= offset && offset < child.getTextRange().getEndOffset()) return child;
    }
    return null;
  }
}
