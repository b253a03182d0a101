/*
 * Registers four agent tools that change a file system (create a folder, delete, write a file,
 * move) on a ToolStage builder, each backed by a FileSystemProvider passed in by the caller. Each
 * tool declares serializable Args, argument and result serializers, and a descriptor whose name
 * and parameter texts are shown to the model. Its suspend execute turns absolute path strings into
 * provider paths with fromAbsoluteString, calls the provider, and returns a StringResult message.
 * Any Exception thrown during execution is caught and returned as StringResult(e) rather than
 * propagated, and the tools share no state besides the provider they wrap.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object FileSystemWriteTools {
    /**
     * Builder extension, so it is only callable inside a ToolStage builder scope; it needs a
     * ReadWrite provider, as do delete and move.
     */
    fun <Path> ToolStage.Builder.mkdirs(fs: FileSystemProvider.ReadWrite<Path>) = tool(CreateFolderTool(fs))

    fun <Path> ToolStage.Builder.delete(write: FileSystemProvider.ReadWrite<Path>) = tool(DeleteTool(write))

    /**
     * Unlike the other registrations this one asks only for the Write capability, so a provider
     * without read access can still expose file writing.
     */
    fun <Path> ToolStage.Builder.write(write: FileSystemProvider.Write<Path>) = tool(WriteFileTool(write))

    fun <Path> ToolStage.Builder.move(fs: FileSystemProvider.ReadWrite<Path>) = tool(MoveTool(fs))

    /**
     * Registers the four tools in the order mkdirs, delete, write, move; passing the same
     * ReadWrite provider to write compiles only because a ReadWrite provider is accepted where a
     * Write one is expected.
     */
    fun <Path> ToolStage.Builder.all(fs: FileSystemProvider.ReadWrite<Path>) {
        mkdirs(fs)
        delete(fs)
        write(fs)
        move(fs)
    }

    /**
     * Creates one directory by splitting the requested absolute path into parent and name, because
     * the provider's create call takes those two parts instead of a full path.
     */
    class CreateFolderTool<Path>(
        private val fs: FileSystemProvider.ReadWrite<Path>,
    ) : Tool<CreateFolderTool.Args, Tool.StringResult>() {
        /**
         * The property name matches the single required parameter named "path" in the descriptor
         * below.
         */
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_create_folder",
            description = text {
                +"Creates a new folder at the specified path. "
                +"If any intermediate directories are missing, they will be automatically created. "
                +"This tool is ideal when setting up a directory structure for file storage and ensures all parent directories exist before writing files. "
                +"It will not modify or remove any existing directories."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"Specifies the path where the folder should be created. "
                        +"Accepts absolute paths, e.g., '/data/new_folder'"
                    },
                    type = ToolParameterType.String
                )
            ),
        )

        /**
         * Expression-bodied try, so every outcome, including failures, becomes a StringResult
         * instead of an exception reaching the caller.
         */
        override suspend fun execute(args: Args): StringResult = try {
            val path = fs.fromAbsoluteString(args.path)
            // A path whose provider parent is null, such as a root, ends execution here with a
            // failure message and create is never called; this return sits inside the try, so it
            // skips the catch.
            val parent = fs.parent(path) ?: return StringResult("Failed to create directory at ${args.path} due to non existing parent")
            // Assumes a path with a parent also has a name; if name is null, the resulting
            // NullPointerException is an Exception and is turned into a StringResult by the catch
            // below.
            val name = fs.name(path)!!
            fs.create(parent, name, FileMetadata.FileType.Directory)
            StringResult("Successfully created directory at ${args.path}")
        } catch (e: Exception) {
            // Hands the caught exception to StringResult, so the agent gets the error as ordinary
            // tool output.
            StringResult(e)
        }
    }

    /**
     * Removes the entry at an absolute path by resolving its parent directory and its name, then
     * asking the provider to delete that name inside the parent.
     */
    class DeleteTool<Path>(
        private val fs: FileSystemProvider.ReadWrite<Path>,
    ) : Tool<DeleteTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_delete",
            description = text {
                +"Deletes the file or directory located at the provided path. "
                +"If the target is a directory, all its contents will be removed recursively. "
                +"This tool permanently deletes the specified resource and does not prompt for confirmation. "
                +"It should be used carefully to avoid unintentional data loss."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"The absolute path of the file or directory to be deleted. "
                        +"For example: '/tmp/old_file.txt'."
                    },
                    type = ToolParameterType.String
                )
            ),
        )

        /**
         * Return type is inferred from the try expression; both branches produce StringResult.
         */
        override suspend fun execute(args: Args) = try {
            val path = fs.fromAbsoluteString(args.path)
            // Unlike CreateFolderTool, a missing parent is raised as an IllegalArgumentException,
            // which the catch below converts into an error result rather than a plain message.
            val parent = fs.parent(path) ?: throw IllegalArgumentException("Path has no parent directory")
            val name = fs.name(path)!!
            // Deletion is addressed by parent and name, not by the full path, matching the shape
            // create uses.
            fs.delete(parent, name)
            StringResult("Successfully deleted ${args.path}")
        } catch (e: Exception) {
            StringResult(e)
        }
    }

    class MoveTool<Path>(
        private val fs: FileSystemProvider.ReadWrite<Path>,
    ) : Tool<MoveTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val source_path: String, val target_path: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_move",
            description = text {
                +"Moves a file or directory from the source path to the target path. "
                +"Both the source and destination must be explicitly provided. "
                +"This tool transfers the entire file or directory (including nested contents) to the new location. "
                +"It does not create copies; the original item is removed once the move is complete."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "source_path",
                    description = text {
                        +"The current absolute path of the file or directory. "
                        +"Example: '/source/file.txt'"
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "target_path",
                    description = text {
                        +"The destination absolute path where the resource should be moved. "
                        +"For example: '/destination/file.txt'."
                    },
                    type = ToolParameterType.String
                )
            ),
        )

        /**
         * Both strings are converted before anything changes, so if converting either one throws,
         * move is never called.
         */
        override suspend fun execute(args: Args) = try {
            val sourcePath = fs.fromAbsoluteString(args.source_path)
            val targetPath = fs.fromAbsoluteString(args.target_path)

            // Unlike create and delete, move takes two full paths, so no parent or name lookup
            // happens here.
            fs.move(sourcePath, targetPath)
            StringResult("Successfully moved ${args.source_path} to ${args.target_path}")
        } catch (e: Exception) {
            StringResult(e)
        }
    }

    /**
     * Needs only Write because it converts one path and writes bytes, with no reads or parent
     * lookups.
     */
    class WriteFileTool<Path>(
        private val write: FileSystemProvider.Write<Path>,
    ) : Tool<WriteFileTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String, val content: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "file_system_write_file",
            description = text {
                +"Writes the given text content to a file at the specified path. "
                +"If the targeted file does not exist, it will be created along with any required parent directories. "
                +"This function is intended for plain text and may not properly handle binary data formats. "
                +"If a file already exists at the location, its content will be overwritten without warning."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"The absolute path where the file content should be written. "
                        +"Examples include '/logs/app.log'."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "content",
                    description = text {
                        +"The text content that will be written into the file. "
                        +"Ensure that the content is in plain text format to avoid data corruption."
                    },
                    type = ToolParameterType.String
                ),
            ),
        )

        override suspend fun execute(args: Args): StringResult = try {
            val file = write.fromAbsoluteString(args.path)
            // encodeToByteArray encodes the text as UTF-8, so for example "é" becomes two bytes;
            // whether missing parent directories are created or existing content is replaced is
            // left to the provider's write.
            write.write(file, args.content.encodeToByteArray())
            StringResult("File written to ${args.path}")
        } catch (e: Exception) {
            // Failures from path conversion or writing come back as a StringResult, so the success
            // text above appears only when write returns normally.
            StringResult(e)
        }
    }
}
