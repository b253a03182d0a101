/*
 * Loads the full grammar-correction bundle and corrects three sentences with it, then runs the
 * same sentences on a copy with rebuilt tagger, editor and corrector. One loop serves both bundles
 * and prints, for each sentence, its problems with the text each change covers and its
 * replacement. Each pass ends with the corrector's correctAndApply.
 */
package examples

import ai.grazie.gec.local.GecModelData
import ai.grazie.gec.local.LocalGECCorrection
import ai.grazie.gec.local.corrector.GecEditorCorrector
import ai.grazie.gec.local.corrector.correction.fixRules.EditsFixRules.DoublingWordAppendFixRule
import ai.grazie.gec.local.corrector.merger.CorrectionsMerger
import ai.grazie.gec.local.editor.TaggerEditor
import ai.grazie.gec.local.editor.rules.DotInSentenceEndFixRule
import ai.grazie.gec.local.editor.rules.GroupedReplaceFixRules
import ai.grazie.gec.local.editor.rules.ReplaceFirstWordWithoutContraction
import ai.grazie.gec.local.tagger.GecTransformerTokenTagger
import ai.grazie.nlp.encoder.electra.ElectraSmallDiscriminatorTextEncoder
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

/**
 * Loads the grammar-correction bundle from a folder (the first argument, or the tiny model under src/test/resources)
 * and corrects a few sentences, printing each problem with its fix and the corrected sentences. Then it does the same
 * with the tagger's error bar lowered from 0.75 to 0.5, under which the tiny model's random weights do tag words.
 */
fun main(args: Array<String>) = runBlocking {
    // FolderDataLoader is declared in EntitiesAndTreesExample.kt in this package. It resolves each
    // data path under the given folder.
    val root = FolderDataLoader(Path.of(args.firstOrNull() ?: "src/test/resources").toAbsolutePath().normalize())
    val model = GecModelData.loadFull(root)
    val sentences = listOf("He go to school.", "She like cats.", "It walk yesterday.")

    // The new tagger reuses the loaded network, labels and dTags, with all three thresholds set to
    // 0.5.
    val tagger = GecTransformerTokenTagger(model.network, ElectraSmallDiscriminatorTextEncoder.load(root), model.labels, model.dTags,
        minCorrectionProb = 0.5, minErrorProb = 0.5, confidence = 0.5)
    val rules = listOf(ReplaceFirstWordWithoutContraction(), GroupedReplaceFixRules(), DotInSentenceEndFixRule(), DoublingWordAppendFixRule())
    // The editor wraps the new tagger with the loaded edits mapper and the four rules above.
    val editor = TaggerEditor(tagger, model.editsMapper, 5, rules)
    val lowered = model.copy(tagger = tagger, editor = editor,
        corrector = GecEditorCorrector(editor, SpacyTokenizerFast.loadEnglish(addMissingSpacesToFragments = true), CorrectionsMerger.createEnglish()))

    for ((title, data) in listOf("As loaded (error bar 0.75):" to model, "Error bar 0.5:" to lowered)) {
        println(title)
        for (sentence in LocalGECCorrection(data, Language.ENGLISH).correct(sentences)) {
            println("  ${sentence.text}")
            if (sentence.problems.isEmpty()) println("    no problems")
            for (problem in sentence.problems) {
                // All fixes of a problem are flattened into their changes. Each change shows the
                // sentence text inside its range, then its replacement.
                val fixes = problem.fixes.flatMap { it.changes }.joinToString { change ->
                    "\"${sentence.text.substring(change.range.start, change.range.endExclusive)}\" -> \"${change.replacement}\""
                }
                println("    ${problem.kindInfo.id} \"${problem.localizedDescription}\" at ${problem.highlighting.ranges.toList()}: $fixes")
            }
        }
        // The corrector is called directly here, apart from the LocalGECCorrection used above, and
        // it gets the whole sentence list at once.
        println("  corrected: ${data.corrector.correctAndApply(sentences, 3)}")
    }
}
