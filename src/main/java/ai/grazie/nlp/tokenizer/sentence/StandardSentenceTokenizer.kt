package ai.grazie.nlp.tokenizer.sentence

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.patterns.AggregatedPattern
import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns
import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.TextWithExclusions

/**
 * Splits a text into sentences: after a run of `.`, `!`, `?` or `…` (with the closing quotes and brackets after it)
 * that is followed by whitespace and then by no lowercase letter, and at blank lines. A dot that ends an
 * abbreviation, a URL or an e-mail address ends no sentence, nor in German the dot of an ordinal before a month name
 * or its abbreviation ("17. Dezember", "17. Dez."), nor that of the abbreviation between the ordinal and a year
 * ("17. Apr. 2026"). Sentences come without the whitespace around them.
 */
class StandardSentenceTokenizer(private val noSplitAfter: Pattern) : Tokenizer {
    override fun tokenize(text: String): List<Tokenizer.Token> {
        val protected = noSplitAfter.find(text)
        val ends = sortedSetOf(text.length)
        for (match in sentenceEnd.findAll(text)) {
            var next = match.range.last + 1
            while (next < text.length && text[next].isWhitespace()) next++
            if (next < text.length && text[next].isLowerCase()) continue
            if (text[match.range.first] == '.' && protected.any { match.range.first in it.start until it.endExclusive }) continue
            ends.add(match.range.last + 1)
        }
        paragraphBreak.findAll(text).forEach { ends.add(it.range.first) }

        val result = ArrayList<Tokenizer.Token>()
        var start = 0
        for (end in ends) {
            var first = start
            var last = end - 1
            while (first <= last && text[first].isWhitespace()) first++
            while (last >= first && text[last].isWhitespace()) last--
            if (first <= last) result.add(Tokenizer.Token(text.substring(first, last + 1), first..last))
            start = end
        }
        return result
    }

    /**
     * The sentences of [text], each with the whitespace after it (the first also with the whitespace before it), so
     * that they add up to [text] and a document put together from them keeps its offsets; each with its [exclusions],
     * their offsets counted from its start. An exclusion at the end of [text] goes to the last sentence.
     */
    fun tokenize(text: String, exclusions: List<Exclusion>): List<TextWithExclusions> {
        val starts = tokenize(text).map { it.range.first }
        return starts.mapIndexed { i, first ->
            val start = if (i == 0) 0 else first
            val end = starts.getOrNull(i + 1) ?: text.length
            val own = exclusions.filter { it.offset >= start && (it.offset < end || i == starts.lastIndex) }
            TextWithExclusions.of(text.substring(start, end), own.map { Exclusion(it.offset - start, it.kind) })
        }
    }

    companion object {
        private val sentenceEnd = Regex("[.!?…]+[\"'»“”’)\\]]*(?=\\s)")
        private val paragraphBreak = Regex("\\n[ \\t]*\\n")
        private const val GERMAN_MONTH_ABBREVIATION = "(?:Jan|Feb|Mär|Apr|Jun|Jul|Aug|Sept?|Okt|Nov|Dez)\\."
        /** "17." before a month name, and "17. Dez." before a year, so "Dez." ends no sentence there either */
        private val germanOrdinalBeforeMonth = RegexPattern(
            "(?<!\\d)\\d{1,3}\\.(?:\\s+$GERMAN_MONTH_ABBREVIATION(?=\\s+\\d)|" +
            "(?=\\s+(?:(?:Januar|Jänner|Februar|Feber|März|April|Mai|Juni|Juli|August|September|Oktober|November|Dezember)(?!\\p{L})|" +
            "$GERMAN_MONTH_ABBREVIATION)))"
        )

        private val tokenizers = HashMap<Language, StandardSentenceTokenizer>()

        /** The tokenizer for [language], knowing its abbreviations. */
        @JvmStatic
        fun defaultFor(language: Language): StandardSentenceTokenizer = synchronized(tokenizers) {
            tokenizers.getOrPut(language) {
                StandardSentenceTokenizer(
                    AggregatedPattern(AbbreviationPatterns.forSentenceTokenizer(language), LikelyPatterns.IsURL, LikelyPatterns.IsEmail,
                                      *listOfNotNull(germanOrdinalBeforeMonth.takeIf { language == Language.GERMAN }).toTypedArray())
                )
            }
        }
    }
}
