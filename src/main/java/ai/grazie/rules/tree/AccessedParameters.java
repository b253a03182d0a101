package ai.grazie.rules.tree;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Records which parameters each rule reads while matching, on the current thread, between {@link #start()} and {@link #finish()}.
 */
public final class AccessedParameters {
  private static final ThreadLocal<AccessedParameters> current = new ThreadLocal<>();

  private final @Nullable AccessedParameters previous;
  private final Map<String, Set<Parameter>> byRule = new HashMap<>();
  /**
   * The rule being matched now, under which accesses are recorded.
   */
  public @Nullable String ruleId;
  /**
   * When set, reading a parameter is an error: the computation must depend on the tree structure only.
   */
  public boolean prohibitAccess;

  private AccessedParameters(@Nullable AccessedParameters previous) {
    this.previous = previous;
  }

  public static AccessedParameters start() {
    AccessedParameters result = new AccessedParameters(current.get());
    current.set(result);
    return result;
  }

  public static @Nullable AccessedParameters current() {
    return current.get();
  }

  public void accessed(Parameter parameter) {
    if (prohibitAccess) {
      throw new IllegalStateException("Parameter " + parameter.id() + " must not be accessed here");
    }
    byRule.computeIfAbsent(ruleId, __ -> new LinkedHashSet<>()).add(parameter);
  }

  /**
   * Ends the recording, giving back the previous one.
   * @return the parameters read, by rule id
   */
  public Map<String, Set<Parameter>> finish() {
    if (current.get() != this) {
      throw new IllegalStateException("Finishing parameter recording out of order");
    }
    if (previous == null) {
      current.remove();
    } else {
      current.set(previous);
    }
    return byRule;
  }
}
