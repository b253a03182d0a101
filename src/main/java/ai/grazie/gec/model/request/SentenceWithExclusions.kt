package ai.grazie.gec.model.request

import ai.grazie.text.exclusions.Exclusion

/** The former form of a sentence to check: its exclusions as bare offsets, each of unknown kind. */
@Deprecated("use ai.grazie.text.exclusions.SentenceWithExclusions")
data class SentenceWithExclusions(val sentence: String, val exclusions: List<Int> = emptyList()) {
    fun toNonDeprecated(): ai.grazie.text.exclusions.SentenceWithExclusions =
        ai.grazie.text.exclusions.SentenceWithExclusions(sentence, exclusions.map { Exclusion(it, Exclusion.Kind.Unknown) })
}
