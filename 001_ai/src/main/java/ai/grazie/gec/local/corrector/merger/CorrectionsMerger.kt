/*
 * Groups a sentence's per-token editions into correction islands. Each non-keep edition becomes a
 * one-index range, the special-case handlers adjust it, and ranges within the correction radius of
 * each other are joined. Each joined range then selects a contiguous slice of editions, and that
 * slice's changed tokens and edits form one CorrectionIsland.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.nlp.tokenizer.Tokenizer

class CorrectionsMerger(private val specialCases: List<MergerSpecialCaseHandler>) {

    fun calculateCorrectionIslands(
        sentence: String,
        tokens: List<Tokenizer.Token>,
        editions: List<TokenEdition>,
        correctionRadius: Int
    ): List<CorrectionIsland> {
        val correctionRanges = calculateCorrectionRanges(tokens, editions, correctionRadius)

        // Ranges index into editions, so last + 1 turns the inclusive range end into subList's
        // exclusive end.
        return correctionRanges.map { range ->
            val islandEditions = editions.subList(range.first, range.last + 1)
            CorrectionIsland(
                sentence,
                tokens,
                range,
                islandEditions.flatMap { it.changedTokens },
                islandEditions.flatMap { it.edits }
            )
        }
    }

    private fun calculateCorrectionRanges(
        tokens: List<Tokenizer.Token>,
        editions: List<TokenEdition>,
        correctionRadius: Int
    ): List<IntRange> {
        val correctionRanges = editions.mapIndexedNotNull { index, edit ->
            if (edit.isKeep()) null else IntRange(index, index)
        }

        // Fold passes each handler the range returned by the previous one, so the order of
        // specialCases affects the result.
        val adjustedCorrectionRanges = correctionRanges.map { range ->
            specialCases.fold(range) { acc, it ->
                it.handle(tokens, editions, acc)
            }
        }

        return mergeWithRadius(adjustedCorrectionRanges, correctionRadius)
    }

    private fun mergeWithRadius(correctionRanges: List<IntRange>, correctionRadius: Int): List<IntRange> {
        val mergedRanges = mutableListOf<IntRange>()
        // Ranges closer than the radius to the last merged one replace it with their union
        correctionRanges
            .sortedBy { it.first }
            .mapNotNullTo(mergedRanges) { range ->
                when {
                    mergedRanges.isEmpty() -> range
                    // The gap is measured from the end of the last merged range. With radius 2,
                    // the ranges 2..2 and 4..4 give 4 - 2 = 2 and merge into 2..4, while radius 1
                    // keeps them apart. Overlapping ranges give a negative gap and always merge.
                    range.first - mergedRanges.last().last <= correctionRadius -> {
                        // The previous range is popped before the lambda returns, and mapNotNullTo
                        // then appends the union in its place.
                        val lastMergedRange = mergedRanges.removeLast()
                        // coerceAtLeast stops a range lying inside the previous one from shrinking
                        // the union; for example, 3..4 after 2..8 still gives 2..8.
                        IntRange(lastMergedRange.first, lastMergedRange.last.coerceAtLeast(range.last))
                    }

                    else -> range
                }
            }
        return mergedRanges
    }

    companion object {

        /**
         * With no handlers, the ranges reach merging unadjusted.
         */
        fun createEmpty(): CorrectionsMerger {
            return CorrectionsMerger(emptyList())
        }

        fun createEnglish(): CorrectionsMerger {
            return CorrectionsMerger(
                listOf(
                    HyphenAppendReplaceHandler(),
                    PunctuationContractionReplaceHandler(),
                    DeterminerHandler(),
                    VerbToIngHandler(),
                    MergeDeleteHandler(),
                )
            )
        }
    }
}
