/*
 * Normalizes text through normalizeToUnicode with both flags false; the encoder runs it before
 * space replacement.
 */
package ai.grazie.nlp.encoder.bpe.alibaba.qwen

import ai.grazie.model.nlp.encoder.TextNormalizer
import ai.grazie.utils.mpp.normalizeToUnicode

public class NFCNormalizer : TextNormalizer {
    override fun normalize(text: String): String = normalizeToUnicode(text, false, false)
}
