/*
 * Connects spelling dictionaries to two consumers. It registers a factory so that LanguageTool's
 * Hunspell builds its dictionaries with Lucene's Hunspell, wrapped in LanguageTool's
 * HunspellDictionary interface. It also loads the Hunspell word list for a language from
 * resources. The two paths share only the static loader field, which the word-list path uses.
 */
package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.util.EmptyContinuation;
import ai.grazie.spell.lists.hunspell.HunspellWordList;
import ai.grazie.spell.utils.DictionaryResources;
import ai.grazie.utils.mpp.FromResourcesDataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.SortingStrategy;
import org.jetbrains.annotations.NotNull;
import org.languagetool.rules.spelling.hunspell.Hunspell;
import org.languagetool.rules.spelling.hunspell.HunspellDictionary;

public class HunspellFacade {
  private static final FromResourcesDataLoader LOADER = FromResourcesDataLoader.INSTANCE;

  /**
   * Makes LanguageTool's Hunspell load its dictionaries through Lucene's implementation. Parse
   * errors are rethrown unchecked because the factory can declare only I/O errors.
   */
  public static void installLuceneHunspellToLanguageTool() {
    Hunspell.setHunspellStreamFactory((String language, InputStream dic, InputStream aff) -> {
      try {
        return loadLuceneHunspell(dic, aff);
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Lucene's Dictionary reads the affix stream and a list holding the one dictionary stream; false
   * turns off case-ignoring, and the in-memory sorting strategy sorts entries in memory.
   */
  private static HunspellDictionary loadLuceneHunspell(InputStream dic, InputStream aff) throws IOException, ParseException {
    Dictionary dictionary = new Dictionary(
      aff,
      List.of(dic),
      false,
      SortingStrategy.inMemory()
    );
    org.apache.lucene.analysis.hunspell.Hunspell speller = new org.apache.lucene.analysis.hunspell.Hunspell(dictionary);

    // The wrapper is read-only: add throws, close does nothing and isClosed stays false. spell and
    // suggest delegate to the Lucene speller.
    return new HunspellDictionary() {
      @Override
      public boolean spell(String word) {
        return speller.spell(word);
      }

      @Override
      public void add(String word) {
        throw new UnsupportedOperationException();
      }

      @Override
      public List<String> suggest(String word) {
        return speller.suggest(word);
      }

      @Override
      public void close() {

      }

      @Override
      public boolean isClosed() {
        return false;
      }
    };
  }

  @NotNull
  public static HunspellWordList loadHunspellWordList(Language language) {
    // The resource path is /dictionary/ plus the language's ISO code; a null result fails here
    // with NullPointerException instead of being returned, and the cast requires a Hunspell word
    // list.
    return (HunspellWordList) Objects.requireNonNull(
      DictionaryResources.INSTANCE.getHunspellDict("/dictionary/" + language.getIso(), LOADER, EmptyContinuation.INSTANCE));
  }
}
