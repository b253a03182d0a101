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
 * A CorrectionIsland is a section of a sentence together with the span in which the corrections apply.
 * */
class CorrectionIsland(
  internal val sentence: String,
  internal val sentenceTokens: List<Tokenizer.Token>,
  internal val tokenRange: IntRange,
  internal val correctionTokens: List<String>,
  internal val correctionEdits: List<Edit>
) {

  /**
   * Inclusive character span from the first island token to the last one. tokenRange must be
   * non-empty and inside sentenceTokens, or construction throws.
   */
  private val charRange = IntRange(sentenceTokens[tokenRange.first].range.first, sentenceTokens[tokenRange.last].range.last)

  private val numSpacesBefore by lazy { SpacingUtils.calculateNumSpacesBefore(sentence, charRange.first) }
  private val numSpacesAfter by lazy { SpacingUtils.calculateNumSpacesAfter(sentence, charRange.last) }
  private val tokenBefore by lazy { if (tokenRange.first > 0) sentenceTokens[tokenRange.first - 1] else null }
  private val tokenAfter by lazy { if (tokenRange.last + 1 < sentenceTokens.size) sentenceTokens[tokenRange.last + 1] else null }
  private val tokenizedAfterIsland by lazy {
    if (tokenRange.last + 1 == sentenceTokens.size) emptyList()
    else sentenceTokens.suffix(tokenRange.last + 1).map { it.token } }

  /**
   * Returns whether the replacement should be prepended by a space.
   *
   * Based on the token before the correction island, the correction tokens, the tokens after the island,
   * and the number of spaces between the tokenBefore and the start of the correction island.
   *
   * If the tokenBefore is a hyphen we keep the spacing of the original text.
   * */
  private val needsSpaceBefore: Boolean by lazy {
    val tokenBefore = tokenBefore
    if (tokenBefore != null) {
      if (tokenBefore.token == "-") numSpacesBefore > 0
      else LanguageSpacing.english.needsSpaceAfter(
        tokenBefore.token, correctionTokens + tokenizedAfterIsland
      )
    } else {
      numSpacesBefore > 0
    }
  }

  /**
   * Returns whether there should be a space appended to the replacement.
   *
   * If the first token after the island is a hyphen we return whether the incoming text was spaced.
   * If the correction tokens are empty we return whether the incoming text was spaced.
   * Otherwise we decide whether we need a space based on the last correction token and the tokens after the island.
   * */
  private val needsSpaceAfter: Boolean by lazy {
    if (tokenizedAfterIsland.isNotEmpty() && tokenizedAfterIsland.first() == "-") {
      numSpacesAfter > 0
    } else if (correctionTokens.isEmpty()) {
      numSpacesAfter > 0
    } else {
      LanguageSpacing.english.needsSpaceAfter(correctionTokens.last(), tokenizedAfterIsland)
    }
  }

  /**
   * Converts the CorrectionIsland to a text correction.
   * */
  fun toTextCorrection(): TextCorrection {
    if (correctionTokens.isEmpty()) return deleteIslandToTextCorrection()
    return replaceIslandToTextCorrection()
  }

  /**
   * Converts a delete CorrectionIsland to a TextCorrection object
   * */
  private fun deleteIslandToTextCorrection(): TextCorrection {
    require(correctionTokens.isEmpty()) { "deleteIslandToTextCorrection can only be called on delete islands." }
    var errorStart: Int
    var errorEndInclusive: Int
    errorStart = charRange.first
    errorEndInclusive = charRange.last
    var replacement = ""
    if (tokenBefore != null && tokenAfter != null) {
      if (LanguageSpacing.english.needsSpaceAfter(tokenBefore!!.token, tokenizedAfterIsland)) {
        // Both neighbours touch the island, so removing it without a space would fuse them.
        if (numSpacesBefore + numSpacesAfter == 0) {
          // Only ++. beautiful ++.
          replacement = " "
        }
        // With spaces on both sides, only the trailing ones are removed. If just one side has
        // spaces, those spaces stay as the single separator.
        if (numSpacesBefore > 0 && numSpacesAfter > 0) {
          // ++   ++.. beautiful       ++.
          errorEndInclusive += numSpacesAfter
        }
      } else {
        // No space is needed between the neighbours, so the spaces on both sides are removed as
        // well.
        errorStart -= numSpacesBefore
        errorEndInclusive += numSpacesAfter
      }
      return createTextCorrectionWithRange(IntRange(errorStart, errorEndInclusive), replacement)
    }
    // At the sentence start or end, the surrounding spaces are deleted along with the island.
    errorStart -= numSpacesBefore
    errorEndInclusive += numSpacesAfter
    return createTextCorrectionWithRange(IntRange(errorStart, errorEndInclusive), "")
  }

  /**
   * Converts a replace CorrectionIsland to a TextCorrection object
   * */
  private fun replaceIslandToTextCorrection(): TextCorrection {
    require(correctionTokens.isNotEmpty()) { "replaceIslandToTextCorrection can only be called on replace islands." }
    var errorStart = 0
    var errorEndInclusive = 0
    errorStart = charRange.first
    errorEndInclusive = charRange.last
    var replacement = generateNonSpacedReplacement()
    if (numSpacesAfter == 0 && needsSpaceAfter) {
      replacement += " "
    }
    if (numSpacesAfter > 0 && !needsSpaceAfter) {
      errorEndInclusive += numSpacesAfter
    }
    // At the sentence start, leading spaces are left unchanged.
    if (tokenBefore != null) {
      if (numSpacesBefore == 0 && needsSpaceBefore) {
        replacement = " $replacement"
      }
      if (numSpacesBefore > 0 && !needsSpaceBefore) {
        errorStart -= numSpacesBefore
      }
      return createTextCorrectionWithRange(IntRange(errorStart, errorEndInclusive), replacement)
    }
    return createTextCorrectionWithRange(IntRange(errorStart, errorEndInclusive), replacement)
  }

  /**
   * Returns the correction tokens as a non-spaced replacement.
   * */
  private fun generateNonSpacedReplacement(): String {
    val nextTokens = tokenizedAfterIsland.toMutableList()
    val reversedReplacement = mutableListOf<String>()
    // Walks backwards so that nextTokens always holds everything that follows the current token,
    // including the tokens after the island.
    for (idx in correctionTokens.indices.reversed()) {
      val token = correctionTokens[idx]
      // correctionEdits is read in parallel with correctionTokens, so it must be at least as long.
      val edit = correctionEdits[idx]
      var needsSpaceAfter = LanguageSpacing.english.needsSpaceAfter(token, nextTokens)
      if (token == "-" && edit.isAppendOrReplaceHyphen()) needsSpaceAfter = false
      // A token followed by an appended or replaced hyphen gets no space, so the parts join into a
      // single hyphenated word.
      if (idx < correctionTokens.size - 1 && correctionTokens[idx + 1] == "-" && correctionEdits[idx + 1].isAppendOrReplaceHyphen()) {
        needsSpaceAfter = false
      }
      // The list is reversed, so this space ends up after the token.
      if (needsSpaceAfter) reversedReplacement.add(" ")
      nextTokens.add(0, token)
      reversedReplacement.add(token)
    }
    // trim drops any space after the last token. Spacing at the island's edges is set by the
    // callers through needsSpaceBefore and needsSpaceAfter.
    return reversedReplacement.reversed().joinToString("").trim()
  }

  private fun createTextCorrectionWithRange(errorRange: IntRange, replacement: String): TextCorrection {
    // The error range may be wider than charRange because it can include spaces. charRange is
    // always the token span.
    return TextCorrection(errorRange, charRange, replacement, createMessage())
  }

  private fun createMessage(): CorrectionMessage {
    val messages = correctionEdits
      .filter { it !is KeepEdit }
      .map { it.correctionMessage }

    // Keep edits carry no message. A single change keeps its own message, and several changes fall
    // back to the complex message.
    return when(messages.size) {
      0 -> CorrectionMessages.base
      1 -> messages.first()
      else -> CorrectionMessages.complex
    }
  }
}
