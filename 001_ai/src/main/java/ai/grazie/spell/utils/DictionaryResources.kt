package ai.grazie.spell.utils

import ai.grazie.spell.lists.hunspell.HunspellWordList
import ai.grazie.utils.mpp.DataLoader

/** Loads the bundled spelling dictionaries. */
object DictionaryResources {
    /** Reads the Hunspell dictionary at [path], e.g. "/dictionary/en" gives "dictionary/en.aff" and "dictionary/en.dic". */
    suspend fun getHunspellDict(path: String, loader: DataLoader): HunspellWordList =
        HunspellWordList(loader.bytes("$path.aff"), loader.bytes("$path.dic"))
}
