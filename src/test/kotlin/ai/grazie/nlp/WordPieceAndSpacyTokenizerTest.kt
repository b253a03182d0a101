/*
 * Checks the spaCy-style English tokenizer and the uncased BERT word-piece encoder on the same
 * sentence. Token ranges are inclusive IntRanges into the text. The encoder maps each token to
 * ids: a word it does not know is split into pieces, or else becomes one unknown id.
 */
package ai.grazie.nlp

import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.tokenizer.Tokenizer.Token
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.utils.mpp.FromResourcesDataLoader
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WordPieceAndSpacyTokenizerTest {
    private val sentence = "He doesn't like zebras, xyzzy."

    @Test
    fun spacyLikeTokensSplitContractionsAndPunctuation() {
        // Ranges are inclusive: He covers 0..1, and doesn't splits into does at 3..6 and n't at
        // 7..9.
        assertEquals(
            listOf(Token("He", 0..1), Token("does", 3..6), Token("n't", 7..9), Token("like", 11..14), Token("zebras", 16..21),
                Token(",", 22..22), Token("xyzzy", 24..28), Token(".", 29..29)),
            SpacyTokenizerFast.loadEnglish().tokenize(sentence),
        )
        // can't splits into ca and n't, hyphens and brackets become tokens of their own, and the
        // ellipsis stays one token.
        assertEquals(
            listOf("Mr.", "Smith", "ca", "n't", "come", "(", "well", "-", "known", ")", "..."),
            SpacyTokenizerFast.loadEnglish().tokenize("Mr. Smith can't come (well-known)...").map { it.token },
        )
        // A dot between two words splits them only with addMissingSpacesToFragments; by default
        // one.two stays one token.
        assertEquals(listOf("one", ".", "two"), SpacyTokenizerFast.loadEnglish(addMissingSpacesToFragments = true).tokenize("one.two").map { it.token })
        assertEquals(listOf("one.two"), SpacyTokenizerFast.loadEnglish().tokenize("one.two").map { it.token })
    }

    @Test
    fun wordPiecesOfKnownAndUnknownWords() = runBlocking {
        val encoder = BertBaseUncasedTextEncoder.load(FromResourcesDataLoader)
        // false leaves out the ids 2 and 3 that true puts around a word, as the last assertion
        // shows.
        val words = SpacyTokenizerFast.loadEnglish().tokenize(sentence).map { encoder.encodeAsIds(it.token, false) }
        // he | does | n ' t | like | zebra ##s | , | [UNK] | .
        assertEquals(listOf(listOf(10), listOf(12), listOf(14, 7, 15), listOf(17), listOf(22, 23), listOf(6), listOf(1), listOf(5)), words)
        // The uncased encoder drops the case and the accent, so Unlíkely gives the same un ##like
        // ##ly pieces as unlikely.
        assertEquals(listOf(2, 24, 25, 26, 3), encoder.encodeAsIds("Unlíkely", true))
    }
}
