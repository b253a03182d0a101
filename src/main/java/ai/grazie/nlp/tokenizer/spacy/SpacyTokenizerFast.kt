package ai.grazie.nlp.tokenizer.spacy

import ai.grazie.nlp.tokenizer.Tokenizer

/**
 * Rule-based word tokenizer in the manner of spaCy's. The text is split at whitespace into
 * fragments, and each fragment is cut further, from the outside in: a special case is kept as it
 * is given ("Mr.", "e.g.", "can|not"); a word with a clitic is split before it ("does|n't",
 * "ca|n't", "it|'s", "we|'re"); a URL or e-mail address stays whole; else one leading (prefix) or
 * trailing (suffix) punctuation mark is cut off and the rest is looked at again. What remains at the
 * end is split at its infixes, such as a hyphen between letters.
 */
class SpacyTokenizerFast private constructor(
    private val specialCases: Map<String, List<String>>,
    private val infixes: Regex,
) : Tokenizer {
    override fun tokenize(text: String): List<Tokenizer.Token> {
        val tokens = ArrayList<Tokenizer.Token>()
        for (fragment in FRAGMENT.findAll(text)) {
            splitFragment(fragment.value, fragment.range.first, tokens)
        }
        return tokens
    }

    private fun splitFragment(fragment: String, offset: Int, tokens: MutableList<Tokenizer.Token>) {
        fun token(from: Int, to: Int) = Tokenizer.Token(fragment.substring(from, to), offset + from until offset + to)

        var start = 0
        var end = fragment.length
        // Suffixes are cut off from the end inwards, so they are added in reverse at the end.
        val suffixes = ArrayList<Tokenizer.Token>()
        while (start < end) {
            val rest = fragment.substring(start, end)
            val special = specialCases[rest]
            val clitic = CLITIC.matchEntire(rest)
            val prefix = prefixLength(rest)
            val suffix = suffixLength(rest)
            when {
                special != null -> for (piece in special) {
                    tokens.add(token(start, start + piece.length))
                    start += piece.length
                }
                clitic != null -> {
                    val stemEnd = start + clitic.groupValues[1].length
                    tokens.add(token(start, stemEnd))
                    tokens.add(token(stemEnd, end))
                    start = end
                }
                URL_OR_EMAIL.matches(rest) -> {
                    tokens.add(token(start, end))
                    start = end
                }
                prefix in 1 until rest.length -> {
                    tokens.add(token(start, start + prefix))
                    start += prefix
                }
                suffix in 1 until rest.length -> {
                    suffixes.add(token(end - suffix, end))
                    end -= suffix
                }
                else -> {
                    var from = start
                    for (infix in infixes.findAll(rest)) {
                        if (start + infix.range.first > from) tokens.add(token(from, start + infix.range.first))
                        tokens.add(token(start + infix.range.first, start + infix.range.last + 1))
                        from = start + infix.range.last + 1
                    }
                    if (from < end) tokens.add(token(from, end))
                    start = end
                }
            }
        }
        tokens.addAll(suffixes.asReversed())
    }

    private fun prefixLength(text: String): Int = when {
        text.startsWith("...") -> 3
        text[0] in PREFIX_CHARS -> 1
        else -> 0
    }

    private fun suffixLength(text: String): Int = when {
        text.endsWith("...") -> 3
        text.last() in SUFFIX_CHARS -> 1
        // A period ends the word unless it closes an initial ("J.") or an abbreviation kept above.
        text.last() == '.' && text.length > 1 && (!text[text.length - 2].isUpperCase() || text.length > 2 && text[text.length - 3].isUpperCase()) -> 1
        else -> 0
    }

    companion object {
        private val FRAGMENT = Regex("\\S+")
        private val CLITIC = Regex("(\\p{L}+)(n['’]t|['’](?:s|re|ve|ll|d|m))", RegexOption.IGNORE_CASE)
        private val URL_OR_EMAIL = Regex(
            "(?:https?://|www\\.)\\S*[^\\s.,;:!?)\\]\"']|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+", RegexOption.IGNORE_CASE
        )
        private const val PREFIX_CHARS = "\"'“”‘’«»([{<$£€¥#*&§=+—–…"
        private const val SUFFIX_CHARS = "\"'“”‘’«»)]}>!?,;:%—–…"

        private val ENGLISH_SPECIAL_CASES: Map<String, List<String>> =
            listOf(
                "Mr.", "Mrs.", "Ms.", "Dr.", "Prof.", "St.", "Jr.", "Sr.", "vs.", "etc.", "e.g.", "i.e.", "a.m.", "p.m.",
                "Inc.", "Ltd.", "Co.", "Corp.", "'s", "'re", "'ve", "'ll", "'d", "'m", "n't",
            ).associateWith { listOf(it) } + mapOf("cannot" to listOf("can", "not"), "Cannot" to listOf("Can", "not"))

        private val ENGLISH_INFIXES = listOf(
            "\\.\\.\\.+|…",
            "(?<=\\p{L})[-‐–—](?=\\p{L})",
            "(?<=[0-9])[+*^-](?=[0-9-])",
            "(?<=\\p{Ll})\\.(?=\\p{Lu})",
            "(?<=\\p{L}),(?=\\p{L})",
            "(?<=[\\p{L}0-9])[:<>=/](?=\\p{L})",
        )

        /**
         * With [addMissingSpacesToFragments], a fragment is also split where one of `.,!?;:` stands
         * right before a letter, as if the space after it were there ("one.two" gives "one", ".", "two").
         */
        fun loadEnglish(addMissingSpacesToFragments: Boolean = false): SpacyTokenizerFast {
            val infixes = if (addMissingSpacesToFragments) ENGLISH_INFIXES + "(?<=\\p{L})[.,!?;:](?=\\p{L})" else ENGLISH_INFIXES
            return SpacyTokenizerFast(ENGLISH_SPECIAL_CASES, Regex(infixes.joinToString("|")))
        }
    }
}
