package ai.grazie.nlp.tokenizer.retokenizer

import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.tokenizer.Tokenizer

/**
 * Tokenizes with [tokenizer], then joins the tokens that a match of [pattern] touches into one token,
 * so that e.g. a URL split at its slashes and dots comes out whole.
 */
open class PatternRetokenizer(private val pattern: Pattern, private val tokenizer: Tokenizer) : Tokenizer {
    override fun tokenize(text: String): List<Tokenizer.Token> {
        val tokens = tokenizer.tokenize(text)
        val matches = pattern.find(text)
        if (matches.isEmpty()) return tokens

        val result = ArrayList<Tokenizer.Token>(tokens.size)
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val match = matches.firstOrNull { token.range.first < it.endExclusive && it.start <= token.range.last }
            if (match == null) {
                result.add(token)
                i++
                continue
            }
            // Every following token that still overlaps the match joins it.
            var last = i
            while (last + 1 < tokens.size && tokens[last + 1].range.first < match.endExclusive) last++
            val range = token.range.first..tokens[last].range.last
            result.add(Tokenizer.Token(text.substring(range), range))
            i = last + 1
        }
        return result
    }
}
