/*
 * Tags each word of a tokenized sentence with a correction label from a transformer tagger
 * network. correct encodes every word into subword ids framed by the encoder's CLS and SEP ids,
 * records where each word's first subword sits, runs the network and maps the subword labels back
 * to one label per word. A subword label becomes $KEEP unless its probability is above
 * minCorrectionProb, and every label does when the network's highest incorrect probability is
 * below minErrorProb. Sentences whose encoding exceeds 512 ids get $KEEP for every word without
 * calling the network.
 */
package ai.grazie.gec.local.tagger

import ai.grazie.gec.local.network.GecTaggerNetwork
import ai.grazie.model.nlp.encoder.TextEncoder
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

    private val keepIdx = labelsVocabulary.getTokenIndex("\$KEEP")
    private val dTagIncorrectIdx = dTagsVocabulary.getTokenIndex("INCORRECT")

    override suspend fun correct(sentence: List<String>): TagSentObject {
        // A null result only comes from the length limit, so over-long sentences are returned
        // unchanged, one $KEEP per word.
        val taggerFeatures = generateTaggerFeatures(sentence) ?: return TagSentObject(
            sentId = 0,
            tags = sentence.map { "\$KEEP" },
            tokens = sentence,
        )
        val flatEncSent = taggerFeatures.flatEncSent
        // No padding is added, so every position gets attention value 1.
        val mask = flatEncSent.map { 1 }
        val offset = taggerFeatures.offset

        val predictedCorrectionTags = predictTags(flatEncSent, mask, offset)
        return TagSentObject(sentId = 0, tags = predictedCorrectionTags, tokens = sentence)
    }

    private fun generateTaggerFeatures(tokens: List<String>): GecTaggerFeatures? {
        val modelMaxLen = 512
        val indexedTokens = mutableListOf<String>()

        val encodedTokens = mutableListOf<List<Int>>()
        for (token in tokens) {
            val subWords = encoder.encodeAsIds(token, bos = false)
            val selectedSubWord = subWords
            encodedTokens.add(selectedSubWord)
        }
        val flatEncodedTokens =
            listOf(encoder.clsId) + encodedTokens.flatten() + listOf(encoder.sepId)

        // The limit counts CLS and SEP too, so 511 subword ids give 513 ids and are rejected.
        if (flatEncodedTokens.size > modelMaxLen)
            return null

        val offsets = offsetCalc(encodedTokens, "first")
        val features = GecTaggerFeatures("", 0, tokens, encodedTokens, flatEncodedTokens, offsets)

        return features
    }

    /**
     * Positions start at 1 to skip CLS, and each word starts after the previous word's subwords;
     * word lengths [2, 1, 3] give [1, 3, 4]. Only the "first" type is handled; any other throws.
     */
    private fun offsetCalc(sentIds: List<List<Int>>, offsetType: String): List<Int> {
        val wordLens = sentIds.map { it.size }
        if (offsetType == "first") {
            var acc = 1
            val tokenPlaceIdx = mutableListOf(acc)

            for (word_len in wordLens.dropLast(1)) {
                acc += word_len
                tokenPlaceIdx.add(acc)
            }
            return tokenPlaceIdx
        }
        throw NotImplementedError("Not implemented error")
    }

    private suspend fun predictTags(
        inputIds: List<Int>,
        attentionMask: List<Int>,
        offset: List<Int>,
    ): List<String> {
        val outputs =
            model.predict(inputIds, attentionMask, confidence.toFloat(), keepIdx, dTagIncorrectIdx)
        return decodeTags(
            outputs.labels,
            outputs.probsBestLabels,
            offset,
            outputs.maxIncorrectProb,
        )
    }


    private fun decodeTags(
        bpeLabels: IntArray,
        bpeProbs: FloatArray,
        offset: List<Int>,
        maxIncorrectProb: Float,
    ): List<String> {
        // A sentence-level check: when no position looks incorrect enough, per-subword
        // probabilities are ignored.
        if (maxIncorrectProb < minErrorProb)
            return convertBpeToWord(bpeLabels.map { "\$KEEP" }, offset)

        val bpeLabelsStr = arrayListOf<String>()
        for (idx in bpeLabels.indices) {
            // The comparison is strict, so a probability equal to minCorrectionProb yields $KEEP.
            if (bpeProbs[idx] > minCorrectionProb) {
                bpeLabelsStr.add(labelsVocabulary.getTokenByIndex(bpeLabels[idx]))
            } else {
                bpeLabelsStr.add("\$KEEP")
            }
        }
        return convertBpeToWord(bpeLabelsStr, offset)
    }

    /**
     * Word idx covers subwords from offset[idx] up to the next offset, and the last word ends one
     * before the final label, which is SEP. With offsets [1, 3, 4] and 8 labels, the spans are
     * [1,3), [3,4) and [4,7). A word whose subwords disagree gets $KEEP.
     */
    private fun convertBpeToWord(bpeLabels: List<String>, offset: List<Int>): List<String> {
        val wordLabels = arrayListOf<String>()
        for (idx in offset.indices) {
            if (offset[idx] == 0)
                break

            val start = offset[idx]
            val end = if (idx + 1 < offset.size && offset[idx + 1] != 0) offset[idx + 1]
            else bpeLabels.size - 1
            val firstTokenLabel = bpeLabels[start]
            val allSame = (start until end).all { bpeLabels[it] == firstTokenLabel }
            if (allSame) {
                wordLabels.add(firstTokenLabel)
            } else {
                wordLabels.add("\$KEEP")
            }
        }
        return wordLabels
    }
}
