/*
 * Exposes two file-editing tools that an agent can call through their descriptors. One replaces an
 * exact original block with a replacement; the other applies a plain-language change description.
 * Both turn the absolute path string into a provider path, hand the edit to a lazily built
 * EditFileFeature, and read the feature's result from the patches it returns. An empty patch
 * collection counts as full success, and any patch left over counts as a failed or partial edit.
 * Any exception along the way is logged through the shared logger and rethrown as
 * IllegalStateException with the original message.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public object WriteTools {
    /**
     * Created once for the object and shared by both tools, so every log entry from either tool
     * carries the same logger name.
     */
    private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.rewrite.WriteTools")

    /**
     * applyViaLLM defaults to true and is passed unchanged to EditFileFeature; the read/write
     * provider is used both to resolve paths and by the feature.
     */
    public class EditFileTool<Path : Any>(
        executor: CodePromptExecutor,
        private val applyViaLLM: Boolean = true,
        private val fs: FileSystemProvider.ReadWrite<Path>
    ) : Tool<EditFileTool.Args, Tool.StringResult>() {
        // Built on the first execute call rather than at construction, and then reused for every
        // later call on this tool instance.
        private val feature by lazy { EditFileFeature(executor, applyViaLLM, fs) }

        // Property names are kept in step with the parameter names declared in the descriptor
        // below, because incoming arguments are decoded into this class by argsSerializer.
        @Serializable
        data class Args(
            val path: String,
            val original: String,
            val replacement: String
        ) : Tool.Args

        // Both serializers come from the @Serializable plugin-generated companions, so no
        // hand-written encoding is involved.
        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        // Text the model reads when deciding how to call the tool; all three parameters are
        // required strings.
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_edit_file",
            description = text {
                +"This tool edits a file by replacing occurrences of an original text with a replacement text. "
                +"Use this function when you need to perform precise structural changes without altering any parts of the lines outside the intended patch. "
                +"When preparing input data, ensure that each provided line is complete and that all formatting (whitespace, indentation, and newline characters) is faithfully included. "
                +"Following these guidelines will guarantee reliable and predictable file edits while maintaining the integrity of the file's structure."
                +"Best practices include using smaller, targeted patches over large replacements, and always verifying that the lines in both the 'original' and 'replacement' fields exactly match the corresponding lines in the file."
                +"Returns whether the file was successfully edited or not and if not -- what patches were applied and what were not."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"Provide the absolute path to the target file."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "original",
                    description = text {
                        +"Supply the exact text to be replaced."
                        +"This must be a complete block of lines that the tool will match, including all leading whitespace and a trailing newline."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "replacement",
                    description = text {
                        +"Provide the new text that will replace the original text."
                        +"Like the original, it must be a complete block of lines with all relevant formatting and trailing newlines intact."
                    },
                    type = ToolParameterType.String
                )
            )
        )

        // The result depends only on whether the returned collection still holds patches. If the
        // single patch is consumed, patches is empty and the success message is returned. If one
        // patch comes back, the reply says the file was not modified.
        override suspend fun execute(args: Args): StringResult {
            try {
                // A path string the provider cannot parse throws here and lands in the catch block
                // below.
                val path = fs.fromAbsoluteString(args.path)
                // The one original/replacement pair is wrapped in a collection of size one, so
                // this tool never sends more than one patch per call.
                val modified = feature.rewrite(path, FilePatch.Collection(FilePatch.of(args.original, args.replacement)))
                return StringResult(
                    if (modified.patches.isEmpty()) "File was successfully modified"
                    else "File was not modified, patch application failed."
                )
            } catch (e: Exception) {
                // The full stack trace is logged here, because the exception thrown next carries
                // only the message text and no cause.
                logger.error(e) { "Failed to edit file" }
                throw IllegalStateException("Failed to edit file: ${e.message}")
            }
        }
    }

    /**
     * Unlike EditFileTool, this tool takes no applyViaLLM flag; its feature always uses true.
     */
    public class SemanticEditFileTool<Path : Any>(
        private val executor: CodePromptExecutor,
        private val fs: FileSystemProvider.ReadWrite<Path>
    ) : Tool<SemanticEditFileTool.Args, Tool.StringResult>() {
        /**
         * Same lazy build-once pattern as EditFileTool, with applyViaLLM fixed to true.
         */
        private val feature by lazy { EditFileFeature(executor, applyViaLLM = true, fs) }

        /**
         * Only a path and a free-text change are decoded; no original text is supplied, so the
         * feature must locate the affected text itself.
         */
        @Serializable
        data class Args(
            val path: String,
            val change: String
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_semantic_edit_file",
            description = text {
                +"This tool applies high-level semantic modifications to a file. "
                +"It interprets a natural language description of the desired change (provided in the 'change' parameter) and applies that transformation on selected portions of the file."
                +"Use this tool when a structural or semantic transformation is needed\u2014such as refactoring code or applying business logic changes\u2014that goes beyond simple text replacement."
                +"Ensure the provided file path is absolute, the 'change' description accurately outlines the intended modification, and that each entry in the 'chunks' list corresponds to a whole, contextually complete block of text."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"Specify the absolute path to the file where the semantic changes will be applied. "
                        +"The path must be complete and start from the root of the file system."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "change",
                    description = text {
                        +"Provide a detailed description of the semantic change to apply."
                        +"This should be a natural language instruction that clearly states the nature of the modification and its intended outcome."
                    },
                    type = ToolParameterType.String
                )
            )
        )

        /**
         * Uses the rewrite overload that takes a change description instead of a patch collection.
         * Patches left in the result produce the "partially modified" message instead of "not
         * modified".
         */
        override suspend fun execute(args: Args): StringResult {
            try {
                val path = fs.fromAbsoluteString(args.path)
                val modified = feature.rewrite(
                    path = path,
                    change = args.change
                )

                return StringResult(
                    if (modified.patches.isEmpty()) "File was successfully modified"
                    else "File was partially modified, patch application failed."
                )
            } catch (e: Exception) {
                // Mirrors the EditFileTool handler but with "rewrite" wording, so log and error
                // text show which tool failed.
                logger.error(e) { "Failed to rewrite file" }
                throw IllegalStateException("Failed to rewrite file: ${e.message}")
            }
        }
    }
}
