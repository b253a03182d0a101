package ai.grazie.tree.suspendable

import ai.grazie.tree.model.SentenceWithTreeDependencies

/** Parses sentences into dependency trees, suspending while a model runs. */
interface SuspendableTreeDependencyService {
    /** One result per sentence, in input order. */
    suspend fun parse(sentences: List<String>): List<SentenceWithTreeDependencies>
}
