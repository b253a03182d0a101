/*
 * Reports style problems found by StyleAnnotator as inspection problems with replacement quick
 * fixes, but only during batch inspection runs. buildVisitor first returns an empty visitor in
 * three cases: the tool is functionally disabled, the run is on-the-fly, or the file is excluded
 * from grammar checking. Otherwise it computes the checked text domains and the disabled-check
 * predicate once per file. The returned visitor then reuses both for every element it visits.
 */
package com.intellij.ml.grazie.pro.style;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.grazie.ide.inspection.grammar.GrazieInspection;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextExtractor;
import com.intellij.grazie.text.TextProblem;
import com.intellij.ml.grazie.pro.HighlightingUtil;
import com.intellij.ml.grazie.pro.utils.GrazieUtilsKt;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public class StyleInspection extends LocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
    if (GrazieUtilsKt.isFunctionallyDisabled()) return PsiElementVisitor.EMPTY_VISITOR;

    // Only batch (non-on-the-fly) inspection runs are handled here
    if (isOnTheFly) return PsiElementVisitor.EMPTY_VISITOR;

    PsiFile file = holder.getFile();
    if (GrazieInspection.Companion.ignoreGrammarChecking(file)) return PsiElementVisitor.EMPTY_VISITOR;

    Set<TextContent.TextDomain> domains = HighlightingUtil.checkedDomains();
    Function1<PsiElement, Boolean> areChecksDisabled = GrazieInspection.getDisabledChecker(file);

    return new PsiElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof PsiWhiteSpace) return;

        if (areChecksDisabled.invoke(element)) return;

        // Oversized text groups make the whole element be skipped, not only the large group.
        List<TextContent> uniqueTexts = TextExtractor.findUniqueTextsAt(element, domains);
        if (HighlightingUtil.isTooLargeText(uniqueTexts)) return;

        for (TextContent group : uniqueTexts) {
          PsiElement commonParent = group.getCommonParent();
          // The analyzer's ranges are file offsets, while registerProblem wants ranges inside
          // commonParent; with the parent at 100, a problem at 105..110 becomes 5..10.
          int commonParentOffset = commonParent.getTextRange().getStartOffset();

          // analyze yields a map whose values are lists of range/problem pairs; flatten merges
          // them so each pair is registered once.
          for (Pair<TextRange, TextProblem> pair : ContainerUtil.flatten(StyleAnnotator.analyze(group).values())) {
            TextProblem problem = pair.second;
            LocalQuickFix[] fixes = StyleAnnotator.getReplacementFixes(problem).toArray(LocalQuickFix.EMPTY_ARRAY);
            holder.registerProblem(commonParent, pair.first.shiftLeft(commonParentOffset), problem.getDescriptionTemplate(false), fixes);
          }
        }
      }
    };
  }
}
