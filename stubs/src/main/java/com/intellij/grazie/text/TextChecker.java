// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.TextChecker: an extension that offers rules and
// checks texts.
package com.intellij.grazie.text;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public abstract class TextChecker {
  public abstract @NotNull Collection<? extends Rule> getRules(@NotNull Locale locale);

  public abstract @NotNull Collection<? extends TextProblem> check(@NotNull TextContent content);
}
