/*
 * Reports which YAML rule scope names apply to a PSI element; implementations are looked up per
 * language.
 */
package com.intellij.ml.grazie.pro.yaml;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface YamlScopeProvider {
  @NotNull
  List<String> getApplicableScopes(@NotNull PsiElement element);
}
