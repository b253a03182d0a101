/*
 * Provides English spell checking on top of a Hunspell dictionary that is loaded once, when the
 * class is initialised. Suggestions from the dictionary are reordered by a weighted ranker before
 * being returned.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone;
import ai.grazie.rules.HunspellFacade;
import ai.grazie.spell.lists.hunspell.HunspellWordList;
import ai.grazie.spell.suggestion.ranker.JaroWinklerSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.LinearAggregatingSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.PhoneticSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.SuggestionRanker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnglishHunspell {
  private static final HunspellWordList HUNSPELL = HunspellFacade.loadHunspellWordList(Language.ENGLISH);
  /**
   * Suggestions are scored by combining Jaro–Winkler string similarity (weight 0.43) with Double
   * Metaphone sound similarity (weight 0.11).
   */
  private static final SuggestionRanker RANKER = new LinearAggregatingSuggestionRanker(Map.of(
    new JaroWinklerSuggestionRanker(), 0.43,
    new PhoneticSuggestionRanker(new DoubleMetaphone()), 0.11
  ));

  public static boolean isEnglishWord(String word, boolean caseSensitive) {
    return HUNSPELL.contains(word, caseSensitive);
  }
  /**
   * The ranked result is copied into a new ArrayList, so callers may modify it.
   */
  static List<String> getSpellerSuggestions(String word) {
    return new ArrayList<>(RANKER.rank(word, HUNSPELL.suggest(word)));
  }
}
