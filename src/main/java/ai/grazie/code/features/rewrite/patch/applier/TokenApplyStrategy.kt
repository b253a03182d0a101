/*
 * Matches a patch's original text against content as token sequences rather than raw substrings,
 * with token equality supplied per instance. Content and original are tokenized; find locates the
 * first equal run, replace splices in the replacement's tokens, and text rebuilds the string. The
 * companion instances relax equality by case, by whitespace, or both.
 */
package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.nlp.utils.length

/**
 * Applies patch using tokens
 */
class TokenApplyStrategy private constructor(private val matcher: (Token, Token) -> Boolean) : FilePatchApplier() {
    override fun tryApply(content: String, patch: FilePatch): String? {
        val contentTokens = TokenList(tokenize(content))

        return when {
            patch.isDelete() -> {
                val toDeleteTokens = TokenList(tokenize(patch.original))
                contentTokens.find(toDeleteTokens, matcher)?.let {
                    // Only the first matching run is removed.
                    contentTokens.replace(it, TokenList(emptyList())).text
                }
            }
            patch.isReplace() -> {
                val originalTokens = TokenList(tokenize(patch.original))
                contentTokens.find(originalTokens, matcher)?.let {
                    // Replacement tokens go in verbatim, keeping their own case and spacing.
                    contentTokens.replace(it, TokenList(tokenize(patch.replacement))).text
                }
            }
            patch.isRewrite() -> patch.replacement
            else -> content
        }
    }

    internal data class TokenList(val tokens: List<Token>) {
        val length = tokens.sumOf { it.length }
        val text = tokens.joinToString("") { it.content }

        fun subList(range: IntRange) = TokenList(this.tokens.subList(range.first, range.last + 1))

        /**
         * Find subrange of tokens that is equal to @other
         */
        fun find(other: TokenList, equals: (Token, Token) -> Boolean = { fst, snd -> fst.content == snd.content }): IntRange? {
            // Tries each start where other fits, e.g. 5 tokens and 2 sought gives starts 0..3; a
            // longer other yields null.
            for (i in 0..(this.tokens.size - other.tokens.size)) {
                if ((0 until other.tokens.size).all { j -> equals(this.tokens[i + j], other.tokens[j]) }) {
                    // An empty other matches at 0 with an empty range, so replace then inserts at
                    // the start.
                    return i until i + other.tokens.size
                }
            }

            return null
        }

        /**
         * Replace subrange of tokens with @replacement
         */
        fun replace(range: IntRange, replacement: TokenList): TokenList =
            TokenList(tokens.subList(0, range.first) + replacement.tokens + tokens.subList(range.last + 1, tokens.size))
    }

    internal data class Token(val content: String, val range: IntRange) {
        val isWhitespace = content.isBlank()
        val length = range.length
    }

    companion object {
        val CaseInsensitive = TokenApplyStrategy { fst, snd -> fst.content.equals(snd.content, ignoreCase = true) }

        /**
         * Any two whitespace tokens match, so a run of spaces equals a newline; other tokens need
         * exact text.
         */
        val WhitespaceIgnoring = TokenApplyStrategy { fst, snd ->
            if (fst.isWhitespace && snd.isWhitespace) true else fst.content == snd.content
        }

        val CaseInsensitiveAndWhitespaceIgnoring = TokenApplyStrategy { fst, snd ->
            if (fst.isWhitespace && snd.isWhitespace) true else fst.content.equals(snd.content, ignoreCase = true)
        }

        /**
         * Break down string to tokens
         *
         * Each whitespace one token, otherwise match separatorPattern or end of word
         */
        internal fun tokenize(text: String, separatorPattern: Regex = Regex("\\s+|\\b")): List<Token> {
            val tokens = mutableListOf<Token>()
            var start = 0

            // Each whitespace run or zero-width word boundary ends a token; e.g. "a  b" yields
            // "a", "  ", "b", and "foo.bar" yields "foo", ".", "bar".
            for (separator in separatorPattern.findAll(text)) {
                tokens.add(Token(text.substring(start, separator.range.first), start until separator.range.first))
                tokens.add(Token(separator.value, separator.range))
                // After a zero-width boundary, last + 1 equals first, so start stays at the
                // boundary.
                start = separator.range.last + 1
            }

            if (start < text.length) {
                tokens.add(Token(text.substring(start), start until text.length))
            }

            // Drops the empty pieces produced by zero-width boundaries and adjacent separators.
            return tokens.filter { !it.range.isEmpty() }
        }
    }
}
