package ai.grazie.rules.util;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parses many sentences at once.
 */
public interface BatchParser<T> {
  /**
   * @return the result for each distinct sentence, keyed by the sentence text
   */
  LinkedHashMap<String, T> parse(List<String> sentences);
}
