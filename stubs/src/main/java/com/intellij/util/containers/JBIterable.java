// Stand-in for the IDE platform's com.intellij.util.containers.JBIterable: an iterable with lookups.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JBIterable<E> implements Iterable<E> {
  private final List<E> items;

  private JBIterable(List<E> items) {
    this.items = items;
  }

  public static <E> JBIterable<E> from(List<E> items) {
    return new JBIterable<>(items);
  }

  /** The first element meeting the condition, or null. */
  public @Nullable E find(Condition<? super E> condition) {
    for (E e : items) {
      if (condition.value(e)) return e;
    }
    return null;
  }

  @Override
  public @NotNull Iterator<E> iterator() {
    return items.iterator();
  }
}
