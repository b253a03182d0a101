/*
 * Groups a sentence's per-token editions into CorrectionIslands. Each non-keep edition starts as a
 * one-token range, and each special-case handler reshapes it in list order. Ranges that lie within
 * correctionRadius of each other are then merged. Each merged range becomes an island that holds
 * the changed tokens and edits of every edition inside it, including keep editions that fall
 * between edits.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.nlp.tokenizer.Tokenizer

class CorrectionsMerger(private val specialCases: List<MergerSpecialCaseHandler>) {

    companion object {
        fun createEmpty(): CorrectionsMerger {
            return CorrectionsMerger(emptyList())
        }

        /**
         * The handlers run in this order, and each one receives the range returned by the one
         * before it.
         */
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

    fun calculateCorrectionIslands(
        sentence: String,
        tokens: List<Tokenizer.Token>,
        editions: List<TokenEdition>,
        correctionRadius: Int,
    ): List<CorrectionIsland> {
        // Island ranges index both editions and tokens, so the two lists must line up by index.
        return calculateCorrectionRanges(tokens, editions, correctionRadius).map { range ->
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
        correctionRadius: Int,
    ): List<IntRange> {
        val correctionRanges = editions.withIndex().mapNotNull { (idx, edit) ->
            if (edit.isKeep) null else IntRange(idx, idx)
        }.map { range ->
            return@map specialCases.fold(range) { toMerge, handler ->
                handler.handle(tokens, editions, toMerge)
            }
        }

        return mergeWithRadius(correctionRanges, correctionRadius)
    }

    /**
     * Ranges are sorted by start, and each range joins the previous merged range when the gap from
     * that range's end to its own start is at most correctionRadius. maxOf keeps the previous end
     * when it already reaches further. Example with radius 1: 2..2 and 3..3 merge into 2..3, while
     * 2..2 and 5..5 stay apart. With radius 0, only ranges that start at or before the previous
     * end merge.
     */
    private fun mergeWithRadius(correctionRanges: List<IntRange>, correctionRadius: Int): List<IntRange> {
        val mergedRanges = arrayListOf<IntRange>()
        for (range in correctionRanges.sortedBy { it.first }) {
            if (mergedRanges.isEmpty()) {
                mergedRanges.add(range)
            } else if (range.first - mergedRanges.last().last <= correctionRadius) {
                val previousRange = mergedRanges.removeLast()
                mergedRanges.add(IntRange(previousRange.first, maxOf(previousRange.last, range.last)))
            } else {
                mergedRanges.add(range)
            }
        }

        return mergedRanges
    }
}
