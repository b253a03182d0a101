// Stand-in for the IDE platform's com.intellij.psi.util.CachedValuesManager: values cached in the user data of the
// holder, one per kind of provider. Files never change in this host, so a value is never dropped.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class CachedValuesManager {
  private static final Map<Class<?>, Key<?>> keys = new ConcurrentHashMap<>();
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();

  private CachedValuesManager() {
  }

  public static CachedValuesManager getManager(Project project) {
    return INSTANCE;
  }

  public <T> T getCachedValue(UserDataHolder holder, CachedValueProvider<T> provider) {
    return cached(holder, provider.getClass(), () -> provider.compute().getValue());
  }

  public static <E extends PsiElement, T> T getProjectPsiDependentCache(E element, Function<? super E, ? extends T> provider) {
    return cached(element, provider.getClass(), () -> provider.apply(element));
  }

  @SuppressWarnings("unchecked")
  private static <T> T cached(UserDataHolder holder, Class<?> providerClass, java.util.function.Supplier<T> compute) {
    Key<T> key = (Key<T>)keys.computeIfAbsent(providerClass, c -> Key.create("cached value of " + c.getName()));
    synchronized (holder) {
      T value = holder.getUserData(key);
      if (value == null) {
        value = compute.get();
        holder.putUserData(key, value);
      }
      return value;
    }
  }
}
