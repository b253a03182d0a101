/*
 * Annotates sentences with named entities through suspending calls. Each sentence is tokenized,
 * turned into features, passed to the suspending predict step, and finally mapped back to
 * annotations. makeAnnotations needs both the features and the predictions, so this order must
 * hold.
 */
package ai.grazie.ner.common.inference

import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.ner.suspendable.SuspendableNERAnnotationService
import ai.grazie.nlp.encoder.tagging.TaggingEncoder
import ai.grazie.nlp.tokenizer.Tokenizer

abstract class SuspendableNERAnnotationInference(
    tokenizer: Tokenizer,
    encoder: TaggingEncoder,
) : AbstractNERAnnotationInference(tokenizer, encoder), SuspendableNERAnnotationService {
    override suspend fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> {
        // Sentences run one after another, and the results keep the input order.
        return sentences.map { annotate(it, tokenizer.tokenize(it)) }
    }

    suspend fun annotate(sentence: String, tokenized: List<Tokenizer.Token>): SentenceWithNERAnnotations {
        val features = makeFeatures(sentence, tokenized)
        val predictions = predict(features)
        return makeAnnotations(sentence, features, predictions)
    }
}
