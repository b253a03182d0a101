/*
 * Runs StyleInspection's visitor over every PSI element of a plain-text file and reads back the
 * problems it registers in a ProblemsHolder. check builds the file, the holder and the visitor,
 * then walks the tree; inspect turns each problem into 'range text: description [fix names]'. The
 * text style is global configuration, so resetStyle sets it back to Unspecified after each test
 * and later tests start from the same state.
 */
package com.intellij.ml.grazie.pro.style;

import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.TextStyle;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ml.grazie.pro.GrazieProConfig;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StyleInspectionTest {
  @AfterEach
  void resetStyle() {
    GrazieProConfig.get().setTextStyle(TextStyle.Unspecified);
  }

  /**
   * Walks depth-first, visiting each element before its children, so the visitor sees the whole
   * tree once.
   */
  private static void walk(PsiElement element, PsiElementVisitor visitor) {
    element.accept(visitor);
    for (PsiElement child : element.getChildren()) walk(child, visitor);
  }

  private static ProblemsHolder check(String text) {
    PsiFile file = PsiFileFactory.getInstance(new Project("test")).createFileFromText("notes.txt", text);
    // The false flag marks the holder as not on the fly, like the visitor built below, which makes
    // this a batch run.
    ProblemsHolder holder = new ProblemsHolder(file, false);
    walk(file, new StyleInspection().buildVisitor(holder, false, new LocalInspectionToolSession(file)));
    return holder;
  }

  private static List<String> inspect(String text) {
    // getTextRangeInElement is relative to the problem's element, so the range is cut from that
    // element's text and not from the whole file.
    return check(text).getResults().stream()
      .map(p -> p.getTextRangeInElement().substring(p.getPsiElement().getText()) + ": " + p.getDescriptionTemplate() + " " +
                Arrays.stream(p.getFixes()).map(LocalQuickFix::getName).toList())
      .toList();
  }

  @Test
  void batchInspectionRegistersTheChosenStyleProblemsWithFixes() {
    String text = "Fine.\n\nWe need a number of tests.";
    // The unspecified style leaves the style guide rules off.
    assertEquals(List.of(), inspect(text));

    // Picks the style with this id from those offered to the IDE client; orElseThrow fails the
    // test if that style is absent.
    GrazieProConfig.get().setTextStyle(TextStyle.styles(RuleClient.IDE).stream().filter(s -> s.id().equals("Microsoft")).findFirst().orElseThrow());
    assertEquals(List.of("a number of: Consider using 'some' instead of 'a number of'. (by Microsoft style guide) [Replace with 'some']"),
                 inspect(text));

    // The fix replaces the problem's range in the file's document.
    ProblemsHolder holder = check(text);
    // A fresh check is needed because inspect keeps only strings and drops the descriptors whose
    // fixes are applied here.
    ProblemDescriptor problem = holder.getResults().getFirst();
    problem.getFixes()[0].applyFix(holder.getFile().getProject(), problem);
    assertEquals("Fine.\n\nWe need some tests.", holder.getFile().getViewProvider().getDocument().getText());
  }
}
