/*
 * Serializable record holding a sentence id with its lists of tags and tokens.
 */
package ai.grazie.gec.local.tagger

import kotlinx.serialization.Serializable

@Serializable
data class TagSentObject(val sentId: Int, val tags: List<String>, val tokens: List<String>)
