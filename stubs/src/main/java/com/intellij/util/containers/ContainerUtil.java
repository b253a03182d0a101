// Stand-in for the IDE platform's com.intellij.util.containers.ContainerUtil: the collection helpers the plug-in calls.
// The soft-valued maps hold their values strongly here.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  /**
   * The platform's concurrent weak map does not serialize its calls. A synchronized map runs every
   * call under one lock, so the caller must hold that lock while iterating, or a concurrent change
   * may throw ConcurrentModificationException.
   */
  public static <K, V> Map<K, V> createConcurrentWeakMap() {
    return Collections.synchronizedMap(new WeakHashMap<>());
  }

  public static <K, V> Map<K, V> createConcurrentWeakKeySoftValueMap() {
    return Collections.synchronizedMap(new WeakHashMap<>());
  }

  public static <K, V> Map<K, V> createSoftValueMap() {
    return Collections.synchronizedMap(new HashMap<>());
  }

  public static <T, V> List<V> map(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(items.size());
    for (T item : items) {
      result.add(mapping.apply(item));
    }
    return result;
  }

  public static <T> List<T> filter(Collection<? extends T> items, Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      if (condition.value(item)) result.add(item);
    }
    return result;
  }

  public static <T> List<T> flatten(Collection<? extends Collection<? extends T>> collections) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> c : collections) {
      result.addAll(c);
    }
    return result;
  }

  public static <T> List<T> sorted(Collection<? extends T> items, Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(items);
    result.sort(comparator);
    return result;
  }

  public static <T> void addIfNotNull(Collection<? super T> result, @Nullable T element) {
    if (element != null) result.add(element);
  }
}
