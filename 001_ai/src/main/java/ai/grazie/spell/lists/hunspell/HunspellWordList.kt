package ai.grazie.spell.lists.hunspell

import org.apache.lucene.analysis.hunspell.Dictionary
import org.apache.lucene.analysis.hunspell.Hunspell
import org.apache.lucene.analysis.hunspell.SortingStrategy

/** The words a Hunspell dictionary (affix rules and word stems) accepts, with its suggestions. */
class HunspellWordList(aff: ByteArray, dic: ByteArray) {
    private val speller = Hunspell(
        Dictionary(aff.inputStream(), listOf(dic.inputStream()), false, SortingStrategy.inMemory())
    )

    /** Without [caseSensitive], a word also counts when its lowercase form is known ("Table" for "table"). */
    fun contains(word: String, caseSensitive: Boolean): Boolean =
        speller.spell(word) || !caseSensitive && speller.spell(word.lowercase())

    fun suggest(word: String): Set<String> = LinkedHashSet(speller.suggest(word))
}
