package ai.grazie.rules.util.regex;

/**
 * Tests whole strings against a regular expression.
 */
public interface RegexMatcher {
  boolean matches(String s);
}
