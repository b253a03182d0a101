/*
 * Exercises the text patterns: the standard patterns on one mixed sentence, the per-language
 * abbreviation patterns the sentence tokenizer uses, and the combinators that narrow, extend or
 * wrap a pattern. It also checks Levenshtein distances. The found helper turns each range returned
 * by find into the substring it covers, so every assertion compares plain strings in text order.
 */
package ai.grazie.nlp

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.patterns.AggregatedPattern
import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns
import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.patterns.standard.StrictPatterns
import ai.grazie.nlp.similarity.Levenshtein
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PatternsTest {
    private fun Pattern.found(text: String) = find(text).map { text.substring(it.start, it.endExclusive) }

    @Test
    fun standardPatterns() {
        val text = "Mail bob.k@example.org or visit www.example.com, host 10.0.0.255 (not 999.1.1.1), file ~/notes/a.txt " +
            "and/or C:\\Users\\me, id 123e4567-e89b-12d3-a456-426614174000, cell =SUM(A1:B2)."
        assertEquals(listOf("bob.k@example.org"), LikelyPatterns.IsEmail.found(text))
        assertEquals(listOf("www.example.com"), LikelyPatterns.IsURL.found(text))
        assertEquals(listOf("10.0.0.255"), LikelyPatterns.IsIPv4.found(text))
        // Home-relative Unix paths and Windows paths both match, while "and/or" between them does
        // not.
        assertEquals(listOf("~/notes/a.txt", "C:\\Users\\me"), LikelyPatterns.IsFilePath.found(text))
        assertEquals(listOf("123e4567-e89b-12d3-a456-426614174000"), StrictPatterns.IsUUID.found(text))
        assertEquals(listOf("=SUM(A1:B2)"), LikelyPatterns.IsExcelFormula.found(text))
        // A UUID cut off after its fourth group does not match at all, not even in part.
        assertEquals(emptyList<String>(), StrictPatterns.IsUUID.found("123e4567-e89b-12d3-a456"))
    }

    @Test
    fun abbreviationPatterns() {
        val english = AbbreviationPatterns.forSentenceTokenizer(Language.ENGLISH)
        // Only known abbreviations with their dot match; "here." and "Drive" do not.
        assertEquals(listOf("Dr.", "J.", "e.g."), english.found("Dr. J. Smith, e.g. here. Drive on."))
        // matches checks a bare word, with no dot, against the German list.
        assertTrue(AbbreviationPatterns.forSentenceTokenizer(Language.GERMAN).matches("bzw"))
        assertFalse(AbbreviationPatterns.forSentenceTokenizer(Language.GERMAN).matches("Haus"))
        assertEquals(listOf("т.е."), AbbreviationPatterns.forSentenceTokenizer(Language.RUSSIAN).found("то есть т.е. так"))
    }

    @Test
    fun combinedPatterns() {
        val call = RegexPattern("\\w+\\(\\w*\\)")
        // exclude drops the first pattern's matches that the second pattern also matches, so f(x),
        // with a word inside its brackets, goes and g() stays.
        assertEquals(listOf("g()"), call.exclude(RegexPattern("\\w+\\(\\w+\\)")).found("f(x) and g()"))
        // The regex reads the text before a match backwards, so it sees "x = " as " = x".
        assertEquals(listOf("x = 'a'"), RegexPattern("= '\\w'").expandBack(Regex(" ?\\w+")).found("x = 'a'"))
        // afterReversed keeps a match only if the regex fits the text before it read backwards.
        // Before the first ) that text reads a(f, which fits; before the second it reads b(g,
        // which does not.
        assertEquals(listOf(")"), RegexPattern("\\)").afterReversed(Regex("\\w*\\(f\\b")).found("f(a) g(b)"))
        // A match must have a word boundary on both sides: abc yields neither ab nor c, and xab
        // yields no ab.
        val words = AggregatedPattern(RegexPattern("ab"), RegexPattern("c+")).withWordBoundariesAround()
        assertEquals(listOf("ab", "cc"), words.found("ab cc abc xab"))
        // Index 1 asks about the gap before the character at 1: a next to a space is a boundary, a
        // next to b is not.
        assertTrue(Pattern.isWordBoundaryBefore("a b", 1))
        assertFalse(Pattern.isWordBoundaryBefore("ab", 1))
    }

    @Test
    fun levenshteinDistances() {
        // kitten to sitting takes two substitutions and one insertion.
        assertEquals(3, Levenshtein.distance("kitten", "sitting"))
        assertEquals(0, Levenshtein.distance("", ""))
        assertEquals(4, Levenshtein.distance("", "been"))
        assertEquals(2, Levenshtein.distance("form", "from"))
        // Plain Levenshtein needs two substitutions for the swapped o and r; the Damerau variant
        // counts the adjacent transposition as one edit.
        assertEquals(1, Levenshtein.WithDamerau.distance("form", "from"))
        assertEquals(1, Levenshtein.WithDamerau.distance("teh", "the"))
    }
}
