// Stand-in for the IDE platform's com.intellij.util.containers.ConcurrentFactoryMap: a concurrent map that computes a
// missing value on get.
package com.intellij.util.containers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ConcurrentFactoryMap {
  private ConcurrentFactoryMap() {
  }

  public static <K, V> Map<K, V> createMap(Function<? super K, ? extends V> computeValue) {
    return new ConcurrentHashMap<>() {
      @Override
      @SuppressWarnings("unchecked")
      public V get(Object key) {
        V value = super.get(key);
        if (value != null) return value;
        // Computed outside the map's lock, so the computation may itself read this map.
        V computed = computeValue.apply((K)key);
        V previous = putIfAbsent((K)key, computed);
        return previous != null ? previous : computed;
      }
    };
  }
}
