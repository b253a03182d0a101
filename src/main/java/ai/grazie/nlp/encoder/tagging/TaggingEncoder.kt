/*
 * Turns words into subword ids for a transformer tagger, cuts long id sequences into overlapping
 * windows with special tokens added, and maps the per-window tag predictions back to one tag
 * string per word. encode returns Features holding the windows. decode expects one LongArray per
 * span, in span order. It works out each window's offset as index times spanStep, the same spacing
 * splitToSpans used to start the windows.
 */
package ai.grazie.nlp.encoder.tagging

import ai.grazie.nlp.encoder.PreTrainedTextEncoder
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.utils.ModelVocabulary
import kotlin.math.min

class TaggingEncoder(
  val transformerTokenizer: PreTrainedTextEncoder,
  val vocabulary: ModelVocabulary,
  val defaultTag: String,
  val paddingId: Int = 0,
  private val spanStep: Int = 50,
  private val maxLen: Int = 200
) {

  data class Span(val tokens: List<Int>, val length: Int)
  data class Features(val text: String, val tokens: List<Tokenizer.Token>, val tokenIds: List<List<Int>>,
                      val encodedLength: Int, val spans: List<Span>)

  private fun encodeWords(words: List<String>): List<List<Int>> =
    words.map { transformerTokenizer.encodeAsIds(it.trim(), false) }

  /**
   * Windows start every spanStep ids and hold up to maxLen minus the special-token count. With 120
   * ids, step 50 and a limit of 100, the windows cover [0,100) and [50,120), and the loop stops
   * there. Empty input gives no windows.
   */
  private fun splitToSpans(ids: List<Int>, spanStep: Int, maxLen: Int): List<List<Int>> {
    val spans = mutableListOf<List<Int>>()
    val maxContentLen = maxLen - transformerTokenizer.numSpecialTokens()

    for (start in 0..(ids.size - 1) step spanStep) {
      val spanLen = min(maxContentLen, ids.size - start)
      val spanIds = ids.subList(start, start + spanLen)

      spans.add(transformerTokenizer.buildInputsWithSpecialTokens(spanIds))

      if (start + spanLen >= ids.size) break
    }

    return spans
  }

  fun encode(text: String, tokens: List<Tokenizer.Token>): Features {
    val words = tokens.map { it.token }
    val groupedWordIds = encodeWords(words)
    val wordIds = groupedWordIds.flatten()

    val spans = splitToSpans(wordIds, spanStep, maxLen).map { Span(it, it.size) }

    return Features(text, tokens, groupedWordIds, wordIds.size, spans)
  }

  /**
   * Treats a span's first and last entries as special tokens, so content position p reads
   * prediction index p+1. Scores favour distance from both edges; ties keep the earlier span.
   * Position 10 in a 100-id window scores 10+1=11.
   */
  private fun mergePredictions(features: Features, spanTags: List<LongArray>): List<Long> {
    val maxContext: MutableList<Double> = MutableList(features.encodedLength) { 0.0 }
    val result: MutableList<Long> = MutableList(features.encodedLength) { spanTags[0][0] }

    // For overlapping spans, keep the tag from the span where the position has the most surrounding context
    features.spans.forEachIndexed { sId, span ->
      val spanLen = span.length - 2
      for (position in 0 until spanLen) {
        val positionScore = min(position, spanLen - position) + 0.01 * spanLen
        val globalPosition = position + sId * spanStep
        if (maxContext[globalPosition] < positionScore) {
          maxContext[globalPosition] = positionScore
          result[globalPosition] = spanTags[sId][position + 1]
        }
      }
    }

    return result
  }

  /**
   * A word with no subwords gets -1, which decode maps to defaultTag. Any other word takes its
   * first subword's tag.
   */
  private fun foldSubwordTags(features: Features, unfoldedTags: List<Long>): List<Long> {
    val tags = arrayListOf<Long>()

    var tagId = 0
    features.tokenIds.forEach { wordTokens ->
      when {
        wordTokens.isEmpty() -> tags.add(-1L)
        else -> {
          tags.add(unfoldedTags[tagId])
          tagId += wordTokens.size
        }
      }
    }

    return tags
  }

  fun decode(features: Features, predictions: List<LongArray>): List<String> {
    val mergedTagIds = mergePredictions(features, predictions)
    val foldedTagIds = foldSubwordTags(features, mergedTagIds)

    return foldedTagIds.map { if (it.toInt() == -1) defaultTag else vocabulary.getTokenByIndex(it.toInt()) }
  }
}
