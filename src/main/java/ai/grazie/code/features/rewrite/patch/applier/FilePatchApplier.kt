package ai.grazie.code.features.rewrite.patch.applier

import ai.grazie.code.features.rewrite.patch.FilePatch

/**
 * Applies patches to file as tolerant as possible
 * Does not take into account pattern or replacement range, only the exact pattern and replacement text
 */
sealed class FilePatchApplier {
    /**
     * Try to apply a patch to content
     * @return Patched content or null if patch cannot be applied
     */
    abstract fun tryApply(content: String, patch: FilePatch): String?

    companion object {
        // Order matters: exact matching is tried before the looser token matchers.
        fun all() = listOf(
            DirectApplyStrategy,
            TokenApplyStrategy.CaseInsensitive,
            TokenApplyStrategy.WhitespaceIgnoring,
            TokenApplyStrategy.CaseInsensitiveAndWhitespaceIgnoring,
        )

        fun apply(content: String, collection: FilePatch.Collection): Pair<String, List<FilePatch>> {
            var updated = content
            // Invalid patches are never attempted and come first in the retained list.
            val retainedPatches = collection.patches.filter { !it.isValid() }.toMutableList()
            val matchers = FilePatchApplier.all()

            // Each patch runs against the output of the patches before it, so patch order affects
            // what matches.
            for (patch in collection.patches.filter { it.isValid() }) {
                var isApplied = false

                // The first strategy returning non-null wins, and the rest are skipped.
                for (matcher in matchers) {
                    val result = matcher.tryApply(updated, patch)
                    if (result != null) {
                        updated = result
                        isApplied = true
                        break
                    }
                }

                // Unapplied valid patches are returned to the caller instead of failing the whole
                // collection.
                if (!isApplied) {
                    retainedPatches.add(patch)
                }
            }

            return Pair(updated, retainedPatches)
        }
    }
}
