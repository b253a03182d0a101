/*
 * Turns LanguageTool token readings into tree readings. It drops sentence-end tags, turns empty
 * tags and lemmas into null, and collapses "NN:" subtags to NN. It then skips readings with
 * neither tag nor lemma, removes a few readings for particular words, and keeps equal readings
 * once. The result is an unmodifiable copy.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;

class EnglishTagger extends LTTagger {
  EnglishTagger(Language language) {
    super(language);
  }

  @Override
  public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
    List<Tree.Reading> result = new ArrayList<>();

    for (AnalyzedToken reading : token.getReadings()) {
      String pos = reading.getPOSTag();
      if ("SENT_END".equals(pos)) continue;
      pos = pos == null || pos.isEmpty() ? null : fixPOS(pos);
      String lemma = reading.getLemma();
      lemma = lemma == null || lemma.isEmpty() ? null : lemma;
      if (pos == null && lemma == null) continue;

      Tree.Reading converted = new Tree.Reading(pos, lemma);
      // After collapsing, "NN:UN" and "NN" with the same lemma are equal and are kept once.
      if (!shouldRemoveReading(converted, token.getToken()) && !result.contains(converted)) {
        result.add(converted);
      }
    }
    return List.copyOf(result);
  }

  private static boolean shouldRemoveReading(Tree.Reading reading, String form) {
    // The lemma "prex" is kept only when the token itself is "prex", in any case.
    if ("prex".equals(reading.lemma())) {
      return !form.equalsIgnoreCase("prex");
    }
    // Removes the adjective reading of "test" and the noun reading of "optimise".
    return "test".equalsIgnoreCase(form) && "JJ".equals(reading.pos()) ||
           "optimise".equalsIgnoreCase(form) && "NN".equals(reading.pos());
  }

  @Nullable
  private static String fixPOS(@Nullable String pos) {
    // For example "NN:UN" becomes "NN". Other tags are returned unchanged.
    return pos != null && pos.startsWith("NN:") ? "NN" : pos;
  }
}
