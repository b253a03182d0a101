// Stand-in for the bundled grammar plug-in's com.intellij.grazie.ide.inspection.grammar.GrazieInspection: what the
// host's grammar inspection leaves unchecked. This host checks every file and element.
package com.intellij.grazie.ide.inspection.grammar;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import kotlin.jvm.functions.Function1;

public final class GrazieInspection {
  public static final Companion Companion = new Companion();

  private GrazieInspection() {
  }

  /** Whether checking is off for the element. */
  public static Function1<PsiElement, Boolean> getDisabledChecker(PsiFile file) {
    return element -> false;
  }

  public static final class Companion {
    private Companion() {
    }

    /** Whether the file is left out of grammar checking. */
    public boolean ignoreGrammarChecking(PsiFile file) {
      return false;
    }
  }
}
