/*
 * Pairs a reason text with a non-empty, ordered set of allowed constants of one enum. isRestricted
 * reports whether the set leaves out any constant of that enum. The factories keep argument order
 * in a LinkedHashSet, and derive keeps the reason while replacing the set.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public record FeatureRestriction<T extends Enum<T>>(@NotNull String reason, @NotNull Set<T> allowed) {
  public FeatureRestriction {
      // These checks run only when assertions are enabled. An EnumSet or a LinkedHashSet gives a
      // stable iteration order.
      assert allowed instanceof EnumSet || allowed instanceof LinkedHashSet : "Non-ordered set " + allowed.getClass();
      assert allowed.size() > 0 : "No features allowed";
  }

  public boolean isRestricted() {
      // The enum is found through the first element, which requires a non-empty set. For example,
      // two allowed constants of a three-constant enum give true.
      return allowed.size() < allowed.iterator().next().getDeclaringClass().getEnumConstants().length;
  }

  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(@NotNull Node reason, @NotNull T... allowed) {
      // The reason is taken from the node's quotedPresentableText.
      return new FeatureRestriction<>(reason.quotedPresentableText(), new LinkedHashSet<>(List.of(allowed)));
  }

  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(@NotNull String reason, @NotNull T... allowed) {
      return new FeatureRestriction<>(reason, new LinkedHashSet<>(List.of(allowed)));
  }

  public FeatureRestriction<T> derive(Set<T> allowed) {
      return new FeatureRestriction<>(reason, allowed);
  }
}
