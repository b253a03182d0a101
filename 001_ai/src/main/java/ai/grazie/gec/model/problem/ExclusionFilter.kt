package ai.grazie.gec.model.problem

import ai.grazie.text.TextRange
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.SentenceWithExclusions

/**
 * Tells the problems that only the taking-out of something other than text caused: those at an exclusion of
 * unknown kind that the check of the [sentence] with its exclusions stubbed ([problemsOnStubbed]) did not find.
 * The rule engine makes the same comparison for its matches.
 */
class ExclusionFilter(private val sentence: SentenceWithExclusions, private val problemsOnStubbed: List<Problem>) {
    private val stubbed = problemsOnStubbed.map { signature(it.kindInfo.id, it.fixes.asList(), sentence.stubExclusions() ?: sentence.sentence) }.toSet()

    fun isAffectedByExclusions(problem: Problem): Boolean =
        touches(sentence, problem.highlighting.ranges.asList(), problem.fixes.asList()) &&
            signature(problem.kindInfo.id, problem.fixes.asList(), sentence.sentence) !in stubbed

    companion object {
        /** Whether an exclusion of unknown kind, [shift] further than in the [sentence], is in or beside the [ranges] or the fixes' changes. */
        @JvmStatic
        fun touches(sentence: SentenceWithExclusions, ranges: List<TextRange>, fixes: List<ProblemFix>, shift: Int = 0): Boolean {
            val all = ranges + fixes.flatMap { fix -> fix.changes.map { it.range } }
            return sentence.exclusions.any { exclusion ->
                exclusion.kind == Exclusion.Kind.Unknown && all.any { exclusion.offset + shift in it.start..it.endExclusive }
            }
        }

        /** The problem's kind and its changes as (replaced text, replacement), which stay the same when offsets shift. */
        @JvmStatic
        fun signature(kind: Any, fixes: List<ProblemFix>, text: String): Pair<Any, List<List<Pair<String, String>>>> =
            kind to fixes.map { fix -> fix.changes.map { text.substring(it.range.start, it.range.endExclusive) to it.replacement } }
    }
}
