package ai.grazie.nlp.patterns.ext

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern

/** Abbreviations whose dot ends no sentence. */
object AbbreviationPatterns {
    private val abbreviations = mapOf(
        Language.ENGLISH to listOf(
            "Mr", "Mrs", "Ms", "Dr", "Prof", "Sr", "Jr", "St", "Mt", "Gen", "Col", "Capt", "Lt", "Sgt", "Rev", "Hon",
            "vs", "e.g", "i.e", "cf", "approx", "dept", "fig", "figs", "inc", "ltd", "corp", "vol",
            "p", "pp", "ch", "para", "a.m", "p.m", "U.S", "U.K", "Jan", "Feb", "Mar", "Apr", "Jun", "Jul", "Aug", "Sep",
            "Sept", "Oct", "Nov", "Dec", "Ave", "Blvd", "Rd",
        ),
        Language.GERMAN to listOf(
            "z.B", "bzw", "usw", "ca", "Nr", "Dr", "Prof", "Hr", "Fr", "evtl", "ggf", "vgl", "inkl", "exkl", "d.h", "u.a",
            "o.ä", "s.o", "s.u", "u.U", "v.a", "z.T", "sog", "geb", "zzgl", "Str", "Tel", "Abs", "Bd", "Jh", "Mio", "Mrd",
            "St", "Jan", "Feb", "Febr", "Aug", "Sept", "Okt", "Nov", "Dez",
        ),
        Language.RUSSIAN to listOf(
            "т.е", "т.д", "т.п", "т.к", "т.н", "др", "пр", "г", "гг", "ул", "им", "см", "стр", "напр", "акад", "проф",
            "тыс", "млн", "млрд", "руб", "коп", "рис", "табл", "н.э",
        ),
        Language.UKRAINIAN to listOf(
            "т.зв", "т.д", "т.п", "т.б", "ін", "ім", "проф", "акад", "вул", "просп", "м", "р", "рр", "ст", "с", "грн",
            "тис", "млн", "млрд", "напр", "див", "рис", "табл", "н.е",
        ),
    )

    private val patterns = HashMap<Language, Pattern>()

    /**
     * The abbreviations of [language] and single capital letters (initials), each with its dot when one follows,
     * e.g. "e.g." in "e.g. this", "Dr." and "J." in "Dr. J. Smith". A form without its dot matches too ("bzw").
     */
    @JvmStatic
    fun forSentenceTokenizer(language: Language): Pattern = synchronized(patterns) {
        patterns.getOrPut(language) {
            val words = abbreviations.getValue(language).sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
            RegexPattern("(?<![\\p{L}\\p{N}.])(?:(?i:$words)|\\p{Lu})(?:\\.|(?![\\p{L}\\p{N}]))")
        }
    }
}
