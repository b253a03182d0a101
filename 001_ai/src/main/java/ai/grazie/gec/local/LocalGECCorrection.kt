/*
 * Runs a batch of sentences through the configured local corrector and turns each returned
 * correction into a grammar Problem attached to its sentence. The corrector is called with a
 * radius of 3, its per-sentence result lists are paired with the input sentences by position, and
 * the call time is logged at debug level. Every correction's message code, English text, underline
 * range, error range and replacement are mapped into the kind info, highlighting and a single
 * change fix under the MLEC service type.
 */
package ai.grazie.gec.local

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.Problem
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemHighlighting
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.gec.model.problem.SentenceWithProblems
import ai.grazie.gec.suspendable.SuspendableProblemService
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.time.Timer

class LocalGECCorrection(
    val config: GecModelData,
    val language: Language
) : SuspendableProblemService {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.gec.local.LocalGECCorrection")
    }

    override suspend fun correct(sentences: List<String>): List<SentenceWithProblems> {
        val timer = Timer.start()
        // zip pairs results with sentences by index and stops at the shorter list, so a sentence
        // without a matching result list is dropped.
        val corrections = config.corrector.correct(sentences.toList(), 3)
            .zip(sentences)
        logger.debug { "Local GEC responded in ${timer.elapsed().millis} ms" }

        // The kind ID is built from the language and the message code, so corrections sharing a
        // code in one language share one kind.
        return corrections.map { (typos, sentence) ->
            SentenceWithProblems(
                sentence, language,
                typos.map { tc ->
                    Problem(
                        Problem.KindInfo(
                            ProblemKindID.local(CorrectionServiceType.MLEC, language, tc.message.code),
                            Category.GRAMMAR, CorrectionServiceType.MLEC, tc.message.en
                        ),
                        tc.message.en,
                        ProblemHighlighting(TextRange(tc.underlineRange)),
                        ProblemFix(ProblemFix.Part.Change(TextRange(tc.errorRange), tc.replacement))
                    )
                }.toTypedArray()
            )
        }
    }
}
