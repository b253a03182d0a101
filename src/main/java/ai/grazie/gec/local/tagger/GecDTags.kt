package ai.grazie.gec.local.tagger

/**
 * Tag names; the tagger looks up INCORRECT in its detection vocabulary.
 */
object GecDTags {
    /** Sentence is grammatically correct. */
    const val CORRECT = "CORRECT"

    /** Sentence needs one or more correction. */
    const val INCORRECT = "INCORRECT"
}
