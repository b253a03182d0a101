/*
 * Loads an ONNX entity-recognition network and a JSON token vocabulary from a versioned directory,
 * then runs tag prediction on encoded text through it. The companion's load builds the network
 * from model.onnx, turns vocab.json into a ModelVocabulary for the TaggingEncoder, and pairs them
 * with an English spaCy-style tokenizer handed to the base class. predict receives features
 * already encoded by that pipeline and returns one prediction list per span.
 */
package ai.grazie.ner.local

import ai.grazie.ner.common.inference.SuspendableNERAnnotationInference
import ai.grazie.ner.common.inference.TagPredictions
import ai.grazie.ner.local.network.LocalEntityRecognizerNetwork
import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.encoder.tagging.TaggingEncoder
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.utils.json.JSON
import ai.grazie.utils.ki.TensorUtils
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

public class LocalInferenceNERAnnotationClient(
    internal val recognizer: LocalEntityRecognizerNetwork,
    tokenizer: Tokenizer,
    encoder: TaggingEncoder,
) : SuspendableNERAnnotationInference(tokenizer, encoder) {
    public companion object {
        internal suspend fun load(
            loader: RootDataLoader,
            version: Version = Version.NER_2023_12_FP16
        ): LocalInferenceNERAnnotationClient {
            // Both model.onnx and vocab.json are read under the version's path, so changing
            // Version swaps them together; the BERT text encoder is loaded from the unprefixed
            // loader instead.
            val prefixLoader = PrefixedDataLoader(DataLoader.Path(version.path), loader)

            val model = LocalEntityRecognizerNetwork(prefixLoader.bytes(path = "model.onnx"))
            // vocab.json must be a flat JSON object mapping strings to integers, or parsing throws
            // and load fails.
            val vocabulary = JSON.Default.parse(
                deserializer = MapSerializer(String.serializer(), Int.serializer()),
                string = prefixLoader.text(path = "vocab.json")
            ).let { ModelVocabulary.fromDict(it) }

            return LocalInferenceNERAnnotationClient(
                model,
                SpacyTokenizerFast.loadEnglish(),
                TaggingEncoder(BertBaseUncasedTextEncoder.load(loader), vocabulary, "O"),
            )
        }
    }

    override suspend fun predict(features: TaggingEncoder.Features): List<TagPredictions> {
        // Results map one-to-one onto spans in the same order, so an empty span list returns an
        // empty list without calling the network.
        return features.spans.map {
            val inputs = TensorUtils.createBatchedIntNDArray(it.tokens)
            // The span's length goes alongside its batched tokens, so the recognizer receives both
            // the token tensor and its length.
            val lengths = TensorUtils.create1DIntArray(it.length)

            recognizer.predict(inputs, lengths)
        }
    }

    public enum class Version(public val path: String) {
        NER_2023_12_FP16("ner-2023-12-fp16")
    }
}
