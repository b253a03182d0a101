package ai.grazie.nlp.tokenizer.word

import ai.grazie.nlp.tokenizer.Tokenizer

/** Words are the runs of non-whitespace characters. */
object WhitespaceWordTokenizer : Tokenizer {
    private val word = Regex("\\S+")

    override fun tokenize(text: String): List<Tokenizer.Token> =
        word.findAll(text).map { Tokenizer.Token(it.value, it.range) }.toList()
}
