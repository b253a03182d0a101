// Stand-in for the IDE platform's com.intellij.psi.FileViewProvider: the syntax trees built over one file (here one).
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class FileViewProvider extends UserDataHolderBase {
  private final PsiManager manager;
  private final VirtualFile virtualFile;
  private final List<PsiFile> files = new ArrayList<>();
  private Document document;

  public FileViewProvider(PsiManager manager, VirtualFile virtualFile) {
    this.manager = manager;
    this.virtualFile = virtualFile;
  }

  public PsiManager getManager() {
    return manager;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  public List<PsiFile> getAllFiles() {
    return files;
  }

  /** The document of the file's text, made from its first tree. */
  public @Nullable Document getDocument() {
    return document;
  }

  void addFile(PsiFile file) {
    files.add(file);
    if (document == null) document = new Document(file.getText());
  }
}
