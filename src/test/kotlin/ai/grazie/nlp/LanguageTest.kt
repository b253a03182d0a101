/*
 * Tests the Language enum. It checks that parse turns a code or an English name into a constant
 * and returns null for an unknown one. It also checks each constant's ISO code, its English name,
 * and the alphabet regex that decides whether a word belongs to that language.
 */
package ai.grazie.nlp

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.utils.englishName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanguageTest {
    @Test
    fun looksUpLanguages() {
        assertEquals(Language.GERMAN, Language.parse("de"))
        // The uppercase code still finds Ukrainian, so the lookup ignores case.
        assertEquals(Language.UKRAINIAN, Language.parse("UK"))
        assertEquals(Language.RUSSIAN, Language.parse("Russian"))
        assertNull(Language.parse("xx"))
        assertEquals("uk", Language.UKRAINIAN.iso.toString())
        // LanguageToolkit.forLanguage builds ai.grazie.rules.<iso>.<English name>Toolkit from these two.
        assertEquals(listOf("English", "German", "Russian", "Ukrainian"), Language.entries.map { it.englishName })
        // Ё is Russian, but the Ukrainian ї is not, so each alphabet is its own letter set, not
        // the whole Cyrillic script.
        assertTrue(Language.RUSSIAN.alphabet.matchEntire("Ёлка"))
        // U+0410 is the Cyrillic capital A, which is outside the English alphabet.
        assertFalse(Language.ENGLISH.alphabet.matchEntire("\u0410"))
        assertFalse(Language.RUSSIAN.alphabet.matchEntire("їжак"))
        assertTrue(Language.UKRAINIAN.alphabet.matchEntire("їжак"))
    }
}
