// Stand-in for the IDE platform's com.intellij.openapi.vfs.VirtualFile: a file known by its name.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import org.jetbrains.annotations.Nullable;

public class VirtualFile extends UserDataHolderBase {
  private final String name;

  public VirtualFile(String name) {
    this.name = name;
  }

  /** The part of the name after the last dot, or null without one. */
  public @Nullable String getExtension() {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }
}
