// Stand-in for the IDE platform's com.intellij.openapi.util.text.StringUtil: the string helpers the plug-in calls.
package com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {
  }

  /** The part before the last dot ("a.b.c" gives "a.b"), or "" when there is no dot. */
  public static String getPackageName(String fqName) {
    int dot = fqName.lastIndexOf('.');
    return dot < 0 ? "" : fqName.substring(0, dot);
  }
}
