// Stand-in for the IDE platform's com.intellij.openapi.util.UserDataHolderBase: user data kept in a concurrent map.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class UserDataHolderBase implements UserDataHolder {
  private final Map<Key<?>, Object> data = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(Key<T> key) {
    return (T)data.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, @Nullable T value) {
    if (value == null) data.remove(key);
    else data.put(key, value);
  }
}
