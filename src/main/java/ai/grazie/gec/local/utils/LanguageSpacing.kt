/*
 * Decides whether a space goes between a token and the next one. It uses three rule sets: prefixes
 * that take no space before, suffixes that take no space after, and exact pairs that are joined.
 * needsSpaceAfter combines these with straight-quote handling. It tells an opening quote from a
 * closing one by counting the same quote among the tokens that follow. The English instance is
 * built lazily on first access.
 */
package ai.grazie.gec.local.utils

import ai.grazie.utils.suffix

class LanguageSpacing(private val noSpaceBefore: Set<String>,
                      private val noSpaceAfter: Set<String>,
                      private val noSpaceBetween: Set<Pair<String, String>>) {
    /**
     * Matches by prefix, so "..." counts as well as ".".
     */
    fun isNoSpaceBefore(text: String) = noSpaceBefore.any { text.startsWith(it) }

    fun isNoSpaceAfter(text: String) = noSpaceAfter.any { text.endsWith(it) }

    /**
     * Returns false when no next token exists, after "(", or between "can" and "not". It also
     * returns false after an opening quote and before a closing one.
     */
    fun needsSpaceAfter(token: String, nextTokens: List<String>): Boolean =
            !isNoSpaceAfter(token) && nextTokens.isNotEmpty() && nextTokens.first().let { nextToken ->
                !isNoSpaceBefore(nextToken) &&
                (token to nextToken) !in noSpaceBetween &&
                (!quotes.contains(token) || !isOpeningQuote(token, nextTokens)) &&
                nextToken.takeUnless { quotes.contains(it) && isClosingQuote(it, nextTokens.suffix(1)) } != null
            }

    private fun isOpeningQuote(quote: String, nextTokens: List<String>) = !isClosingQuote(quote, nextTokens)

    /**
     * Returns true when the quote occurs an even number of times in nextTokens. So no later match
     * means closing, and one later match means this quote opens a pair. Non-quote input throws
     * IllegalArgumentException.
     */
    private fun isClosingQuote(quote: String, nextTokens: List<String>): Boolean {
        require(quote in quotes) { "isClosingQuote is called on non-quote character" }

        // Each occurrence of the same quote flips whether it closes a pair
        return nextTokens.reversed().fold(initial = true) { isClosing, token ->
            if (token == quote) !isClosing
            else isClosing
        }
    }

    private val quotes = setOf("\'", "\"")

    companion object {
        val english by lazy {
            LanguageSpacing(
                    noSpaceBefore = setOf(".", "?", "!", ",", ":", ";", ")", "]", "}") + SpecialStrings.English.contractions,
                    noSpaceAfter = setOf("(", "[", "{"), noSpaceBetween = listOf("can" to "not").toSet()
            )
        }
    }
}
