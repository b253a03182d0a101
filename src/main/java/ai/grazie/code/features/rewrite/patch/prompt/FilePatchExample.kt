/*
 * Holds one patch example: before and after source, its patch, and a description.
 */
package ai.grazie.code.features.rewrite.patch.prompt

import ai.grazie.code.features.rewrite.patch.FilePatch

data class FilePatchExample(
    val before: String,
    val after: String,
    val patch: FilePatch.Collection,
    val description: String
)
