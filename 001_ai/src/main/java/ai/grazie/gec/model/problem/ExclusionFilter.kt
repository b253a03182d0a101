package ai.grazie.gec.model.problem

import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.SentenceWithExclusions

/**
 * Tells the problems that only the taking-out of something other than text caused: those at an exclusion of
 * unknown kind that the check of the [sentence] with its exclusions stubbed ([problemsOnStubbed]) did not find.
 */
class ExclusionFilter(private val sentence: SentenceWithExclusions, private val problemsOnStubbed: List<Problem>) {
    private val stubbed = problemsOnStubbed.map { signature(it, sentence.stubExclusions() ?: sentence.sentence) }.toSet()

    fun isAffectedByExclusions(problem: Problem): Boolean {
        val ranges = problem.highlighting.ranges.toList() + problem.fixes.flatMap { fix -> fix.changes.map { it.range } }
        val touches = sentence.exclusions.any { exclusion ->
            exclusion.kind == Exclusion.Kind.Unknown && ranges.any { exclusion.offset in it.start..it.endExclusive }
        }
        return touches && signature(problem, sentence.sentence) !in stubbed
    }

    /** The problem's kind and its changes as (replaced text, replacement), which stay the same when offsets shift. */
    private fun signature(problem: Problem, text: String): Pair<ProblemKindID, List<List<Pair<String, String>>>> =
        problem.kindInfo.id to problem.fixes.map { fix ->
            fix.changes.map { text.substring(it.range.start, it.range.endExclusive) to it.replacement }
        }
}
