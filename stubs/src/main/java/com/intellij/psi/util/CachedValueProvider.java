// Stand-in for the IDE platform's com.intellij.psi.util.CachedValueProvider: computes a value to cache, with what it
// depends on.
package com.intellij.psi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable Result<T> compute();

  class Result<T> {
    private final T value;

    public Result(T value, Object... dependencies) {
      // Nothing changes in this host, so what the value depends on is not kept.
      this.value = value;
    }

    public static <T> Result<T> create(T value, Object... dependencies) {
      return new Result<>(value, dependencies);
    }

    public T getValue() {
      return value;
    }
  }
}
