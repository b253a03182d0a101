package com.intellij.ml.grazie.pro;

import com.intellij.grazie.GrazieConfig;
import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextExtractor;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class HighlightingUtil {
  /**
   * Texts longer than this in total are not checked at all: the rules would take too long on them.
   */
  private static final int MAX_TEXT_LENGTH = 50_000;

  private HighlightingUtil() {
  }

  /**
   * String literals are not checked, as in the grammar checker's defaults.
   */
  public static Set<TextContent.TextDomain> checkedDomains() {
    return EnumSet.of(TextContent.TextDomain.COMMENTS, TextContent.TextDomain.DOCUMENTATION, TextContent.TextDomain.PLAIN_TEXT);
  }

  public static boolean isTooLargeText(List<TextContent> texts) {
    return texts.stream().mapToInt(TextContent::length).sum() > MAX_TEXT_LENGTH;
  }

  /**
   * The first English variant among the languages the grammar checker checks, or null if it checks no English.
   */
  public static @Nullable Lang activeEnglish() {
    return GrazieConfig.get().getAvailableLanguages().stream().filter(Lang::isEnglish).findFirst().orElse(null);
  }

  /**
   * The texts of the given domains in all files of the view provider, each once, in the order of the elements.
   */
  public static Set<TextContent> findAllTextContents(FileViewProvider viewProvider, Set<TextContent.TextDomain> domains) {
    Set<TextContent> result = new LinkedHashSet<>();
    for (PsiFile file : viewProvider.getAllFiles()) {
      collectTexts(file, domains, result);
    }
    return result;
  }

  private static void collectTexts(PsiElement element, Set<TextContent.TextDomain> domains, Set<TextContent> result) {
    result.addAll(TextExtractor.findUniqueTextsAt(element, domains));
    for (PsiElement child : element.getChildren()) {
      collectTexts(child, domains, result);
    }
  }
}
