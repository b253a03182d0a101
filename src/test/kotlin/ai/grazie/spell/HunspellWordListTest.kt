/*
 * Loads the English Hunspell dictionary from resources. It checks which word forms are accepted,
 * how the case flag changes a lookup, and which spelling suggestion comes first. Suggestions go
 * through a ranker that weighs Jaro-Winkler similarity against Double Metaphone sound similarity.
 * suggest keeps the casing of the misspelled word.
 */
package ai.grazie.spell

import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone
import ai.grazie.spell.lists.hunspell.HunspellWordList
import ai.grazie.spell.suggestion.ranker.JaroWinklerSuggestionRanker
import ai.grazie.spell.suggestion.ranker.LinearAggregatingSuggestionRanker
import ai.grazie.spell.suggestion.ranker.PhoneticSuggestionRanker
import ai.grazie.spell.utils.DictionaryResources
import ai.grazie.utils.mpp.FromResourcesDataLoader
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HunspellWordListTest {
    @Test
    fun englishDictionaryKnowsFormsAndRanksSuggestions() {
        // As EnglishHunspell loads and ranks it.
        val words = runBlocking { DictionaryResources.getHunspellDict("/dictionary/en", FromResourcesDataLoader) } as HunspellWordList
        // Affixed forms such as walked and unhappiness are accepted, not only base words.
        assertTrue(words.contains("walked", true))
        assertTrue(words.contains("unhappiness", true))
        // With true, a capitalized The is accepted but lowercase paris is rejected; with false,
        // paris passes.
        assertTrue(words.contains("The", true))
        assertTrue(words.contains("paris", false))
        assertFalse(words.contains("paris", true))
        // The curly-apostrophe contraction is known too.
        assertTrue(words.contains("don’t", true))
        assertFalse(words.contains("recieve", true))
        // Each ranker's score counts with its weight, so Jaro-Winkler counts almost four times as
        // much as the phonetic ranker.
        val ranker = LinearAggregatingSuggestionRanker(mapOf(
            JaroWinklerSuggestionRanker() to 0.43,
            PhoneticSuggestionRanker(DoubleMetaphone()) to 0.11,
        ))
        assertEquals("receive", ranker.rank("recieve", words.suggest("recieve")).first())
        // A capitalized misspelling gets a capitalized suggestion.
        assertEquals("Receive", words.suggest("Recieve").first())
        // A replacement of two words is offered only when both are known.
        assertTrue("a lot" in words.suggest("alot"))
        // lotment is not a known word, so alotment is not split.
        assertFalse("a lotment" in words.suggest("alotment"))
    }
}
