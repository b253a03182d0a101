/*
 * Replaces every occurrence of one character with another, for example each space with '▁' in the
 * encoder.
 */
package ai.grazie.nlp.encoder.bpe.alibaba.qwen

import ai.grazie.model.nlp.encoder.TextNormalizer

public class ReplaceNormalizer(public val oldChar: Char, public val newChar: Char) : TextNormalizer {
    override fun normalize(text: String): String = text.replace(oldChar, newChar)
}
