/*
 * Tests the sentence and word tokenizers on one shared English text. It covers sentence splits
 * that skip abbreviations and URLs, German abbreviations and dates, and exclusions carried into
 * each sentence with shifted offsets. It also covers a word tokenizer whose URL pieces are joined
 * back into one token. Each token's range is checked against the text, so every token must be an
 * exact substring of its input.
 */
package ai.grazie.nlp

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.TextWithExclusions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.languagetool.tokenizers.en.EnglishWordTokenizer

class TokenizersTest {
    private val text = "Dr. Smith saw https://example.com/a.b?c=1. He liked it, e.g. the map! Did she?\n\nYes."

    @Test
    fun splitsSentencesButNotAtAbbreviationsOrUrls() {
        val sentences = StandardSentenceTokenizer.defaultFor(Language.ENGLISH).tokenize(text)
        // Neither Dr., e.g. nor the dots inside the URL end a sentence. The dot after the URL
        // does, and so does the blank line, which belongs to no sentence's token.
        assertEquals(
            listOf("Dr. Smith saw https://example.com/a.b?c=1.", "He liked it, e.g. the map!", "Did she?", "Yes."),
            sentences.map { it.token })
        // Each range covers exactly its token in the original text.
        assertEquals(sentences.map { text.substring(it.range) }, sentences.map { it.token })
        // z.B. has no space after its inner dot and still ends no sentence.
        assertEquals(
            listOf("Er kam z.B. spät.", "Dann ging er."),
            StandardSentenceTokenizer.defaultFor(Language.GERMAN).tokenize("Er kam z.B. spät. Dann ging er.").map { it.token })
        // an abbreviated month between an ordinal and a year ends no sentence; one before a capital still does
        assertEquals(
            listOf("Am 7. Apr. 2025 kam er.", "Er ging am 8. Apr.", "Dann kam er."),
            StandardSentenceTokenizer.defaultFor(Language.GERMAN).tokenize("Am 7. Apr. 2025 kam er. Er ging am 8. Apr. Dann kam er.").map { it.token })
    }

    @Test
    fun sentencesKeepTheirExclusions() {
        val exclusions = listOf(Exclusion(4, Exclusion.Kind.Markup), Exclusion(30, Exclusion.Kind.Unknown))
        val sentences = StandardSentenceTokenizer.defaultFor(Language.ENGLISH).tokenize("One two. Three four five six: seven.", exclusions)
        // Each exclusion moves to the sentence that holds its offset and is shifted by that
        // sentence's start: 30 minus 9, the length of "One two. ", gives 21. Unlike the plain
        // tokens above, these sentences keep their trailing space, so together they add up to the
        // whole input.
        assertEquals(
            listOf(
                TextWithExclusions("One two. ", listOf(Exclusion(4, Exclusion.Kind.Markup))),
                TextWithExclusions("Three four five six: seven.", listOf(Exclusion(21, Exclusion.Kind.Unknown)))),
            sentences)
        // One character is inserted at each exclusion offset, here the second one for the Unknown
        // kind at 21, just before seven.
        assertEquals("Three four five six: \u2370seven.", sentences[1].replaceExclusions('\u2307', '\u2370'))
    }

    @Test
    fun wordTokensKeepUrlsWhole() {
        // As the rule engine's flat trees tokenize: the language's word tokens, their offsets, the URLs joined.
        val words = object : NonDestructiveTokenizer {
            override fun tokenize(text: String): List<Tokenizer.Token> {
                var start = 0
                // Offsets are the running sum of token lengths. This holds only because the word
                // tokenizer also returns the spaces between words as tokens, and the blank tokens
                // are filtered out afterwards.
                return EnglishWordTokenizer().tokenize(text).map { Tokenizer.Token(it, start until start + it.length).also { _ -> start += it.length } }
            }
        }
        // The URL, split into pieces by the word tokenizer, comes back as one token, while its
        // trailing dot stays separate.
        val tokens = PatternRetokenizers.URL(words).tokenize(text).filter { it.token.isNotBlank() }
        assertEquals(
            listOf("Dr", ".", "Smith", "saw", "https://example.com/a.b?c=1", ".", "He"),
            tokens.take(7).map { it.token })
        assertEquals(tokens.map { text.substring(it.range) }, tokens.map { it.token })
    }
}
