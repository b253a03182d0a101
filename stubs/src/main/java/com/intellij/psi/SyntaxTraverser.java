// Stand-in for the IDE platform's com.intellij.psi.SyntaxTraverser: walks syntax trees.
package com.intellij.psi;

import com.intellij.util.containers.JBIterable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class SyntaxTraverser {
  private static final Api PSI_API = new Api();

  private SyntaxTraverser() {
  }

  public static Api psiApi() {
    return PSI_API;
  }

  public static final class Api {
    /** The element itself, then its parents up to the file; nothing for null. */
    public JBIterable<PsiElement> parents(@Nullable PsiElement element) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement e = element; e != null; e = e.getParent()) {
        result.add(e);
      }
      return JBIterable.from(result);
    }
  }
}
