/*
 * Holds one rule example: a text with an error, optional messages, corrected texts and parameter
 * values. Every construction path ends in the canonical constructor, which rejects an error text
 * or any corrected text lacking a non-empty <b>...</b> selection; messages and parameters are not
 * checked.
 */
package ai.grazie.rules;

import ai.grazie.rules.tree.Parameter;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

public record Example(String errorText,
                      List<String> messages,
                      List<String> correctedTexts,
                      Map<Parameter, String> parameters) {
  /**
   * DOTALL lets the text around and inside the selection span lines, and .+ needs at least one
   * character between the tags, so "<b></b>" fails the check.
   */
  private static final Predicate<String> textWithMarkers = Pattern.compile(".*<b>.+</b>.*", Pattern.DOTALL).asMatchPredicate();

  /**
   * The second argument is a message unless it carries a selection: then it is the first corrected
   * text, as in {@code new Example("I <b>has</b> it", "I <b>have</b> it")}.
   */
  public Example(String errorText, String message, String... correctedTexts) {
    this(errorText, textWithMarkers.test(message) ? List.of() : List.of(message),
         textWithMarkers.test(message) ? StreamEx.of(message).append(correctedTexts).toList() : List.of(correctedTexts), Map.of());
  }

  /**
   * With no corrected texts the allMatch check passes on the empty list, so only the error text
   * needs a selection.
   */
  public Example(String errorText) {
    this(errorText, List.of(), List.of(), Map.of());
  }

  public Example(String errorText, String[] correctedTexts) {
    this(errorText, List.of(), List.of(correctedTexts), Map.of());
  }

  public Example(String errorText, List<String> correctedTexts, Map<Parameter, String> parameters) {
    this(errorText, List.of(), correctedTexts, parameters);
  }

  public Example(String errorText,
                 List<String> messages,
                 List<String> correctedTexts,
                 Map<Parameter, String> parameters) {
    // allMatch on an empty list is true, so an example without corrections needs only a selected
    // error text.
    if (!textWithMarkers.test(errorText) || !correctedTexts.stream().allMatch(textWithMarkers)) {
      throw new IllegalArgumentException("Examples should contain <b>...</b> selection");
    }

    this.errorText = errorText;
    this.messages = messages;
    this.correctedTexts = correctedTexts;
    this.parameters = parameters;
  }

  @Override
  public String toString() {
    // Messages and parameters are left out of the printed form.
    return "Example{" +
           "errorText='" + errorText + '\'' +
           ", correctedTexts=" + correctedTexts +
           '}';
  }
}
