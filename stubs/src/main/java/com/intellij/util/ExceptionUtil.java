// Stand-in for the IDE platform's com.intellij.util.ExceptionUtil: exception helpers.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /** Whether the exception or one of its causes is of the class. */
  public static boolean causedBy(@Nullable Throwable e, Class<?> klass) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (klass.isInstance(t)) return true;
      if (t.getCause() == t) break;
    }
    return false;
  }
}
