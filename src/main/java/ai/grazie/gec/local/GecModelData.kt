/*
 * Assembles a grammatical-error-correction pipeline from model data files. It loads an ONNX tagger
 * network, label vocabularies, edit vocabularies and transformers, a token tagger, an editor with
 * fix rules, and a corrector. load reads everything under a "gec/<version>" prefix of the root
 * loader and feeds each object into the next: network and Electra encoder into the tagger, tagger
 * and edits factory into the editor, editor and word tokenizer into the corrector. loadFull builds
 * the English word list and spaCy tokenizer itself, then delegates to load. The returned data
 * class keeps references to every stage.
 */
package ai.grazie.gec.local

import ai.grazie.gec.local.corrector.Corrector
import ai.grazie.gec.local.corrector.GecEditorCorrector
import ai.grazie.gec.local.corrector.correction.fixRules.EditsFixRules.DoublingWordAppendFixRule
import ai.grazie.gec.local.corrector.merger.CorrectionsMerger
import ai.grazie.gec.local.editor.Editor
import ai.grazie.gec.local.editor.EditsFactory
import ai.grazie.gec.local.editor.TaggerEditor
import ai.grazie.gec.local.editor.edits.transformers.AddSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.AdverbToAdjectiveTransformer
import ai.grazie.gec.local.editor.edits.transformers.ChangeSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.RemoveSuffixTransformer
import ai.grazie.gec.local.editor.edits.transformers.SplitPrefixSuffixTransformer
import ai.grazie.gec.local.editor.edits.vocabs.AdjectiveFormsVocabulary
import ai.grazie.gec.local.editor.edits.vocabs.AdverbFormsVocabulary
import ai.grazie.gec.local.editor.edits.vocabs.VerbsFormVocabulary
import ai.grazie.gec.local.editor.rules.DotInSentenceEndFixRule
import ai.grazie.gec.local.editor.rules.EditFixRule
import ai.grazie.gec.local.editor.rules.GroupedReplaceFixRules
import ai.grazie.gec.local.editor.rules.ReplaceFirstWordWithoutContraction
import ai.grazie.gec.local.network.GecTaggerNetwork
import ai.grazie.gec.local.tagger.GecTokenTagger
import ai.grazie.gec.local.tagger.GecTransformerTokenTagger
import ai.grazie.nlp.encoder.electra.ElectraSmallDiscriminatorTextEncoder
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.nlp.utils.words.EnglishVocabulary
import ai.grazie.nlp.utils.words.WordListEnglishVocabulary
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader

/** GEC Model data class. Containing all required objects for running GEC model. */
public data class GecModelData(
    val labels: ModelVocabulary,
    val dTags: ModelVocabulary,
    val network: GecTaggerNetwork,
    val tagger: GecTokenTagger,
    val editor: Editor,
    val corrector: Corrector,
    val editsMapper: EditsFactory,
) {
    public companion object {
        /**
         * Loads required for GEC model objects.
         *
         * @param root Grazie root loader for loading model.
         * @param wordTokenizer Word tokenizer, that will be passed into GecCorrector.
         * @param englishVocabulary English vocabulary.
         * @param version Version of the model to be loaded.
         */
        public suspend fun load(
            root: RootDataLoader,
            wordTokenizer: Tokenizer,
            englishVocabulary: EnglishVocabulary,
            version: String = "electra-v1"
        ): GecModelData {
            // Every file path used below is resolved under this gec/<version> prefix, so changing
            // version switches the whole set of model files at once.
            val loader = PrefixedDataLoader(DataLoader.Path("gec", version), root)

            // Load ONNX model
            val network = GecTaggerNetwork(loader.bytes("model.onnx"))

            // Load vocabs (except for word vocab inside the tokenizer)
            val labelsVocab = ModelVocabulary.loadFromTextLines(loader.text("vocabs/labels/labels.txt"))
            // Both vocabularies are built from text lines and passed by name to the tagger as
            // labelsVocabulary and dTagsVocabulary.
            val dTagsVocab = ModelVocabulary.loadFromTextLines(loader.text("vocabs/labels/d-tags.txt"))

            // Create tokenizer
            val englishElectraTokenizer = ElectraSmallDiscriminatorTextEncoder.load(root)

            // Create edits
            val verbFormVocab = VerbsFormVocabulary.load(loader.text("vocabs/edits/verb-form-vocab.txt"))
            val adjFormVocab = AdjectiveFormsVocabulary.load(loader.text("vocabs/edits/infl_adj.txt"))
            // The verb, adjective and adverb form tables come from separate files and all three
            // are passed into EditsFactory.
            val advFormVocab = AdverbFormsVocabulary.load(loader.text("vocabs/edits/infl_adv.txt"))

            // This is the only transformer created without the englishVocabulary supplied by the
            // caller.
            val adverbToAdjectiveTransformer = AdverbToAdjectiveTransformer()
            val addSuffixTransformer = AddSuffixTransformer(englishVocabulary)
            val removeSuffixTransformer = RemoveSuffixTransformer(englishVocabulary)
            val changeSuffixTransformer = ChangeSuffixTransformer(englishVocabulary)
            // The four suffix and prefix transformers all share the same englishVocabulary
            // instance passed to load.
            val splitPrefixSuffixTransformer = SplitPrefixSuffixTransformer(englishVocabulary)

            // Arguments are positional, so their order must match the EditsFactory constructor;
            // the split transformer is passed before the add, remove and change suffix
            // transformers, unlike the creation order above.
            val editsMapper = EditsFactory(verbFormVocab, adjFormVocab, advFormVocab, adverbToAdjectiveTransformer,
                splitPrefixSuffixTransformer, addSuffixTransformer, removeSuffixTransformer, changeSuffixTransformer)

            // Create tagger, editor and corrector
            val tagger = GecTransformerTokenTagger(
                network,
                englishElectraTokenizer,
                labelsVocabulary = labelsVocab,
                dTagsVocabulary = dTagsVocab,
                minCorrectionProb = 0.5,
                minErrorProb = 0.75,
                confidence = 0.5,
            )

            // The rules are handed to the editor as a list in exactly this order.
            val fixRules = listOf<EditFixRule>(
                ReplaceFirstWordWithoutContraction(),
                GroupedReplaceFixRules(),
                DotInSentenceEndFixRule(),
                DoublingWordAppendFixRule(),
            )

            // The editor receives 5 as its iteration count, and fixRules is passed positionally
            // after the named argument.
            val editor = TaggerEditor(tagger, editsMapper, iterationsNumber = 5, fixRules)
            // The corrector uses the caller's word tokenizer, not the Electra encoder the tagger
            // uses, and an English corrections merger.
            val corrector = GecEditorCorrector(editor, wordTokenizer, CorrectionsMerger.createEnglish())

            // Positional arguments must follow the property order: labels, dTags, network, tagger,
            // editor, corrector, editsMapper.
            return GecModelData(
                labelsVocab,
                dTagsVocab,
                network,
                tagger,
                editor,
                corrector,
                editsMapper
            )
        }

        public suspend fun loadFull(root: RootDataLoader, version: String = "electra-v1"): GecModelData {
            // A separate prefixed loader with the same version is built here, so the word list
            // comes from the same model directory that load reads.
            val loader = PrefixedDataLoader(DataLoader.Path("gec", version), root)

            val englishVocabulary =
                    WordListEnglishVocabulary.load(loader.text("vocabs/edits/common-words-big.txt"))
            // The tokenizer is created with addMissingSpacesToFragments enabled and does not
            // depend on the root loader.
            val wordTokenizer = SpacyTokenizerFast.loadEnglish(addMissingSpacesToFragments = true)

            // The version is forwarded so both loaders resolve files under the same prefix.
            return load(root, wordTokenizer, englishVocabulary, version)
        }
    }
}
