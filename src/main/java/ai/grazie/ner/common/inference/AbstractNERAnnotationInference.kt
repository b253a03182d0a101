/*
 * Turns raw sentences into NER annotations. annotate tokenizes and encodes every sentence first,
 * then passes all features to predictBatch in one call, then decodes each sentence's predictions
 * into tags and mentions. By default predictBatch calls the subclass's predict once per sentence,
 * so a subclass must supply predict and may override predictBatch to run a real batch.
 */
package ai.grazie.ner.common.inference

import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.ner.suspendable.SuspendableNERAnnotationService
import ai.grazie.nlp.encoder.tagging.TaggingEncoder
import ai.grazie.nlp.tokenizer.Tokenizer

abstract class AbstractNERAnnotationInference(
    internal val tokenizer: Tokenizer,
    private val encoder: TaggingEncoder
) : SuspendableNERAnnotationService {
    protected abstract suspend fun predict(features: TaggingEncoder.Features): List<TagPredictions>

    /**
     * Overrides must return exactly one prediction list per input, in input order, because
     * annotate pairs results with sentences by index.
     */
    protected open suspend fun predictBatch(features: List<TaggingEncoder.Features>): List<List<TagPredictions>> =
        features.map { predict(it) }

    protected fun makeFeatures(sentence: String, tokenized: List<Tokenizer.Token>) = encoder.encode(sentence, tokenized)
    /**
     * The logits of each prediction are handed to the encoder, which turns them back into one tag
     * string per token; NERTaggingUtils then groups those tags into labeled spans.
     */
    protected fun makeAnnotations(sentence: String, features: TaggingEncoder.Features, predictions: List<TagPredictions>): SentenceWithNERAnnotations {
        val spanTagIds = predictions.map { it.logits }
        val tags = encoder.decode(features, spanTagIds)
        val mentions = NERTaggingUtils.collectMentions(features.tokens, tags)

        return SentenceWithNERAnnotations(sentence, mentions.toTypedArray())
    }

    override suspend fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> {
        val features = sentences.map { makeFeatures(it, tokenizer.tokenize(it)) }
        val predictions = predictBatch(features)

        // Index-based pairing assumes features and predictions have the same length as sentences.
        return sentences.indices.map { idx ->
            makeAnnotations(
                sentences[idx],
                features[idx],
                predictions[idx],
            )
        }
    }
}
