// Stand-in for the IDE platform's com.intellij.openapi.util.Condition: a predicate.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
  boolean value(T t);
}
