package ai.grazie.rules.common;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for grammatical features (case, number, gender…), where null means "not known".
 */
public final class FeatureUtil {
  private FeatureUtil() {
  }

  /** Unknown values are compatible with anything, known ones only with themselves. */
  public static <T> boolean areCompatible(@Nullable T a, @Nullable T b) {
    return a == null || b == null || a.equals(b);
  }

  /** The known one of two compatible values. */
  @Nullable
  public static <T> T unifyValues(@Nullable T a, @Nullable T b) {
    return a != null ? a : b;
  }

  @Nullable
  public static <T> T singleOrNull(Collection<T> values) {
    return values.size() == 1 ? values.iterator().next() : null;
  }

  /** The first constant whose name is one of the parts, e.g. of a tag split at ":". */
  @Nullable
  public static <E extends Enum<E>> E findEnumConstant(Collection<String> parts, E[] constants) {
    for (E constant : constants) {
      for (String part : parts) {
        if (Objects.equals(part, constant.name())) return constant;
      }
    }
    return null;
  }
}
