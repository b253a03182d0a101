/*
 * Parses sentences into dependency trees with a transformer-biaffine network run locally. load
 * reads the model bytes and relation vocabulary from a tree/version prefix, picks a word tokenizer
 * and builds the encoder. parse calls predictTreeScores for each sentence, which checks its
 * length, encodes it into transformer ids, word offsets and a mask, and feeds these as batched
 * arrays to the network. A sentence rejected by any check gets a null prediction, which parse
 * turns into an empty result; other sentences are decoded with the configured decoder.
 */
package ai.grazie.tree.local

import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.nlp.tokenizer.word.WhitespaceWordTokenizer
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.nlp.utils.normalization.UnicodePunctuationNormalizer
import ai.grazie.tree.algorithm.MstTreeDecoder
import ai.grazie.tree.algorithm.TreeDecoder
import ai.grazie.tree.local.network.TreeTransformerBiaffineNetwork
import ai.grazie.tree.local.preprocessing.TreeEncoder
import ai.grazie.tree.model.SentenceWithTreeDependencies
import ai.grazie.tree.network.PairwiseArcsWithRelations
import ai.grazie.tree.network.SentencePrediction
import ai.grazie.tree.suspendable.SuspendableTreeDependencyService
import ai.grazie.tree.validation.AggregatedTextValidator
import ai.grazie.tree.validation.LengthTextValidator
import ai.grazie.utils.ki.TensorUtils
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader

class LocalTreeDependencyService(
    internal val network: TreeTransformerBiaffineNetwork,
    internal val encoder: TreeEncoder,
    internal val relationsVocabulary: ModelVocabulary,
    private val decoder: TreeDecoder,
) : SuspendableTreeDependencyService {
    companion object {
        suspend fun load(
            root: RootDataLoader,
            version: String = "trf-biaffine-v1",
            decoder: TreeDecoder = MstTreeDecoder(),
            useWhitespaceTokenizer: Boolean = false,
        ): LocalTreeDependencyService {
            // The model and rels.txt are read relative to tree/<version>, so the version string
            // selects the folder, while the BERT encoder below is loaded from the unprefixed root.
            val loader = PrefixedDataLoader(DataLoader.Path("tree", version), root)
            val network = TreeTransformerBiaffineNetwork(loader.bytes("model.onnx"))
            val relationsVocab = ModelVocabulary.loadFromTextLines(loader.text("rels.txt"))
            // Whitespace splitting avoids loading the spaCy English tokenizer.
            val wordTokenizer: Tokenizer = if (useWhitespaceTokenizer) WhitespaceWordTokenizer else SpacyTokenizerFast.loadEnglish(true)
            val transformerTokenizer = BertBaseUncasedTextEncoder.load(root)
            val encoder = TreeEncoder(wordTokenizer, UnicodePunctuationNormalizer(), transformerTokenizer)

            return LocalTreeDependencyService(network, encoder, relationsVocab, decoder)
        }
    }

    private val sentenceValidator = AggregatedTextValidator(LengthTextValidator())

    override suspend fun parse(sentences: List<String>): List<SentenceWithTreeDependencies> {
        // Predictions come back one per input and in order, so zip pairs each with its own
        // sentence; a null prediction becomes an empty result instead of being dropped, so output
        // length always equals input length.
        return predictTreeScores(sentences).zip(sentences).map { (pred, sent) ->
            pred?.toDependencies(decoder, true, true)
                ?: SentenceWithTreeDependencies.empty(sent)
        }
    }

    suspend fun predictTreeScores(sentences: List<String>): List<SentencePrediction?> =
        sentences.map { predictTreeScores(it) }

    suspend fun predictTreeScores(sentence: String): SentencePrediction? {
        // Every rejection returns null instead of throwing, whether it comes from the length
        // validator or from the size limits checked after encoding.
        if (!sentenceValidator.isSentenceValid(sentence)) return null
        val sentenceFeatures = encoder.encode(sentence)
        if (!shouldProcessSentenceFeatures(sentenceFeatures)) return null

        // Each feature list is wrapped as a batch of one for the network.
        val transformerInputs = TensorUtils.createBatchedLongNDArray(sentenceFeatures.transformerTokenIds)
        val sentenceIds = TensorUtils.createBatchedLongNDArray(sentenceFeatures.wordOffsets)
        val sentenceMask = TensorUtils.createBatchedBoolean2DArray(sentenceFeatures.wordMask)

        val result: PairwiseArcsWithRelations = network.predict(transformerInputs, sentenceIds, sentenceMask)

        return SentencePrediction(
            sentence,
            sentenceFeatures.tokens,
            result,
            0,
            relationsVocabulary.index2token,
        )
    }

    private fun shouldProcessSentenceFeatures(sentenceFeatures: TreeEncoder.Features): Boolean {
        // Sentences with more than 60 tokens or more than 512 transformer ids are skipped; exactly
        // 60 or 512 still pass.
        if (sentenceFeatures.tokens.size > 60) return false
        if (sentenceFeatures.transformerTokenIds.size > 512) return false
        return true
    }
}
