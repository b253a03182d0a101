/*
 * Applies a patch by exact substring matching, returning null when the original text is absent so
 * the next strategy can be tried.
 */
package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch

data object DirectApplyStrategy : FilePatchApplier() {
    override fun tryApply(content: String, patch: FilePatch): String? {
        if (patch.isDelete()) {
            // Every occurrence is removed, not just the first.
            return content.takeIf { it.contains(patch.original) }?.replace(patch.original, "")
        }
        else if (patch.isReplace()) {
            return content.takeIf { it.contains(patch.original) }?.replace(patch.original, patch.replacement)
        }
        else if (patch.isRewrite()) {
            return patch.replacement
        }

        return content
    }
}
