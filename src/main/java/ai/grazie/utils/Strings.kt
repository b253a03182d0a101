package ai.grazie.utils

import java.text.Normalizer

/** [text] with its first character in title case, e.g. "iphone" gives "Iphone". */
fun capitalize(text: String): String = text.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

/**
 * This word cased like [other]: upper case if [other] is ("ITS" gives "IT"), capitalized if [other] is ("Its"),
 * lower case if [other] is ("its"); as it is when [other] mixes cases otherwise.
 */
fun String.alignCasingTo(other: String): String {
    val letters = other.filter { it.isLetter() }
    return when {
        letters.isEmpty() -> this
        letters.length > 1 && letters.all { it.isUpperCase() } -> uppercase()
        letters.all { it.isLowerCase() } -> lowercase()
        letters.first().isUpperCase() && letters.drop(1).all { it.isLowerCase() } -> capitalize(lowercase())
        else -> this
    }
}

/** [text] without the accents on its letters, e.g. "café" gives "cafe". */
fun normalizeAccents(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(accents, "")

private val accents = Regex("\\p{Mn}+")
