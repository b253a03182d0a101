/*
 * Tags each word of a tokenized sentence with a correction label using a subword transformer.
 * correct encodes every word into subword ids framed by the encoder's CLS and SEP ids and records
 * where each word's first subword sits. It then sends the ids to the network. The per-subword
 * labels that come back are filtered by probability thresholds and folded back to one tag per
 * word. A sentence whose framed encoding exceeds 512 ids skips the network and gets KEEP for every
 * word.
 */
package ai.grazie.gec.local.tagger

import ai.grazie.gec.local.network.GecTaggerNetwork
import ai.grazie.nlp.encoder.PreTrainedTextEncoder
import ai.grazie.nlp.utils.ModelVocabulary

class GecTransformerTokenTagger(
    internal val model: GecTaggerNetwork,
    internal val encoder: PreTrainedTextEncoder,
    internal val labelsVocabulary: ModelVocabulary,
    internal val dTagsVocabulary: ModelVocabulary,
    internal val minCorrectionProb: Double,
    internal val minErrorProb: Double,
    internal val confidence: Double,
) : GecTokenTagger {
    /**
     * These label indices are looked up once at construction and passed to every model call.
     */
    private val keepIdx: Int = labelsVocabulary.getTokenIndex(GecTags.KEEP)
    private val dTagIncorrectIdx: Int = dTagsVocabulary.getTokenIndex(GecDTags.INCORRECT)

    override suspend fun correct(sentence: List<String>): TagSentObject? {
        val features = generateTaggerFeatures(sentence)

        if (features == null) {
            // If sentence length exceeds the tagger limit, tag sentence as it is.
            val tags = sentence.map { GecTags.KEEP }
            return TagSentObject(0, tags, sentence)
        }

        val input = features.flatEncSent
        // The input is a single unpadded sequence, so every position is attended.
        val atnMask = input.map { 1 }
        val offsets = features.offset

        val tags = predictTags(input, atnMask, offsets)
        return TagSentObject(0, tags, sentence)
    }

    private fun generateTaggerFeatures(tokens: List<String>): GecTaggerFeatures? {
        val maxLen = 512

        val sentIds = tokens.map { token -> encoder.encodeAsIds(token, false) }
        val flatSentIds = listOf(encoder.clsId) + sentIds.flatten() + listOf(encoder.sepId)
        // The 512 limit counts the CLS and SEP ids too, so at most 510 word subwords are accepted.
        if (flatSentIds.size > maxLen) {
            return null
        }

        val offsets = offsetCalc(sentIds, "first")

        return GecTaggerFeatures("", 0, tokens, sentIds, flatSentIds, offsets)
    }

    private fun offsetCalc(sentIds: List<List<Int>>, offsetType: String): List<Int> {
        val wordLens = sentIds.map { it.size }

        // Offsets give the index of each word's first subword in the flat input; word lengths 2,
        // 1, 3 give offsets 1, 3, 4, and the last length is never needed.
        if (offsetType == "first") {
            var acc = 1 // +1 for the CLS token prepended at the beginning.
            val tokenPlaceIdx = mutableListOf(acc)
            for (number in wordLens.dropLast(1)) {
                acc += number
                tokenPlaceIdx.add(acc)
            }
            return tokenPlaceIdx
        } else {
            throw NotImplementedError("Not implemented error")
        }
    }

    private suspend fun predictTags(inputIds: List<Int>, attentionMask: List<Int>, offset: List<Int>): List<String> {
        val result = model.predict(
            inputIds,
            attentionMask,
            confidence.toFloat(),
            keepIdx,
            dTagIncorrectIdx,
        )
        return decodeTags(result.labels, result.probsBestLabels, offset, result.maxIncorrectProb)
    }

    private fun decodeTags(bpeLabels: IntArray, bpeProbs: FloatArray, offset: List<Int>, maxIncorrectProb: Float): List<String> {
        // If no position reaches minErrorProb, the whole sentence is kept; otherwise each subword
        // label survives only when its own probability exceeds minCorrectionProb.
        if (maxIncorrectProb < minErrorProb) {
            return convertBpeToWord(bpeLabels.map { GecTags.KEEP }, offset)
        } else {
            val bpeLabelsStr = ArrayList<String>()
            for (idx in bpeLabels.indices) {
                if (bpeProbs[idx] > minCorrectionProb) {
                    bpeLabelsStr.add(labelsVocabulary.getTokenByIndex(bpeLabels[idx]))
                } else {
                    bpeLabelsStr.add(GecTags.KEEP)
                }
            }
            return convertBpeToWord(bpeLabelsStr, offset)
        }
    }

    private fun convertBpeToWord(bpeLabels: List<String>, offset: List<Int>): List<String> {
        val wordLabels = ArrayList<String>()
        for (idx in offset.indices) {
            if (offset[idx] == 0) {
                break
            }
            val start = offset[idx]
            // A word's subwords run up to the next offset, and the last word stops before the
            // final label position; with offsets 1, 3, 4 and eight labels, the last word covers
            // positions 4 to 6.
            val end = if (idx + 1 < offset.size && offset[idx + 1] != 0) {
                offset[idx + 1]
            } else {
                bpeLabels.size - 1
            }
            val firstTokenLabel = bpeLabels[start]
            // A word takes its first subword's label only when every subword in its span carries
            // that same label; otherwise it gets KEEP.
            if ((start until end).all { bpeLabels[it] == firstTokenLabel }) {
                wordLabels.add(firstTokenLabel)
            } else {
                wordLabels.add(GecTags.KEEP)
            }
        }
        return wordLabels
    }
}
