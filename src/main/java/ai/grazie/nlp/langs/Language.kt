package ai.grazie.nlp.langs

/**
 * A natural language the rules and the neural models know.
 *
 * [iso] prints as the language's ISO 639-1 code ("en"), the form resource paths and package names use.
 * [alphabet] tells whether a text is written in the letters of the language.
 */
enum class Language(val iso: LanguageISO, val alphabet: Alphabet) {
    ENGLISH(LanguageISO.EN, Alphabet.LATIN),
    GERMAN(LanguageISO.DE, Alphabet.GERMAN),
    RUSSIAN(LanguageISO.RU, Alphabet.RUSSIAN),
    UKRAINIAN(LanguageISO.UK, Alphabet.UKRAINIAN);

    companion object {
        /** The language with this ISO code or English name, in any case; null when there is none. */
        fun parse(value: String): Language? {
            val name = value.trim()
            return entries.firstOrNull { it.iso.toString().equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }
        }
    }
}

/** ISO 639-1 code of a [Language]; `toString()` gives the code in lower case. */
enum class LanguageISO {
    EN, DE, RU, UK;

    override fun toString(): String = name.lowercase()
}

/** The letters a language is written in. */
enum class Alphabet(letters: String) {
    LATIN("a-zA-Z"),
    GERMAN("a-zA-ZäöüÄÖÜß"),
    RUSSIAN("а-яА-ЯёЁ"),
    UKRAINIAN("а-щА-ЩьЬюЮяЯєЄіІїЇґҐ'ʼ");

    private val regex = Regex("[$letters]+")

    /** Whether the whole of [text] is written in these letters. */
    fun matchEntire(text: String): Boolean = regex.matches(text)
}
