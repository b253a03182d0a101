package ai.grazie.utils.mpp

import java.text.Normalizer

/**
 * [text] in a Unicode normal form: composed (NFC) by default, with [compatibility] the compatibility forms
 * (NFKC, NFKD), with [decompose] the decomposed ones (NFD, NFKD).
 */
fun normalizeToUnicode(text: String, compatibility: Boolean, decompose: Boolean): String {
    val form = when {
        compatibility && decompose -> Normalizer.Form.NFKD
        compatibility -> Normalizer.Form.NFKC
        decompose -> Normalizer.Form.NFD
        else -> Normalizer.Form.NFC
    }
    return Normalizer.normalize(text, form)
}

/** The characters of [text] that [group] matched. */
fun rangeIn(group: MatchGroup, text: String): IntRange = group.range
