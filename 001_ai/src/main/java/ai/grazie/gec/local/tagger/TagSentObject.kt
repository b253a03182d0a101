/*
 * Holds a sentence's tokens paired with their per-token tags.
 */
package ai.grazie.gec.local.tagger

import kotlinx.serialization.Serializable

@Serializable
data class TagSentObject(
    val sentId: Int,
    val tags: List<String>,
    val tokens: List<String>
)
