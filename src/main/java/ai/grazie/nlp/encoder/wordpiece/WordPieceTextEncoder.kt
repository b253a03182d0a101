package ai.grazie.nlp.encoder.wordpiece

import ai.grazie.nlp.encoder.PreTrainedTextEncoder
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.utils.normalizeAccents

/**
 * WordPiece encoding of lower-cased text, as uncased BERT-like models read it: the text is split at
 * whitespace and around each punctuation mark, lower-cased and stripped of accents, then each word
 * is split greedily into the longest pieces the vocabulary holds, pieces after the first marked
 * with "##". A word that can not be split so, or is longer than [maxWordLength], becomes [unkToken].
 */
open class WordPieceTextEncoder(
    vocabulary: ModelVocabulary,
    private val unkToken: String = "[UNK]",
    private val maxWordLength: Int = 100,
) : PreTrainedTextEncoder(vocabulary, "[CLS]", "[SEP]") {
    override fun tokenize(text: String): List<String> = basicTokens(text).flatMap { wordPieces(it) }

    private fun basicTokens(text: String): List<String> {
        val stripped = normalizeAccents(text.lowercase())
        val words = ArrayList<String>()
        val word = StringBuilder()
        fun endWord() {
            if (word.isNotEmpty()) words.add(word.toString())
            word.clear()
        }
        for (char in stripped) {
            when {
                char.isWhitespace() -> endWord()
                Character.isISOControl(char) || char == '\uFFFD' -> {}
                isPunctuation(char) -> {
                    endWord()
                    words.add(char.toString())
                }
                else -> word.append(char)
            }
        }
        endWord()
        return words
    }

    private fun isPunctuation(char: Char): Boolean =
        char in '!'..'/' || char in ':'..'@' || char in '['..'`' || char in '{'..'~' ||
            Character.getType(char).toByte() in PUNCTUATION_TYPES

    private fun wordPieces(word: String): List<String> {
        if (word.length > maxWordLength) return listOf(unkToken)
        val pieces = ArrayList<String>()
        var start = 0
        while (start < word.length) {
            val piece = (word.length downTo start + 1).asSequence()
                .map { end -> (if (start > 0) "##" else "") + word.substring(start, end) }
                .firstOrNull { it in vocabulary.token2index }
                ?: return listOf(unkToken)
            pieces.add(piece)
            start += piece.removePrefix("##").length
        }
        return pieces
    }

    private companion object {
        val PUNCTUATION_TYPES = setOf(
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION, Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION, Character.OTHER_PUNCTUATION,
        )
    }
}
