/*
 * Turns sentences into inputs for a BERT-style encoder. Each word from the word tokenizer is
 * normalized and split into sub-word ids, placed between CLS and SEP ids. For each word it records
 * the index of that word's first sub-word, plus a token list whose positions line up with those
 * offsets. Each sentence in a list is encoded on its own.
 */
package ai.grazie.tree.local.preprocessing

import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.utils.normalization.Normalizer

class TreeEncoder(
    val wordTokenizer: Tokenizer,
    val wordNormalizer: Normalizer,
    val transformerTokenizer: BertBaseUncasedTextEncoder
) {
    data class Features(
        val sentence: String,
        val tokens: List<Tokenizer.Token>,
        val wordMask: List<Boolean>,
        val wordOffsets: List<Int>,
        val transformerTokenIds: List<Int>
    )

    private val clsToken = Tokenizer.Token(transformerTokenizer.clsToken, -1..-1)
    private val sepToken = Tokenizer.Token(transformerTokenizer.sepToken, -1..-1)

    fun encode(sentences: List<String>): List<Features> {
        return sentences.map { encode(it) }
    }

    fun encode(sentence: String): Features {
        val wordTokens = wordTokenizer.tokenize(sentence)

        val normalizedWordTokens = wordTokens.map { Tokenizer.Token(wordNormalizer.normalize(it.token), it.range) }

        // Offsets point at the first sub-word of each word; index 0 is the CLS token
        val wordOffsets = arrayListOf<Int>(0)
        val subWordTokensIds = arrayListOf<Int>(transformerTokenizer.clsId)

        var offset = 1
        for (wordToken in normalizedWordTokens) {
            // The running offset advances by the piece count. For example, words of 2 and 1 pieces
            // give offsets [0,1,3] at this point.
            val wordTokenWordPieces = transformerTokenizer.encodeAsIds(wordToken.token, false)

            wordOffsets.add(offset)
            subWordTokensIds.addAll(wordTokenWordPieces)
            offset += wordTokenWordPieces.size
        }

        // The last offset points at SEP, so the example ends with offsets [0,1,3,4] and ids
        // [CLS,a,a,b,SEP], matching the four tokens built below.
        wordOffsets.add(offset)
        subWordTokensIds.add(transformerTokenizer.sepId)

        val tokens = arrayListOf<Tokenizer.Token>()
        tokens.add(clsToken)
        // The original tokens are kept, not the normalized ones, so their text and ranges refer to
        // the input sentence.
        tokens.addAll(wordTokens)
        tokens.add(sepToken)

        val wordMask = List(tokens.size) { true }

        return Features(sentence, tokens, wordMask, wordOffsets, subWordTokensIds)
    }
}
