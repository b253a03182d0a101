package ai.grazie.code.features.rewrite.patch

import ai.grazie.code.features.rewrite.patch.prompt.FilePatchExamples
import ai.grazie.code.prompt.structure.StructuredData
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

            /** The JSON form patches are asked for and shown in, with the worked examples. */
            val structure: StructuredData<Collection> by lazy {
                StructuredData.createJsonStructure(
                    "FilePatchCollection",
                    serializer(),
                    descriptions = mapOf(
                        "FilePatch.original" to "Complete lines of the file to replace, copied exactly; empty to rewrite the whole file.",
                        "FilePatch.replacement" to "The lines that replace them; empty to delete them.",
                    ),
                    examples = FilePatchExamples.examples.map { it.patch },
                )
            }
        }
    }

    companion object {
        fun of(original: String, replacement: String): FilePatch = FilePatch(original, replacement)
    }
}
