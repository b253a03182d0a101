/*
 * Runs model-based entity annotation and then a pattern-based pass over its output. annotate
 * awaits the main service's results and hands them to the chain's reannotate, so the chain works
 * on the model's annotations rather than on raw sentences. load wires the local inference client
 * as the main service and the default pattern annotators as the chain.
 */
package ai.grazie.ner.local

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.common.pattern.PatternNERAnnotators
import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.ner.suspendable.SuspendableNERAnnotationService
import ai.grazie.utils.mpp.RootDataLoader

public class LocalNERAnnotationEngine(
    internal val main: SuspendableNERAnnotationService,
    private val chain: BlockingNERAnnotationService,
) : SuspendableNERAnnotationService {

    override suspend fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> {
        return chain.reannotate(main.annotate(sentences))
    }

    public companion object {
        /**
         * Public entry point, because the inference client's own load is internal, so outside
         * callers always get the pattern chain attached.
         */
        public suspend fun load(
            loader: RootDataLoader,
            version: LocalInferenceNERAnnotationClient.Version = LocalInferenceNERAnnotationClient.Version.NER_2023_12_FP16,
        ): LocalNERAnnotationEngine {
            return LocalNERAnnotationEngine(
                LocalInferenceNERAnnotationClient.load(loader, version),
                PatternNERAnnotators.default(BlockingNERAnnotationService.empty),
            )
        }
    }
}
