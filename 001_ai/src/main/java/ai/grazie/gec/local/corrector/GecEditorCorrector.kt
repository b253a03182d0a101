/*
 * Corrects sentences at the token level: the text is tokenized, tokens are normalized, the Editor
 * returns one edition per token, and the merger groups those editions into correction islands
 * within the given radius. Keep editions get their original token text back before merging, so
 * normalization alone never shows up as a change. Each island becomes a TextCorrection that passes
 * through the fix rules in list order. The results are filtered to drop marker-bearing or no-op
 * replacements before they are returned.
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

class GecEditorCorrector(
    private val editor: Editor,
    private val wordTokenizer: Tokenizer,
    private val merger: CorrectionsMerger
) : Corrector {

    /**
     * The order matters: each rule receives the correction already changed by the rules before it.
     */
    private val fixRules: List<TextCorrectionFixRule> = listOf(
        TCCapitalizingFirstWordFixRule(),
        TCDeterminerFixRule()
    )

    override suspend fun correct(sentences: List<String>, correctionRadius: Int): List<List<TextCorrection>> {
        return sentences.map { sentence -> correct(sentence, correctionRadius) }
    }

    override suspend fun correct(sentence: String, correctionRadius: Int): List<TextCorrection> {
        val tokens = wordTokenizer.tokenize(sentence)
        // Editions are matched back to tokens by position, so edition idx is paired with
        // tokens[idx].
        val editions = editor.calculateSentenceEditions(
            tokens.map { t -> normalizeToken(t.token) }
        ).withIndex().map { (idx, e) -> // Tokens get denormalized so they are not changed even if normalized label was used
            if (e.isKeep()) {
                e.copy(listOf(tokens[idx].token))
            } else {
                e
            }
        }

        return generateTextCorrections(sentence, tokens, editions, correctionRadius)
    }

    private fun generateTextCorrections(
        sentence: String,
        tokens: List<Tokenizer.Token>,
        editions: List<TokenEdition>,
        correctionRadius: Int
    ): List<TextCorrection> {
        // The islands are built from the original sentence and tokens, so their ranges refer to
        // the unnormalized text.
        val islands = merger.calculateCorrectionIslands(sentence, tokens, editions, correctionRadius)
        val tcs = mutableListOf<TextCorrection>()

        for (island in islands) {
            var tc = island.toTextCorrection()
            // Each rule sees the whole island plus the current correction and may return a changed
            // correction.
            for (rule in fixRules) {
                tc = rule.fixCorrections(island, tc)
            }
            tcs.add(tc)
        }

        // Drops replacements that still contain the literal $START marker, and no-op replacements,
        // such as replacing "the" with "the" over the same range.
        return tcs.filter { !it.replacement.contains("\$START") && it.replacement != sentence.substring(it.errorRange) }
    }

    // Normalizes accents; backticks become apostrophes only for known contractions
    private fun normalizeToken(token: String): String {
        val normalized = normalizeAccents(token)
        val normalizedWithoutApostrophe = normalized.replace('`', '\'')
        // If "don't" is in the contractions set, "don`t" becomes "don't". Any other token keeps
        // its backticks, though its accents are still normalized.
        return  if (normalizedWithoutApostrophe in SpecialStrings.English.contractions) {
            normalizedWithoutApostrophe
        } else normalized
    }

}
