/*
 * Turns LanguageTool's analysed readings for one token into the tree's reading list. Sentence-end
 * markers are dropped, empty tags and lemmas become null, any tag beginning with "NN:" is
 * collapsed to plain NN, and readings with neither a tag nor a lemma are discarded. A few readings
 * tied to specific word forms are then filtered out, and duplicates are skipped before an
 * immutable list is returned.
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
      if ("SENT_END".equals(pos)) {
        continue;
      }
      pos = pos != null && !pos.isEmpty() ? fixPOS(pos) : null;
      String lemma = reading.getLemma();
      lemma = lemma != null && !lemma.isEmpty() ? lemma : null;
      if (pos == null && lemma == null) {
        continue;
      }
      Tree.Reading converted = new Tree.Reading(pos, lemma);
      // The contains check keeps only the first of any equal converted readings, which can arise
      // after two NN: subtags collapse to NN.
      if (!shouldRemoveReading(converted, token.getToken()) && !result.contains(converted)) {
        result.add(converted);
      }
    }
    return List.copyOf(result);
  }

  /**
   * A "prex" lemma survives only when the form itself is "prex" in any case; a "test" form loses
   * its JJ reading and an "optimise" form loses its NN reading.
   */
  private static boolean shouldRemoveReading(Tree.Reading reading, String form) {
    if ("prex".equals(reading.lemma())) {
      return !form.equalsIgnoreCase("prex");
    }
    if ("test".equalsIgnoreCase(form) && "JJ".equals(reading.pos())) {
      return true;
    }
    if ("optimise".equalsIgnoreCase(form) && "NN".equals(reading.pos())) {
      return true;
    }
    return false;
  }
  
  /**
   * Only the NN: prefix is collapsed; other tags, such as NNS, pass through unchanged.
   */
  private static @Nullable String fixPOS(@Nullable String pos) {
    return pos != null && pos.startsWith("NN:") ? "NN" : pos;
  }
}
