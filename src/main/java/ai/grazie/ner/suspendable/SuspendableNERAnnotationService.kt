package ai.grazie.ner.suspendable

import ai.grazie.ner.model.SentenceWithNERAnnotations

/** Finds the named entities of sentences, suspending while a model runs. */
interface SuspendableNERAnnotationService {
    /** One result per sentence, in input order. */
    suspend fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations>
}
