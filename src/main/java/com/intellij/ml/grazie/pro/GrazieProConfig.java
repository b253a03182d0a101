package com.intellij.ml.grazie.pro;

import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.TextStyle;

/**
 * The plug-in's settings: the text style whose rule choices apply.
 */
public final class GrazieProConfig {
  private static final GrazieProConfig INSTANCE = new GrazieProConfig();

  private volatile String textStyleId = TextStyle.Unspecified.id();

  private GrazieProConfig() {
  }

  public static GrazieProConfig get() {
    return INSTANCE;
  }

  /** The chosen style; an unknown id gives the unspecified style. */
  public TextStyle getTextStyle() {
    return TextStyle.styles(RuleClient.IDE).stream().filter(s -> s.id().equals(textStyleId)).findFirst().orElse(TextStyle.Unspecified);
  }

  public void setTextStyle(TextStyle style) {
    textStyleId = style.id();
  }
}
