// Stand-in for the IDE platform's com.intellij.openapi.util.UserDataHolder: an object carrying user data by key.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

public interface UserDataHolder {
  <T> @Nullable T getUserData(Key<T> key);

  <T> void putUserData(Key<T> key, @Nullable T value);
}
