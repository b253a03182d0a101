/*
 * Exercises the local grammar-correction pipeline. A tokenizer splits the sentence and a
 * GecTokenTagger gives each token a label. The editsMapper turns labels into token edits, and
 * TaggerEditor tags again what earlier passes produced. CorrectionsMerger then groups changed
 * tokens into islands that become TextCorrections and problems. Several tests swap the network for
 * a stub that looks labels up by token text, so results depend only on the edit and merge rules.
 * Two tests run the bundled tiny network or a hand-built one to check how logits and thresholds
 * become labels. All tests share the bundle through one lazy value.
 */
package ai.grazie.gec.local

import ai.grazie.gec.local.corrector.GecEditorCorrector
import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.corrector.correction.fixRules.EditsFixRules.DoublingWordAppendFixRule
import ai.grazie.gec.local.corrector.merger.CorrectionsMerger
import ai.grazie.gec.local.editor.TaggerEditor
import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.editor.rules.DotInSentenceEndFixRule
import ai.grazie.gec.local.editor.rules.GroupedReplaceFixRules
import ai.grazie.gec.local.editor.rules.ReplaceFirstWordWithoutContraction
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.gec.local.network.GecTaggerModelWrapper
import ai.grazie.gec.local.network.GecTaggerNetwork
import ai.grazie.gec.local.tagger.GecTokenTagger
import ai.grazie.gec.local.tagger.GecTransformerTokenTagger
import ai.grazie.gec.local.tagger.TagSentObject
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.nlp.encoder.electra.ElectraSmallDiscriminatorTextEncoder
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.text.TextRange
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.SentenceWithExclusions
import ai.grazie.utils.mpp.FromResourcesDataLoader
import io.kinference.core.data.tensor.KITensor
import io.kinference.core.data.tensor.asTensor
import io.kinference.model.Model
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.LongNDArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GecCorrectionTest {
    /**
     * Loaded on first use and then shared by every test in the class, which read its network,
     * labels, dTags and editsMapper or copy it with swapped stages.
     */
    private val model by lazy { runBlocking { GecModelData.loadFull(FromResourcesDataLoader) } }

    /** Tags each token by [labels], from the tokens it is given on each pass; other tokens keep. */
    private fun corrector(labels: Map<String, String>): GecEditorCorrector {
        // The stub has no network behind it: each token's text is looked up in labels, so a
        // matching token gets its label on every pass, including tokens created by earlier edits.
        val tagger = object : GecTokenTagger {
            override suspend fun correct(sentence: List<String>) = TagSentObject(0, sentence.map { labels[it] ?: "\$KEEP" }, sentence)
        }
        // These rules shape the raw edits; the tests below show a run of one repeated replacement
        // collapsing to one word and no final dot being appended.
        val rules = listOf(ReplaceFirstWordWithoutContraction(), GroupedReplaceFixRules(), DotInSentenceEndFixRule(), DoublingWordAppendFixRule())
        // Because the stub is keyed by token text, the keys of labels must match the token strings
        // SpacyTokenizerFast produces for the sentence.
        return GecEditorCorrector(TaggerEditor(tagger, model.editsMapper, 5, rules), SpacyTokenizerFast.loadEnglish(), CorrectionsMerger.createEnglish())
    }

    @Test
    fun bundleLoadsAndFlagsWhatItsNetworkTags() = runBlocking {
        val sentence = "He go to school."
        // The tiny network's P(INCORRECT) stays under the bundle's 0.75, so nothing is flagged.
        assertEquals(0, LocalGECCorrection(model, Language.ENGLISH).correct(listOf(sentence)).single().problems.size)

        // Under a bar of 0.5, "he" takes $APPEND_the (0.60 with the keep bias); the second pass keeps the article.
        val tagger = GecTransformerTokenTagger(model.network, ElectraSmallDiscriminatorTextEncoder.load(FromResourcesDataLoader),
            model.labels, model.dTags, minCorrectionProb = 0.5, minErrorProb = 0.5, confidence = 0.5)
        // Tags are indexed like the input with $START included, so the second entry is the one for
        // "He".
        assertEquals(listOf("\$KEEP", "\$APPEND_the", "\$KEEP", "\$KEEP", "\$KEEP", "\$KEEP"),
            tagger.correct(listOf("\$START", "He", "go", "to", "school", "."))!!.tags)
        // The editor and corrector are rebuilt around the lowered-threshold tagger so that the
        // whole service uses it instead of the bundle's own tagger.
        val editor = TaggerEditor(tagger, model.editsMapper, 5, listOf(DoublingWordAppendFixRule()))
        // copy keeps the rest of the bundle and replaces only the tagger, editor and corrector
        // stages.
        val lowered = model.copy(tagger = tagger, editor = editor,
            corrector = GecEditorCorrector(editor, SpacyTokenizerFast.loadEnglish(), CorrectionsMerger.createEnglish()))
        // single() also asserts that exactly one sentence result and exactly one problem come
        // back.
        val problem = LocalGECCorrection(lowered, Language.ENGLISH).correct(listOf(sentence)).single().problems.single()
        // In "He go to school." the characters "go" sit at offsets 3 and 4, so TextRange(3, 5)
        // covers just that word and the fix rewrites it to "the go".
        assertEquals("MLEC.en.article.missing", problem.kindInfo.id.id)
        // The island "He go" becomes "He the go"; the determiner rule leaves "He" out of the fix.
        assertEquals(listOf(ProblemFix.Part.Change(TextRange(3, 5), "the go")), problem.fixes.single().changes)
    }

    @Test
    fun lastWordTakesTheLabelOfItsPiecesNotOfSep() = runBlocking {
        // Hand-made network output: "go" (id 18) and "walk" (id 22) take label 3, $TRANSFORM_VERB_VB_VBZ, and d-tag 1,
        // INCORRECT; every other piece, [SEP] and "##ed" too, takes $KEEP.
        val network = GecTaggerNetwork(GecTaggerModelWrapper(object : Model<KITensor> {
            // The fake model reads the token ids from the first input tensor and returns logits
            // shaped [1, sequence length, classes] for both heads.
            override suspend fun predict(input: List<KITensor>): Map<String, KITensor> {
                val ids = (input[0].data as LongNDArray).array.toArray()
                // At position i, class goIdx gets 10 when the id is 18 or 22, otherwise class 0
                // does. Every row thus has one 10 and the rest 0, and softmax over six labels
                // gives that class about e^10 / (e^10 + 5) ≈ 0.9998.
                fun logits(size: Int, goIdx: Int) =
                    FloatNDArray(intArrayOf(1, ids.size, size)) { (_, i, k) -> if (k == (if (ids[i] == 18L || ids[i] == 22L) goIdx else 0)) 10f else 0f }.asTensor()
                // Six label classes and four d-tag classes, with "go"/"walk" sending labels to
                // index 3 and d-tags to index 1.
                return mapOf("logits_labels" to logits(6, 3), "logits_d_tags" to logits(4, 1))
            }
        }))
        val tagger = GecTransformerTokenTagger(network, ElectraSmallDiscriminatorTextEncoder.load(FromResourcesDataLoader),
            model.labels, model.dTags, minCorrectionProb = 0.5, minErrorProb = 0.75, confidence = 0.5)
        // With only "He go", the pieces of "go" are followed directly by [SEP], which is tagged
        // $KEEP, yet the word still takes its own piece's label.
        assertEquals(listOf("\$KEEP", "\$KEEP", "\$TRANSFORM_VERB_VB_VBZ"), tagger.correct(listOf("\$START", "He", "go"))!!.tags)
        // Adding "." puts a token between "go" and [SEP]; the label of "go" is the same as in the
        // case above.
        assertEquals(listOf("\$KEEP", "\$KEEP", "\$TRANSFORM_VERB_VB_VBZ", "\$KEEP"), tagger.correct(listOf("\$START", "He", "go", "."))!!.tags)
        // "walked" is "walk" and "##ed": its pieces disagree, so it keeps.
        assertEquals(listOf("\$KEEP", "\$KEEP", "\$KEEP", "\$KEEP"), tagger.correct(listOf("\$START", "He", "walked", "."))!!.tags)
    }

    @Test
    fun problemsAtExclusionsAreDroppedUnlessTheStubbedSentenceHasThem() = runBlocking {
        // Only "go" is labelled, so any problem must come from a token whose text is exactly "go".
        val service = LocalGECCorrection(model.copy(corrector = corrector(mapOf("go" to "\$TRANSFORM_VERB_VB_VBZ"))), Language.ENGLISH)
        // Stubbed at 3 the word reads "Xgo", which is not tagged: the problem came from the exclusion. At 9 it stays.
        val problems = service.problemsWithExclusions(listOf(3, 9).map { SentenceWithExclusions("He go to school.", listOf(Exclusion(it, Exclusion.Kind.Unknown))) })
        // Offset 3 is the start of "go" and offset 9 the start of "school" in "He go to school.",
        // so the first sentence loses its problem and the second keeps one.
        assertEquals(listOf(0, 1), problems.map { it.problems.size })
        // The kept problem carries the verb-form kind tied to $TRANSFORM_VERB_VB_VBZ.
        assertEquals("MLEC.en.verb.form.incorrect", problems[1].problems.single().kindInfo.id.id)
    }

    @Test
    fun labelsBecomeEdits() {
        val factory = model.editsMapper
        // edit gives every token the same label and runs generateEditions from index 0, then
        // flattens the changed tokens, so labels that span tokens, like MERGE and SWAP, see their
        // neighbours.
        fun edit(label: String, vararg tokens: String) =
            factory.fromLabel(label).let { it.generateEditions(tokens.toList(), tokens.map { _ -> it }, 0) }.flatMap { it.changedTokens }
        assertEquals(listOf("go"), edit("\$KEEP", "go"))
        assertEquals(listOf<String>(), edit("\$DELETE", "go"))
        // APPEND keeps the token and adds the new one after it, while REPLACE below puts the new
        // text in its place.
        assertEquals(listOf("go", "the"), edit("\$APPEND_the", "go"))
        assertEquals(listOf("a"), edit("\$REPLACE_a", "the"))
        // The merge labels consume the following tokens: the hyphen form joins "e", "-" and
        // "mail", the space form joins "note" and "book".
        assertEquals(listOf("email"), edit("\$MERGE_HYPHEN", "e", "-", "mail"))
        assertEquals(listOf("notebook"), edit("\$MERGE_SPACE", "note", "book"))
        assertEquals(listOf("b", "a"), edit("\$SWAP_NEXT", "a", "b"))
        // The verb transforms go through a vocabulary of forms: VB to VBZ turns "go" into "goes",
        // VBZ to VBD turns "goes" into "went".
        assertEquals(listOf("goes"), edit("\$TRANSFORM_VERB_VB_VBZ", "go"))
        assertEquals(listOf("went"), edit("\$TRANSFORM_VERB_VBZ_VBD", "goes"))
        assertEquals(listOf("biggest"), edit("\$TRANSFORM_ADJ_JJR_JJS", "bigger"))
        assertEquals(listOf("faster"), edit("\$TRANSFORM_ADV_RB_RBR", "fast"))
        assertEquals(listOf("cats"), edit("\$TRANSFORM_AGREEMENT_PLURAL", "cat"))
        // Suffix labels work on the tail: add "ed", remove "s", or change a final "d" into "s".
        assertEquals(listOf("walked"), edit("\$TRANSFORM_ADD_SUFFIX_ed", "walk"))
        assertEquals(listOf("like"), edit("\$TRANSFORM_REMOVE_SUFFIX_s", "likes"))
        assertEquals(listOf("likes"), edit("\$TRANSFORM_CHANGE_SUFFIX_d_s", "liked"))
        // The split label cuts "schoolday" into "school" and "day" with a "-" token between them,
        // while SPLIT_HYPHEN below drops the hyphen of "well-known".
        assertEquals(listOf("school", "-", "day"), edit("\$TRANSFORM_SPLIT_PREFIX_SUFFIX_HYPHEN", "schoolday"))
        assertEquals(listOf("well", "known"), edit("\$TRANSFORM_SPLIT_HYPHEN", "well-known"))
        // CAPITAL_1 capitalizes the letter at index 1 ("iphone" to "iPhone"), UPPER_-1 uppercases
        // all but the last character ("abcs" to "ABCs"), and CAPITAL capitalizes the first
        // ("school" to "School").
        assertEquals(listOf("iPhone", "ABCs", "School"), listOf("iphone" to "CAPITAL_1", "abcs" to "UPPER_-1", "school" to "CAPITAL")
            .flatMap { (token, case) -> edit("\$TRANSFORM_CASE_$case", token) })
        // One token can become two: "their" turns into "they" and "'re".
        assertEquals(listOf("they", "'re"), edit("\$TRANSFORM_POSSESSIVE_CONTRACTION", "their"))
        assertEquals(listOf("Particular"), edit("\$TRANSFORM_ADV_ADJ", "Especially"))
        // Words the vocabularies don't know, and labels no rule knows, keep the token.
        assertEquals(listOf("run"), edit("\$TRANSFORM_VERB_VB_VBZ", "run"))
        assertEquals(listOf("go"), edit("\$TRANSFORM_UNHEARD_OF", "go"))
    }

    @Test
    fun taggerLabelsAreAppliedOverPasses() = runBlocking {
        val verb = corrector(mapOf("go" to "\$TRANSFORM_VERB_VB_VBZ"))
        // correctAndApply returns the rewritten sentences in input order.
        assertEquals(listOf("He goes to school."), verb.correctAndApply(listOf("He go to school.")))
        // Both ranges are 3..4, the inclusive character span of "go", and the replacement text is
        // "goes".
        assertEquals(listOf(TextCorrection(3..4, 3..4, "goes", CorrectionMessages.verb.form.incorrect)), verb.correct("He go to school."))

        // The second pass tags what the first made: "goes" then takes "to"; two edits give the complex message.
        val twoPasses = corrector(mapOf("go" to "\$TRANSFORM_VERB_VB_VBZ", "goes" to "\$APPEND_to"))
        // In "He go school." the first pass turns "go" into "goes", the second appends "to", and
        // both edits end up in one correction over 3..4 with the text "goes to".
        assertEquals(listOf(TextCorrection(3..4, 3..4, "goes to", CorrectionMessages.complex)), twoPasses.correct("He go school."))

        // An article put before the first word moves onto it; the replacement starts in the first word's casing.
        val start = corrector(mapOf("\$START" to "\$APPEND_the"))
        // For "Cat sleeps." the article is capitalized while "Cat" keeps its capital, so the
        // result reads "The Cat".
        assertEquals(listOf("the cat sleeps.", "The Cat sleeps."), start.correctAndApply(listOf("cat sleeps.", "Cat sleeps.")))

        // The edit rules: a run of one replacement becomes one word, and no sentence gets a final dot put in.
        assertEquals(listOf("A huge dog."), corrector(mapOf("big" to "\$REPLACE_huge")).correctAndApply(listOf("A big big dog.")))
        // The appended "." on the last word is dropped, so the sentence comes back unchanged.
        assertEquals(listOf("He sleeps"), corrector(mapOf("sleeps" to "\$APPEND_.")).correctAndApply(listOf("He sleeps")))
    }

    @Test
    fun mergerSpecialCasesWidenIslands() {
        val tokenizer = SpacyTokenizerFast.loadEnglish()
        /** The islands' token ranges for [labels] put on the tokens of [sentence]. */
        fun islands(sentence: String, vararg labels: Pair<String, String>): List<IntRange> {
            // Only the token texts are kept here, so labels can be looked up by string.
            val tokens = tokenizer.tokenize(sentence).map { it.token }
            val edits = tokens.map { model.editsMapper.fromLabel(labels.toMap()[it] ?: "\$KEEP") }
            // The number of editions built so far serves as the index of the next token to edit;
            // the loop stops once there are as many editions as tokens.
            val editions = buildList<TokenEdition> { while (size < tokens.size) addAll(edits[size].generateEditions(tokens, edits, size)) }
            // The merger gets the full token objects from a second tokenize call, not just their
            // text.
            return CorrectionsMerger.createEnglish().calculateCorrectionIslands(sentence, tokenizer.tokenize(sentence), editions, 0)
                .map { it.tokenRange }
        }
        // Appending "the" after "saw" widens the island from token 1 to 1..2, taking in "cat".
        assertEquals(listOf(1..2), islands("I saw cat.", "saw" to "\$APPEND_the"))
        // Neighbouring edits on "want" and "go" merge into one island 1..2.
        assertEquals(listOf(1..2), islands("I want go.", "want" to "\$APPEND_to", "go" to "\$TRANSFORM_VERB_VB_VBZ"))
        // With "like" and "go" the same label pattern stays split into islands 1..1 and 2..2,
        // unlike the "want go" case above.
        assertEquals(listOf(1..1, 2..2), islands("I like go.", "like" to "\$APPEND_it", "go" to "\$TRANSFORM_VERB_VB_VBZ"))
        // Replacing "n't" at token 2 gives island 1..2, which takes in "do".
        assertEquals(listOf(1..2), islands("I do n't.", "n't" to "\$REPLACE_not"))
        // Appending "-" to "note" widens its island from 0..0 to 0..1.
        assertEquals(listOf(0..1), islands("note specific", "note" to "\$APPEND_-"))
        // "e-mail" splits into three tokens, and the merge label on "e" makes one island 0..2 over
        // all of them.
        assertEquals(listOf(0..2), islands("e-mail", "e" to "\$MERGE_HYPHEN"))
    }

    @Test
    fun correctionsKeepTheSpacingOfTheirNeighbours() = runBlocking {
        val cases = mapOf(
            "It is very good." to ("very" to "\$DELETE"),
            "Stop , now." to ("," to "\$REPLACE_."),
            "I do not know." to ("not" to "\$REPLACE_n't"),
            "I can go." to ("can" to "\$APPEND_not"),
            "See ( this ) now." to ("this" to "\$REPLACE_that"),
        )
        // Each case builds a stub with its single label. A deleted word leaves one space, a "."
        // replacing "," attaches to "Stop", "n't" joins "do", "can" plus "not" becomes "cannot",
        // and "that" sits inside the parentheses without spaces.
        assertEquals(listOf("It is good.", "Stop. now.", "I don't know.", "I cannot go.", "See (that) now."),
            cases.map { (sentence, label) -> corrector(mapOf(label)).correctAndApply(listOf(sentence)).single() })
    }
}
