package ai.grazie.nlp.tokenizer

/** Splits a text into tokens (words, sentences, …) that know where they stand in it. */
interface Tokenizer {
    fun tokenize(text: String): List<Token>

    /**
     * A token and its place in the text, [range] inclusive at both ends ("cat" at 4 spans 4..6).
     * Tokens that stand in no text, such as a model's special tokens, have the range -1..-1.
     */
    data class Token(val token: String, val range: IntRange)
}

/** A tokenizer that loses nothing: its tokens, whitespace included, joined give the text back. */
interface NonDestructiveTokenizer : Tokenizer
