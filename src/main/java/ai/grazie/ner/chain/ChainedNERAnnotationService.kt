package ai.grazie.ner.chain

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.model.SentenceWithNERAnnotations

/** Runs [services] in order, each adding its annotations to those of the services before it. */
class ChainedNERAnnotationService(private val services: List<BlockingNERAnnotationService>) : BlockingNERAnnotationService {
    override fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> =
        reannotate(BlockingNERAnnotationService.empty.annotate(sentences))

    override fun reannotate(sentences: List<SentenceWithNERAnnotations>): List<SentenceWithNERAnnotations> =
        services.fold(sentences) { annotated, service -> service.reannotate(annotated) }
}
