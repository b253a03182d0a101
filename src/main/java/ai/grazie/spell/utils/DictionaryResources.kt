package ai.grazie.spell.utils

import ai.grazie.spell.lists.WordListWithFrequency
import ai.grazie.spell.lists.hunspell.HunspellWordList
import ai.grazie.utils.mpp.DataLoader

/** Reads the dictionaries a speller uses. */
object DictionaryResources {
    /** The Hunspell dictionary whose files are [path]`.aff` and [path]`.dic`, e.g. "/dictionary/en.dic". */
    suspend fun getHunspellDict(path: String, loader: DataLoader): WordListWithFrequency? =
        HunspellWordList.load(loader.text("$path.aff"), loader.text("$path.dic"))
}
