package ai.grazie.rules.tree;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public sealed interface ActionSuggestion {
  /**
   * Rephrase and Shorten hold no state, so these constants act as shared instances. Being sealed,
   * the interface permits only the three types declared here.
   */
  ActionSuggestion REPHRASE = new Rephrase();
  ActionSuggestion SHORTEN = new Shorten();

  /**
   * Suggests rephrasing the sentence.
   */
  @ApiStatus.Internal
  final class Rephrase implements ActionSuggestion {}

  /**
   * Indicates that the match's text should be shortened.
   */
  @ApiStatus.Internal
  final class Shorten implements ActionSuggestion {}

  /**
   * Suggests changing a parameter.
   * @param suggestedValue the suggested value, or null if none
   */
  record ChangeParameter(Parameter parameter, @Nullable String suggestedValue) implements ActionSuggestion {}
}
