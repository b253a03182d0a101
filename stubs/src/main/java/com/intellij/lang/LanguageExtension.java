// Stand-in for the IDE platform's com.intellij.lang.LanguageExtension: the implementations of an extension point per
// language, shared by every instance for the point's name. This host has no plug-in descriptors; implementations are
// registered explicitly.
package com.intellij.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanguageExtension<T> {
  private static final Map<String, Map<Language, List<Object>>> points = new ConcurrentHashMap<>();

  private final Map<Language, List<Object>> explicit;

  public LanguageExtension(String epName) {
    this.explicit = points.computeIfAbsent(epName, __ -> new ConcurrentHashMap<>());
  }

  public void addExplicitExtension(Language language, T extension) {
    explicit.computeIfAbsent(language, __ -> new CopyOnWriteArrayList<>()).add(extension);
  }

  public void removeExplicitExtension(Language language, T extension) {
    explicit.getOrDefault(language, new ArrayList<>()).remove(extension);
  }

  /** The implementations for the language, then those for any language. */
  @SuppressWarnings("unchecked")
  public List<T> allForLanguageOrAny(Language language) {
    List<T> result = new ArrayList<>((List<T>)explicit.getOrDefault(language, List.of()));
    if (language != Language.ANY) result.addAll((List<T>)explicit.getOrDefault(Language.ANY, List.of()));
    return result;
  }
}
