package ai.grazie.utils.mpp

import java.text.Normalizer

/**
 * Unicode normalization of [text]: canonical (NFC, NFD) or, with [compatibility], compatibility
 * (NFKC, NFKD) forms; composed unless [decompose].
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
