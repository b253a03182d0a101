/*
 * Checks a tiny test dictionary after the Lucene Hunspell is installed into LanguageTool. The
 * dictionary must accept affixed words, reject an ill-formed one, suggest talked for talkd, and
 * refuse to add words.
 */
package ai.grazie.rules;

import java.net.URISyntaxException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.languagetool.rules.spelling.hunspell.Hunspell;
import org.languagetool.rules.spelling.hunspell.HunspellDictionary;

import static org.junit.jupiter.api.Assertions.*;

/** LanguageTool's Hunspell loading a dictionary through Lucene. */
class HunspellFacadeTest {
  @Test
  void tinyDictionary() throws URISyntaxException {
    // Installation comes first, so that the getDictionary call below loads through it.
    HunspellFacade.installLuceneHunspellToLanguageTool();
    Path dic = Path.of(getClass().getResource("/hunspell/tiny.dic").toURI());
    Path aff = Path.of(getClass().getResource("/hunspell/tiny.aff").toURI());
    HunspellDictionary dictionary = Hunspell.getDictionary(dic, aff);
    assertTrue(dictionary.spell("walked"));
    assertTrue(dictionary.spell("baked"));
    assertTrue(dictionary.spell("houses"));
    assertFalse(dictionary.spell("houseed"));
    assertTrue(dictionary.suggest("talkd").contains("talked"));
    // The loaded dictionary is read-only: adding a word throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> dictionary.add("cat"));
  }
}
