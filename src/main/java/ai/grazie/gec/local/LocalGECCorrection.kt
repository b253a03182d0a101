/*
 * Finds grammar problems in sentences with a locally configured corrector and drops those that
 * clash with excluded spans. Both public entry points wrap their input as SentenceWithExclusions
 * and hand it to problemsWithExclusions. That method runs the corrector on each sentence, and runs
 * it again on a stubbed copy when one exists, so ExclusionFilter can compare the two results. The
 * private problems method turns each TextCorrection into a Problem.
 */
package ai.grazie.gec.local

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.ExclusionFilter
import ai.grazie.gec.model.problem.Problem
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemHighlighting
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.gec.model.problem.SentenceWithProblems
import ai.grazie.gec.suspendable.SuspendableProblemService
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange
import ai.grazie.text.exclusions.SentenceWithExclusions
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.time.Timer

class LocalGECCorrection(
    private val config: GecModelData,
    val language: Language
) : SuspendableProblemService {
    companion object {
        private val logger = LoggerFactory.create("ai.grazie.gec.local.LocalGECCorrection")
    }

    /**
     * Each sentence is wrapped from its text alone, with every other constructor parameter left at
     * its default.
     */
    override suspend fun correct(sentences: List<String>): List<SentenceWithProblems> {
        return problemsWithExclusions(
            sentences
                .map { SentenceWithExclusions(sentence = it) }
        )
    }

    @Deprecated("use problemsWithExclusions")
    suspend fun correctWithExclusions(sentences: List<ai.grazie.gec.model.request.SentenceWithExclusions>) : List<SentenceWithProblems> {
        return problemsWithExclusions(
            sentences
                .map { it.toNonDeprecated() }
        )
    }

    /**
     * Returns one entry per input sentence, in input order; an empty list gives an empty result.
     */
    suspend fun problemsWithExclusions(sentences: List<SentenceWithExclusions>): List<SentenceWithProblems> {
        val timeTaken = Timer.start()

        val sentenceWithProblems = ArrayList<SentenceWithProblems>()
        for (swe in sentences) {
            // The corrector always runs on the raw text; the second run below happens only when
            // stubExclusions returns non-null.
            val problems = problems(swe.sentence)
            val exclusionFilter = ExclusionFilter(
                swe,

                // problems found in the sentence with its exclusions stubbed out
                swe.stubExclusions()?.let { problems(it) } ?: emptyList()
            )
            // Only problems the filter does not mark as affected by exclusions are kept.
            sentenceWithProblems.add(
                SentenceWithProblems(
                    swe.sentence, language,
                    problems.filter { !exclusionFilter.isAffectedByExclusions(it)}.toTypedArray()
                )
            )
        }
        // The timer spans every sentence, so this logs the total time for the whole batch.
        logger.debug { "Local GEC responded in ${timeTaken.elapsed().millis} ms" }

        return sentenceWithProblems
    }

    private suspend fun problems(sentence: String): List<Problem> {
        // The correction radius of 3 is passed to the corrector unchanged.
        val corrections: List<TextCorrection> = config.corrector.correct(sentence, correctionRadius = 3)
        return corrections.map {
            // Every problem gets category GRAMMAR and is keyed by the message code. The highlight
            // uses underlineRange while the fix replaces errorRange, so the marked and replaced
            // spans may differ.
            Problem(
                kindInfo = Problem.KindInfo(
                    ProblemKindID.local(
                        CorrectionServiceType.MLEC,
                        language,
                        it.message.code
                    ),
                    Category.GRAMMAR,
                    CorrectionServiceType.MLEC,
                    it.message.en,
                ),
                localizedDescription = it.message.en,
                highlighting = ProblemHighlighting(arrayOf(TextRange(it.underlineRange))),
                fixes = arrayOf(
                    ProblemFix(
                        ProblemFix.Part.Change(
                            range = TextRange(it.errorRange),
                            replacement = it.replacement
                        )
                    )
                )
            )
        }
    }
}
