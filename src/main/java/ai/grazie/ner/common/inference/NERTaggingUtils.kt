/*
 * Turns a sequence of per-token tag strings into labeled character spans. collectMentions walks
 * the tags and buffers the indices of tokens that belong to the current entity.
 * shouldStartNewMention decides when a tag opens a new entity, and flush turns the buffer into an
 * Annotation. That Annotation runs from the first buffered token's start to the last one's end,
 * and its label comes from convertFromTextToLabel. Entities whose type has no known label are
 * dropped.
 */
package ai.grazie.ner.common.inference

import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.utils.checkedEndExclusive
import ai.grazie.text.TextRange

object NERTaggingUtils {
    /**
     * Both "PER" and "PERSON" map to PERSON. Any other string yields null, which flush treats as
     * "discard this mention".
     */
    fun convertFromTextToLabel(tag: String) = when (tag) {
        "PERSON" -> SentenceWithNERAnnotations.Annotation.Label.PERSON
        "LANGUAGE" -> SentenceWithNERAnnotations.Annotation.Label.LANGUAGE
        "QUANTITY" -> SentenceWithNERAnnotations.Annotation.Label.QUANTITY
        "ORDINAL" -> SentenceWithNERAnnotations.Annotation.Label.ORDINAL
        "FAC" -> SentenceWithNERAnnotations.Annotation.Label.FACILITY
        "GPE" -> SentenceWithNERAnnotations.Annotation.Label.GEO_POLITICAL_ENTITY
        "LAW" -> SentenceWithNERAnnotations.Annotation.Label.LAW
        "LOC" -> SentenceWithNERAnnotations.Annotation.Label.LOCATION
        "ORG" -> SentenceWithNERAnnotations.Annotation.Label.ORGANIZATION
        "PER" -> SentenceWithNERAnnotations.Annotation.Label.PERSON
        "DATE" -> SentenceWithNERAnnotations.Annotation.Label.DATE
        "MISC" -> SentenceWithNERAnnotations.Annotation.Label.MISC
        "NORP" -> SentenceWithNERAnnotations.Annotation.Label.NATIONALITY_OR_GROUP
        "TIME" -> SentenceWithNERAnnotations.Annotation.Label.TIME
        "PERCENT" -> SentenceWithNERAnnotations.Annotation.Label.PERCENT
        "EVENT" -> SentenceWithNERAnnotations.Annotation.Label.EVENT
        "MONEY" -> SentenceWithNERAnnotations.Annotation.Label.MONEY
        "WORK_OF_ART" -> SentenceWithNERAnnotations.Annotation.Label.WORK_OF_ART
        "PRODUCT" -> SentenceWithNERAnnotations.Annotation.Label.PRODUCT
        "CARDINAL" -> SentenceWithNERAnnotations.Annotation.Label.CARDINAL
        else -> null
    }

    fun collectMentions(tokens: List<Tokenizer.Token>, tags: List<String>): List<SentenceWithNERAnnotations.Annotation> {
        val mentions = ArrayList<SentenceWithNERAnnotations.Annotation>()
        val buff = ArrayList<Int>()

        var tokenType: String? = null
        for ((tagIdx, tag) in tags.withIndex()) {
            if (tag != "O") {
                // Tags look like "B-TYPE"; the entity type follows the two-char prefix
                val currTokenType = tag.substring(2)

                // The buffer is flushed before the new index is added, so the previous entity
                // closes without absorbing this token.
                if (shouldStartNewMention(tokenType, currTokenType, tag)) {
                    flush(buff, tags, mentions, tokens)
                }

                tokenType = currTokenType
                buff.add(tagIdx)
            }

            // E and S close the entity after their own token is buffered; O closes any open
            // entity. For B-PER, I-PER, E-PER, O over four tokens, one PER span covering tokens 0
            // to 2 is emitted.
            when (tag[0]) {
                'E', 'O', 'S' -> flush(buff, tags, mentions, tokens)
            }
        }

        flush(buff, tags, mentions, tokens)

        return mentions
    }

    /**
     * For example, I-ORG after B-PER starts a new mention, while I-PER after B-PER continues the
     * current one.
     */
    private fun shouldStartNewMention(tokenType: String?, currTokenType: String, tag: String) = when {
        tokenType == null -> true
        currTokenType != tokenType -> true
        tag[0] == 'B' -> true
        else -> false
    }

    private fun flush(buff: ArrayList<Int>, tags: List<String>, mentions: ArrayList<SentenceWithNERAnnotations.Annotation>, tokens: List<Tokenizer.Token>) {
        if (buff.isEmpty()) return

        // The type is read from the last buffered tag, which matches the others because a type
        // change always forces a flush first.
        val type = tags[buff.last()].substring(2)
        // The buffer is cleared even when the label is unknown, so the skipped tokens cannot leak
        // into the next mention.
        val label = convertFromTextToLabel(type) ?: return buff.clear()
        mentions.add(
            SentenceWithNERAnnotations.Annotation(
                TextRange(tokens[buff[0]].range.first, tokens[buff.last()].range.checkedEndExclusive),
                label
            )
        )
        buff.clear()
    }
}
