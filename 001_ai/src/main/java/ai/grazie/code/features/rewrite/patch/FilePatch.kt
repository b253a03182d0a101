package ai.grazie.code.features.rewrite.patch

import kotlinx.serialization.Serializable

/**
 * A change of a text: original is replaced with replacement. An empty original rewrites the whole
 * text with replacement, an empty replacement deletes original.
 */
@Serializable
data class FilePatch(val original: String, val replacement: String) {
    fun isValid(): Boolean = isDelete() || isReplace() || isRewrite()

    fun isDelete(): Boolean = original.isNotEmpty() && replacement.isEmpty()

    fun isReplace(): Boolean = original.isNotEmpty() && replacement.isNotEmpty()

    fun isRewrite(): Boolean = original.isEmpty() && replacement.isNotEmpty()

    @Serializable
    data class Collection(val patches: List<FilePatch>) {
        constructor(vararg patches: FilePatch) : this(patches.toList())

        companion object {
            val empty: Collection = Collection(emptyList())
        }
    }

    companion object {
        fun of(original: String, replacement: String): FilePatch = FilePatch(original, replacement)
    }
}
