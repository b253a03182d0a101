// Stand-in for the IDE platform's com.intellij.psi.PsiFileFactory: builds a file's syntax tree from its text. This host
// knows plain text only: paragraphs (text between blank lines) as text leaves, the whitespace between them as
// whitespace leaves.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;

public class PsiFileFactory {
  private final PsiManager manager;

  private PsiFileFactory(Project project) {
    this.manager = new PsiManager(project);
  }

  public static PsiFileFactory getInstance(Project project) {
    return new PsiFileFactory(project);
  }

  public PsiFile createFileFromText(String name, String text) {
    FileViewProvider provider = new FileViewProvider(manager, new VirtualFile(name));
    PsiFile file = new PsiPlainTextFileImpl(provider, text);
    provider.addFile(file);
    return file;
  }
}
