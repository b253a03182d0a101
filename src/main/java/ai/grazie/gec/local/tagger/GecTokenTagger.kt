package ai.grazie.gec.local.tagger

interface GecTokenTagger {
    /**
     * Making correction by a special tagger model
     *
     * @param sentence - input sentence
     *
     * @return tuple ID, sequence of tags and a list of tokens
     */
    suspend fun correct(sentence: List<String>): TagSentObject?

    companion object {
        // Escaped like the GecTags values so the dollar sign stays literal.
        const val START_TOKEN: String = "\$START"
    }
}
