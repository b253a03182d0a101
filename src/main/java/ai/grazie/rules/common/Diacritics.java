/*
 * Strips diacritics by decomposing text to NFD and deleting the combining marks, and lists each
 * plain Latin letter with its accented variants; the method does not use that table.
 */
package ai.grazie.rules.common;

import java.text.Normalizer;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Letters with diacritics and their plain forms.
 */
public final class Diacritics {
  /** Each plain letter with the letters that carry a diacritic on it */
  public static final Map<Character, String> normal2DiacriticChars = Map.ofEntries(
    Map.entry('a', "àáâäãåā"), Map.entry('A', "ÀÁÂÄÃÅĀ"),
    Map.entry('c', "çčć"), Map.entry('C', "ÇČĆ"),
    Map.entry('e', "èéêëēė"), Map.entry('E', "ÈÉÊËĒĖ"),
    Map.entry('i', "ìíîïī"), Map.entry('I', "ÌÍÎÏĪ"),
    Map.entry('n', "ñń"), Map.entry('N', "ÑŃ"),
    Map.entry('o', "òóôöõøō"), Map.entry('O', "ÒÓÔÖÕØŌ"),
    Map.entry('s', "šś"), Map.entry('S', "ŠŚ"),
    Map.entry('u', "ùúûüū"), Map.entry('U', "ÙÚÛÜŪ"),
    Map.entry('y', "ýÿ"), Map.entry('Y', "ÝŸ"),
    Map.entry('z', "žźż"), Map.entry('Z', "ŽŹŻ"));

  /**
   * Runs of marks go in one replacement, so stacked accents on a letter vanish together.
   */
  private static final Pattern combiningMarks = Pattern.compile("\\p{M}+");

  private Diacritics() {
  }

  /** "café" → "cafe" */
  public static String removeDiacritics(String text) {
    // NFD turns "é" into "e" plus a combining acute; "ø" has no decomposition and stays.
    return combiningMarks.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
  }
}
