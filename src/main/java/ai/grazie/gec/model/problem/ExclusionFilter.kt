package ai.grazie.gec.model.problem

import ai.grazie.text.TextRange
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.SentenceWithExclusions

/**
 * Tells the problems that only the taking-out of something other than text caused: those at an exclusion of
 * unknown kind that the check of the [sentence] with its exclusions stubbed ([problemsOnStubbed]) did not find at the
 * same place. The rule engine makes the same comparison for its matches.
 */
class ExclusionFilter(private val sentence: SentenceWithExclusions, private val problemsOnStubbed: List<Problem>) {
    private val stubbed = problemsOnStubbed.map {
        signature(sentence, it.kindInfo.id, it.highlighting.ranges.asList(), it.fixes.asList(), sentence.stubExclusions() ?: sentence.sentence, 0, true)
    }.toSet()

    fun isAffectedByExclusions(problem: Problem): Boolean =
        touches(sentence, problem.highlighting.ranges.asList(), problem.fixes.asList()) &&
            signature(sentence, problem.kindInfo.id, problem.highlighting.ranges.asList(), problem.fixes.asList(), sentence.sentence, 0, false) !in stubbed

    /** A problem's kind, its ranges, and its changes as (range, replaced text, replacement), the ranges in its sentence's offsets. */
    data class Signature(val kind: Any, val ranges: List<TextRange>, val changes: List<List<Triple<TextRange, String, String>>>)

    companion object {
        /** Whether an exclusion of unknown kind, [shift] further than in the [sentence], is in or beside the [ranges] or the fixes' changes. */
        @JvmStatic
        fun touches(sentence: SentenceWithExclusions, ranges: List<TextRange>, fixes: List<ProblemFix>, shift: Int = 0): Boolean {
            val all = ranges + fixes.flatMap { fix -> fix.changes.map { it.range } }
            return sentence.exclusions.any { exclusion ->
                exclusion.kind == Exclusion.Kind.Unknown && all.any { exclusion.offset + shift in it.start..it.endExclusive }
            }
        }

        /**
         * The problem's kind, its [ranges] and its changes, with the ranges taken back to the [sentence]'s offsets, so
         * that a problem of the sentence and one of the sentence with its exclusions stubbed
         * ([SentenceWithExclusions.stubExclusions]) are equal when they have the same changes at the same place. The
         * ranges and the changes' ranges are offsets in [text], [shift] further than in the sentence, or, when
         * [stubbed], than in the sentence with its exclusions stubbed.
         */
        @JvmStatic
        fun signature(sentence: SentenceWithExclusions, kind: Any, ranges: List<TextRange>, fixes: List<ProblemFix>, text: String,
                      shift: Int, stubbed: Boolean): Signature {
            val stubs = if (stubbed) sentence.exclusions.filter { it.kind == Exclusion.Kind.Unknown }.map { it.offset }.sorted() else emptyList()
            fun place(range: TextRange) = TextRange(unstub(stubs, range.start - shift), unstub(stubs, range.endExclusive - shift))
            return Signature(kind, ranges.map(::place), fixes.map { fix ->
                fix.changes.map { Triple(place(it.range), text.substring(it.range.start, it.range.endExclusive), it.replacement) }
            })
        }

        /**
         * The sentence's offset of [offset] in the sentence with a stub put at each of the (sorted) exclusion offsets
         * [stubs]: each stub before it made the text longer by its length, as the exclusion took up none; an offset
         * inside a stub goes to its exclusion.
         */
        private fun unstub(stubs: List<Int>, offset: Int): Int {
            val length = SentenceWithExclusions.STUB.length
            return offset - stubs.withIndex().sumOf { (i, at) -> (offset - (at + i * length)).coerceIn(0, length) }
        }
    }
}
