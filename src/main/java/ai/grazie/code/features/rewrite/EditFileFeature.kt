/*
 * Rewrites a file from a set of patches. It applies them to the text without the LLM first and
 * sends only the leftover patches to the LLM. A free-text change request is first turned into
 * patches by the LLM and then goes through the same path.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.rewrite.llm.ApplyPatchesToTextFeature
import ai.grazie.code.features.rewrite.llm.GeneratePatchesForTextFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

class EditFileFeature<Path>(
    executor: CodePromptExecutor,
    private val applyViaLLM: Boolean = true,
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : AiCodeFeature {
    /**
     * Patch generation and LLM patch application both use the same executor.
     */
    private val generate = GeneratePatchesForTextFeature(executor)
    private val apply = ApplyPatchesToTextFeature(executor)

    /**
     * Returns an empty collection after writing the file. When the LLM fallback is off and some
     * patches are retained, nothing is written, not even the patches that did apply.
     */
    suspend fun rewrite(path: Path, patches: FilePatch.Collection): FilePatch.Collection {
        // A missing file is read as empty text, so patches are applied against "".
        val content = if (fs.exists(path)) fs.read(path).decodeToString() else ""
        val (updated, retained) = FilePatchApplier.apply(content, patches)
        
        if (retained.isEmpty()) {
            logger.info { "Patches ${patches.patches.size} were applied automatically, no need to use LLM" }
            fs.write(path, updated.encodeToByteArray())
            return FilePatch.Collection.empty
        }

        // Patches that could not be applied are returned to the caller when LLM fallback is disabled
        if (!applyViaLLM) {
            return FilePatch.Collection(retained)
        }

        // For example, with 5 patches and 2 retained, the log says 3 of 5.
        logger.info { "Only ${patches.patches.size - retained.size} of ${patches.patches.size} patches for were applied automatically, falling back to LLM" }
        logger.debug { "Patches to be applied by LLM: $retained and all $patches" }

        // The LLM gets the already-updated text and only the retained patches, so applied patches
        // are not sent again.
        val modified = apply.rewrite(content = updated, changes = retained)
        fs.write(path, modified.encodeToByteArray())
        return FilePatch.Collection.empty
    }

    /**
     * The file is read here to generate the patches and read again by the overload it delegates
     * to.
     */
    suspend fun rewrite(path: Path, change: String): FilePatch.Collection {
        val content = if (fs.exists(path)) fs.read(path).decodeToString() else ""
        val patches = generate.generate(originalText = content, change = change)
        return rewrite(path, patches)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.rewrite.EditFileFeature")
    }

}
