package ai.grazie.rules.common;

import java.util.List;

/**
 * Helpers for composing rule messages.
 */
public final class MessageUtil {
  private MessageUtil() {
  }

  /**
   * Joins the items with the separator, the last two with the last separator: ["a", "b", "c"] with
   * ", " and " or " gives "a, b or c".
   */
  public static String coordinate(List<String> items, String separator, String lastSeparator) {
    if (items.size() < 2) return String.join("", items);
    return String.join(separator, items.subList(0, items.size() - 1)) + lastSeparator + items.getLast();
  }
}
