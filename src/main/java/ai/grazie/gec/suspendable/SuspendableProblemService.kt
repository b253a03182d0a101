package ai.grazie.gec.suspendable

import ai.grazie.gec.model.problem.SentenceWithProblems

/**
 * A service that finds the problems in sentences.
 */
interface SuspendableProblemService {
    /**
     * Returns one [SentenceWithProblems] per sentence, in input order.
     */
    suspend fun correct(sentences: List<String>): List<SentenceWithProblems>
}
