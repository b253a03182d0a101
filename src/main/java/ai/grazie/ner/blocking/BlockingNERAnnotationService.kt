package ai.grazie.ner.blocking

import ai.grazie.ner.model.SentenceWithNERAnnotations

/** Finds the named entities of sentences without suspending, e.g. by patterns. */
interface BlockingNERAnnotationService {
    /** One result per sentence, in input order. */
    fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations>

    /** Adds this service's annotations of each sentence's text to the annotations it already has. */
    fun reannotate(sentences: List<SentenceWithNERAnnotations>): List<SentenceWithNERAnnotations> =
        sentences.zip(annotate(sentences.map { it.text })) { old, new ->
            SentenceWithNERAnnotations(old.text, old.annotations + new.annotations)
        }

    companion object {
        /** Annotates nothing: reannotate gives the sentences back as they are. */
        val empty: BlockingNERAnnotationService = object : BlockingNERAnnotationService {
            override fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> =
                sentences.map { SentenceWithNERAnnotations(it, emptyArray()) }
        }
    }
}
