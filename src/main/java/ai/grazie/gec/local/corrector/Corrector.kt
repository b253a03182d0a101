package ai.grazie.gec.local.corrector

import ai.grazie.gec.local.corrector.correction.TextCorrection

/**
 * Base corrector interface that allows to correct the entire sentence.
 */
interface Corrector {
    /**
     * Corrects multiple [sentences] to a list of [TextCorrection]s
     */
    suspend fun correct(sentences: List<String>, correctionRadius: Int = 0): List<List<TextCorrection>>

    /**
     * Corrects a single [sentence] to a list of [TextCorrection]
     */
    suspend fun correct(sentence: String, correctionRadius: Int = 0): List<TextCorrection>

    /**
     * Corrects multiple [sentences] and applies the corrections to every sentence.
     */
    suspend fun correctAndApply(sentences: List<String>, correctionRadius: Int = 0): List<String> {
        val sentenceCorrections = correct(sentences, correctionRadius)
        // zip pairs corrections with sentences by position and stops at the shorter list, so
        // correct must return one list per sentence, in the same order.
        return sentences.zip(sentenceCorrections).map { (sent, corrections) ->
            TextCorrection.apply(sent, corrections)
        }
    }
}
