/*
 * Turns each sentence into text corrections by tokenizing it, normalizing the tokens and asking
 * the editor for one edition per token. Kept tokens get their original text back, the merger
 * groups the editions into islands, and each island's correction then runs through the fix rules.
 * Corrections that change nothing are dropped at the end.
 */
package ai.grazie.gec.local.corrector

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.corrector.correction.rules.TCCapitalizingFirstWordFixRule
import ai.grazie.gec.local.corrector.correction.rules.TCDeterminerFixRule
import ai.grazie.gec.local.corrector.correction.rules.TextCorrectionFixRule
import ai.grazie.gec.local.corrector.merger.CorrectionsMerger
import ai.grazie.gec.local.editor.Editor
import ai.grazie.gec.local.editor.TokenEdition
import ai.grazie.gec.local.utils.SpecialStrings
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.utils.normalizeAccents

/**
 * Corrector that builds text corrections from the token editions calculated by an [Editor].
 */
class GecEditorCorrector(
    private val editor: Editor,
    private val wordTokenizer: Tokenizer,
    private val merger: CorrectionsMerger
) : Corrector {

    override suspend fun correct(sentences: List<String>, correctionRadius: Int): List<List<TextCorrection>> =
            sentences.map { correct(it, correctionRadius) }

    override suspend fun correct(sentence: String, correctionRadius: Int): List<TextCorrection> {
        val tokens = wordTokenizer.tokenize(sentence)

        val editions = editor.calculateSentenceEditions(tokens.map { normalizeToken(it.token) })
        // A kept edition gets the original token back, so accent or backtick normalization never
        // shows up as a change; this relies on editions lining up index for index with tokens.
        val denormalizedEditions = editions.withIndex().map { (idx, e) ->
            if (e.isKeep) e.copy(changedTokens = listOf(tokens[idx].token)) else e
        }

        return generateTextCorrections(sentence, tokens, denormalizedEditions, correctionRadius)
    }

    private fun generateTextCorrections(
            sentence: String,
            tokens: List<Tokenizer.Token>,
            editions: List<TokenEdition>,
            correctionRadius: Int
    ): List<TextCorrection> {
        // correctionRadius reaches the merger unchanged; the interface default is 0.
        val islands = merger.calculateCorrectionIslands(sentence, tokens, editions, correctionRadius)

        val tcs = mutableListOf<TextCorrection>()

        for(island in islands) {
            var tc = island.toTextCorrection()

            // Each rule receives the previous rule's output, so fixRules order decides what later
            // rules see.
            for (rule in fixRules) {
                tc = rule.fixCorrections(island, tc)
            }

            tcs.add(tc)
        }

        // Drops corrections whose replacement holds the $START marker or equals the text already
        // in errorRange, such as replacing "cat" with "cat".
        return tcs.filter {
            !it.replacement.contains("\$START") && it.replacement != sentence.substring(it.errorRange)
        }
    }

    // The backtick ` is replaced with ' only when the result is a known English contraction.
    private fun normalizeToken(token: String): String {
        val normalized = normalizeAccents(token)
        val normalizedWithoutApostrophe = normalized.replace('`', '\'')
        return if (normalizedWithoutApostrophe in SpecialStrings.English.contractions) normalizedWithoutApostrophe else normalized
    }

    /**
     * The capitalizing rule runs before the determiner rule on every island.
     */
    private val fixRules: List<TextCorrectionFixRule> = listOf(
            TCCapitalizingFirstWordFixRule(),
            TCDeterminerFixRule()
    )
}
