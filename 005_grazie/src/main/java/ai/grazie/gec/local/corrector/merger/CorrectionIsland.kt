/*
 * Turns one run of edited tokens in a sentence into a character-level TextCorrection whose spacing
 * fits its neighbours. The island's character span comes from its first and last tokens, and
 * lazily computed neighbour tokens and space counts feed needsSpaceBefore and needsSpaceAfter.
 * toTextCorrection takes the delete path when correctionTokens is empty and the replace path
 * otherwise. Each path may widen the error range over adjacent spaces or add a space to the
 * replacement, then builds the result with a message chosen from the non-keep edits.
 */
package ai.grazie.gec.local.corrector.merger

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.messages.CorrectionMessage
import ai.grazie.gec.local.messages.CorrectionMessages
import ai.grazie.gec.local.utils.LanguageSpacing
import ai.grazie.gec.local.utils.SpacingUtils
import ai.grazie.gec.local.utils.isAppendOrReplaceHyphen
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.utils.suffix

/**
 * generateNonSpacedReplacement reads correctionEdits at every index of correctionTokens, so the
 * edit list must be at least as long as the token list.
 */
class CorrectionIsland(
    internal val sentence: String,
    internal val sentenceTokens: List<Tokenizer.Token>,
    internal val tokenRange: IntRange,
    internal val correctionTokens: List<String>,
    internal val correctionEdits: List<Edit>
) {
    /**
     * Inclusive span from the first character of the island's first token to the last character of
     * its last token. Example: tokens "a"(0..0), "big"(2..4) and "dog"(6..8) with tokenRange 1..2
     * give 2..8.
     */
    private val charRange = IntRange(sentenceTokens[tokenRange.first].range.first, sentenceTokens[tokenRange.last].range.last)
    private val numSpacesBefore by lazy { SpacingUtils.calculateNumSpacesBefore(sentence, charRange.first) }
    private val numSpacesAfter by lazy { SpacingUtils.calculateNumSpacesAfter(sentence, charRange.last) }
    private val tokenBefore by lazy { if (tokenRange.first > 0) sentenceTokens[tokenRange.first - 1] else null }
    private val tokenAfter by lazy { if ((tokenRange.last) + 1 < sentenceTokens.size) sentenceTokens[tokenRange.last + 1] else null }
    /**
     * Lookahead strings for the spacing rules; this list is empty when the island ends the
     * sentence.
     */
    private val tokenizedAfterIsland by lazy {
        if ((tokenRange.last) + 1 == sentenceTokens.size) emptyList() else suffix(sentenceTokens, (tokenRange.last) + 1).map { it.token }
    }

    /**
     * A preceding "-" keeps whatever spacing was there. Any other preceding token is asked whether
     * it needs a space before the correction plus the rest of the sentence. At sentence start the
     * existing spaces decide.
     */
    private val needsSpaceBefore by lazy {
        tokenBefore?.let {
            if (it.token == "-") {
                numSpacesBefore > 0
            } else {
                LanguageSpacing.english.needsSpaceAfter(it.token, correctionTokens + tokenizedAfterIsland)
            }
        } ?: (numSpacesBefore > 0)
    }
    private val needsSpaceAfter by lazy {
        if (tokenizedAfterIsland.isNotEmpty() && tokenizedAfterIsland.first() == "-") {
            numSpacesAfter > 0
        } else if (correctionTokens.isEmpty()) { // Nothing in the correction, so keep the original spacing
            numSpacesAfter > 0
        } else {
            LanguageSpacing.english.needsSpaceAfter(correctionTokens.last(), tokenizedAfterIsland)
        }
    }


    /**
     * An empty correction means the island's tokens are removed.
     */
    fun toTextCorrection(): TextCorrection {
        return if (correctionTokens.isEmpty()) {
            deleteIslandToTextCorrection()
        } else {
            replaceIslandToTextCorrection()
        }
    }

    /**
     * When tokens exist on both sides and still need a space between them, exactly one space is
     * kept: one is inserted if there was none, and the trailing spaces are swallowed if both sides
     * had some. Otherwise, and at either sentence edge, the spaces on both sides go with the
     * island. Example: in "a the dog", deleting "the" (2..4) with one space on each side widens
     * the range to 2..5, which leaves "a dog".
     */
    private fun deleteIslandToTextCorrection(): TextCorrection {
        require(correctionTokens.isEmpty()) { "deleteIslandToTextCorrection can only be called on delete islands." }

        var errorStartIndex = charRange.first
        var errorEndIndex = charRange.last
        var replacement = ""
        if (tokenBefore != null && tokenAfter != null) {
            if (LanguageSpacing.english.needsSpaceAfter(tokenBefore!!.token, tokenizedAfterIsland)) {
                if (numSpacesBefore + numSpacesAfter == 0) {
                    replacement = " "
                }

                // If both before and after had spaces we need to remove one of them i.e. error covering the spaces after
                if (numSpacesBefore > 0 && numSpacesAfter > 0) {
                    errorEndIndex += numSpacesAfter
                }
            } else {
                errorStartIndex -= numSpacesBefore
                errorEndIndex += numSpacesAfter
            }

            return createTextCorrectionWithRange(IntRange(errorStartIndex, errorEndIndex), replacement)
        } else {
            errorStartIndex -= numSpacesBefore
            errorEndIndex += numSpacesAfter
            return createTextCorrectionWithRange(IntRange(errorStartIndex, errorEndIndex), "")
        }
    }

    /**
     * The replacement is built without outer spaces, then each edge is fixed: a missing required
     * space is added to the replacement, and spaces that are not wanted are pulled into the range.
     * The left edge is adjusted only when a token precedes the island.
     */
    private fun replaceIslandToTextCorrection(): TextCorrection {
        require(correctionTokens.isNotEmpty()) { "replaceIslandToTextCorrection can only be called on replace islands." }
        var errorStartIndex = charRange.first
        var errorEndIndex = charRange.last

        var replacement = generateNonSpacedReplacement()

        if (numSpacesAfter == 0 && needsSpaceAfter) {
            replacement += " "
        }

        if (numSpacesAfter > 0 && !needsSpaceAfter) {
            errorEndIndex += numSpacesAfter
        }

        if (tokenBefore != null) {
            if (numSpacesBefore == 0 && needsSpaceBefore) {
                replacement = " $replacement"
            }

            if (numSpacesBefore > 0 && !needsSpaceBefore) {
                errorStartIndex -= numSpacesBefore
            }
        }

        return createTextCorrectionWithRange(IntRange(errorStartIndex, errorEndIndex), replacement)
    }

    /**
     * The space is added before its token in the reversed list, so after reversal it follows the
     * token. Trimming drops the space after the last token, because the caller handles outer
     * spacing.
     */
    private fun generateNonSpacedReplacement(): String {
        val nextTokens = tokenizedAfterIsland.toMutableList()
        val reversedReplacement = ArrayList<String>()

        // Walk backwards so each token's spacing is decided from the tokens that follow it
        for (idx in correctionTokens.size - 1 downTo 0) {
            val token = correctionTokens[idx]
            val edit = correctionEdits[idx]
            val needsSpacing = LanguageSpacing.english.needsSpaceAfter(token, nextTokens)

            var needsSpace = needsSpacing
            // Neither a hyphen added or replaced by its edit nor the token before such a hyphen
            // gets a trailing space, so "well", "-", "known" join as "well-known".
            if (token == "-" && isAppendOrReplaceHyphen(edit)) {
                needsSpace = false
            }
            if (idx < (correctionTokens.size - 1) && correctionTokens[idx + 1] == "-" && isAppendOrReplaceHyphen(correctionEdits[idx + 1])) {
                needsSpace = false
            }

            if (needsSpace) {
                reversedReplacement.add(" ")
            }
            // The current token is prepended so that the earlier token in the next pass sees it as
            // lookahead.
            nextTokens.add(0, token)
            reversedReplacement.add(token)
        }

        return reversedReplacement.reversed().joinToString("").trim()
    }

    private fun createTextCorrectionWithRange(errorRange: IntRange, replacement: String): TextCorrection {
        return TextCorrection(
            errorRange,
            charRange,
            replacement,
            createMessage()
        )
    }

    /**
     * No non-keep edits gives the base message, one gives that edit's own message, and more give
     * the complex message.
     */
    private fun createMessage(): CorrectionMessage {
        val messages = correctionEdits.filter { it !is KeepEdit }.map { it.correctionMessage }
        return when (messages.size) {
            0 -> CorrectionMessages.base
            1 -> messages.first()
            else -> CorrectionMessages.complex
        }
    }
}
