package ai.grazie.nlp.utils.normalization

/**
 * Turns typographic quotes and dashes into their ASCII forms, one character for one, so that
 * offsets into the text stay valid: ‘’‚‛ become ', “”„‟«» become " and the dashes and minus become -.
 */
class UnicodePunctuationNormalizer : Normalizer {
    override fun normalize(text: String): String = buildString(text.length) {
        for (char in text) {
            append(
                when (char) {
                    '‘', '’', '‚', '‛' -> '\''
                    '“', '”', '„', '‟', '«', '»' -> '"'
                    '‐', '‑', '‒', '–', '—', '―', '−' -> '-'
                    else -> char
                }
            )
        }
    }
}
