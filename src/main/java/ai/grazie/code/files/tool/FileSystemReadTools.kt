package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object FileSystemReadTools {
    fun <Path> ToolStage.Builder.all(fs: FileSystemProvider.ReadOnly<Path>) {
        list(fs)
        read(fs)
        exists(fs)
    }

    fun <Path> ToolStage.Builder.read(read: FileSystemProvider.Read<Path>) {
        tool(ReadFileTool(read))
    }

    fun <Path> ToolStage.Builder.list(select: FileSystemProvider.Select<Path>) {
        tool(ListFolderTool(select))
    }

    fun <Path> ToolStage.Builder.exists(select: FileSystemProvider.Select<Path>) {
        tool(ExistsTool(select))
    }

    /**
     * A tool that checks if a file or directory exists at a specified path.
     *
     * Takes a path string and returns "Exists" if the file or directory exists,
     * or "Does not exist" if it does not.
     *
     * Uses [FileSystemProvider] to access the file system.
     *
     * @param select The [FileSystemProvider.Select] implementation for accessing the file system
     */
    class ExistsTool<Path>(
        private val select: FileSystemProvider.Select<Path>
    ) : Tool<ExistsTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer = Args.serializer()
        override val resultSerializer = Tool.StringResult.serializer()

        override suspend fun execute(args: Args): StringResult {
            return try {
                if (select.exists(select.fromAbsoluteString(args.path))) {
                    StringResult("Exists")
                } else {
                    StringResult("Does not exist")
                }
            } catch (e: Exception) {
                StringResult(e)
            }
        }

        companion object {
            val descriptor = ToolDescriptor(
                name = "file_system_exists",
                description = text {
                    +"Checks if a file or directory exists at the specified path."
                    +"Returns 'Exists' if the file or directory exists, and 'Does not exist' otherwise."
                    +"This tool is useful when you need to verify the existence of a path before attempting to read or modify it. "
                    +"The check is performed against the actual file system, so results reflect the current state of the file system."
                },
                requiredParameters = listOf(
                    ToolParameterDescriptor(
                        name = "path",
                        description = text {
                            +"The absolute path to check for existence."
                            +"For example: '/path/to/file.txt'"
                        },
                        type = ToolParameterType.String
                    )
                )
            )
        }

        override val descriptor = ExistsTool.descriptor
    }

    /**
     * Tool that reads file content at the specified path.
     *
     * Takes a path string and returns the content of the file as a [StringResult].
     * If the file does not exist or cannot be read, it returns an error message.
     *
     * The file should be a text file and the reading process utilizes UTF-8 encoding.
     * There could be problems with binary files.
     *
     * Uses [FileSystemProvider] to access the file system.
     *
     * @param read The [FileSystemProvider.Read] implementation for accessing the file system
     * @param maxFileLength The maximum size of the file to read in characters. Files longer than this will be truncated.
     */
    class ReadFileTool<Path>(
        private val read: FileSystemProvider.Read<Path>,
        private val maxFileLength: Int = 100_000
    ) : Tool<ReadFileTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer = Args.serializer()
        override val resultSerializer = StringResult.serializer()

        override suspend fun execute(args: Args): StringResult {
            return try {
                // Read the file content and convert it to a String
                val content = read.read(read.fromAbsoluteString(args.path)).let {
                    it.decodeToString()
                }

                // If the content length exceeds maxFileLength characters, truncate it in the middle
                val truncatedContent = if (content.length > maxFileLength) {
                    val halfMaxSize = maxFileLength / 2
                    val firstHalf = content.slice(0 until halfMaxSize)
                    val secondHalf = content.slice(content.length - halfMaxSize until content.length)
                    "$firstHalf\n\n... [Content truncated, file exceeds $maxFileLength characters] ...\n\n$secondHalf"
                } else {
                    content
                }
                StringResult(truncatedContent)
            } catch (e: Exception) {
                // Return a StringResult indicating failure
                StringResult(e)
            }
        }

        companion object {
            val descriptor = ToolDescriptor(
                name = "file_system_read_file",
                description = text {
                    +"Reads the complete contents of a file at the specified path and returns it as text. "
                    +"This tool is designed for reading text files only and may produce unexpected results with binary files. "
                    +"If the file does not exist or cannot be accessed, it returns an appropriate error message. "
                    +"The tool respects file system permissions and will not be able to read files that the application doesn't have access to. "
                    +"For very large files, consider using more specific tools to avoid performance issues."
                    +"(Files with sizes above a certain threshold will be truncated in the middle.)"
                },
                requiredParameters = listOf(
                    ToolParameterDescriptor(
                        name = "path",
                        description = text {
                            +"The absolute path to the file to read. Must point to a file, not a directory."
                            +"Example: '/path/to/file.txt'"
                        },
                        type = ToolParameterType.String
                    )
                )
            )
        }

        override val descriptor = ReadFileTool.descriptor
    }

    /**
     * Tool that lists the contents of a directory at the specified path.
     *
     * Takes a directory path string and returns a list of its contents,
     * both files and subdirectories, as a simple text string.
     *
     * Uses [FileSystemProvider] to access the file system.
     *
     * @param select The [FileSystemProvider.Select] implementation for accessing the file system
     * @param unwrapSingleFolderPaths Whether folders containing exactly one entry are unwrapped down to that entry
     */
    class ListFolderTool<Path>(
        private val select: FileSystemProvider.Select<Path>,
        private val unwrapSingleFolderPaths: Boolean = true
    ) : Tool<ListFolderTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(
            val path: String,
            val depth: Int? = null,
        ) : Tool.Args

        override val argsSerializer = Args.serializer()
        override val resultSerializer = StringResult.serializer()

        /**
         * Helper function to recursively list files up to a specified depth.
         *
         * @param path The current path being processed
         * @param currentDepth The current recursion depth (starting at 0)
         * @param maxDepth The maximum recursion depth (0 means only direct children)
         * @return A list of paths for the current directory and subdirectories within depth limit
         */
        private suspend fun listRecursively(path: Path, currentDepth: Int, maxDepth: Int): List<Path> {
            if (currentDepth > maxDepth) {
                return emptyList()
            }

            val result = mutableListOf<Path>()
            val files = select.list(path)
            result.addAll(files)

            // If we're at max depth, don't traverse subdirectories
            if (currentDepth >= maxDepth) {
                return result
            }

            // Process subdirectories if we haven't reached max depth
            for (file in files.filter { select.isDirectory(it) }) {
                result.addAll(listRecursively(file, currentDepth + 1, maxDepth))
            }

            return result
        }

        override suspend fun execute(args: Args): StringResult {
            return try {
                // Check if the path exists
                if (!select.exists(select.fromAbsoluteString(args.path))) {
                    return StringResult("Folder does not exist")
                }

                // List the contents of the folder, optionally using recursive listing
                val rootPath = select.fromAbsoluteString(args.path)
                val files = when {
                    args.depth == null -> select.list(rootPath)
                    args.depth < 0 -> emptyList()
                    else -> listRecursively(rootPath, 0, args.depth)
                }

                // Handle empty folder case
                if (files.isEmpty()) {
                    return StringResult("Folder is empty")
                }

                // Map each file/directory path to a string representation with metadata
                val msg = files.map { represent(it) }

                val collection = LinkedHashSet(msg)

                // Return the list of contents as a formatted string
                StringResult(text {
                    +"Folder contains:"
                    newline()
                    for (entry in collection) {
                        +entry
                    }
                })
            } catch (e: Exception) {
                // Return an error message in case of failure
                StringResult(e)
            }
        }

        private suspend fun represent(path: Path): String {
            val actual = unwrap(path)
            val metadata = select.metadata(actual) ?: return select.toAbsolutePathString(actual)

            val type = when (metadata.type) {
                FileMetadata.FileType.File -> "file"
                FileMetadata.FileType.Directory -> "folder"
            }

            val content = when (metadata.content) {
                FileMetadata.FileContent.Text -> "text"
                FileMetadata.FileContent.Binary -> "binary"
                FileMetadata.FileContent.Inapplicable -> null
            }

            return listOfNotNull(
                type,
                if (metadata.hidden) "hidden" else null,
                content,
            ).joinToString(", ", prefix = "[", postfix = "]") + " ${select.toAbsolutePathString(actual)}"
        }

        private suspend fun unwrap(path: Path): Path {
            if (!select.isDirectory(path) || !unwrapSingleFolderPaths) {
                return path
            }

            val list = select.list(path)
            if (list.size != 1) {
                return path
            }

            return unwrap(list.single())
        }

        companion object {
            val descriptor = ToolDescriptor(
                name = "file_system_list_folder",
                description = text {
                    +"Lists the contents of a directory at the specified path, showing both files and subdirectories. "
                    +"Returns a formatted list of entries with metadata including file content type, whether is it folder of file and whether the file is hidden. "
                    +"Automatically unwraps folders if there is only one file or directory inside until end or few folders/files inside."
                    +"This tool supports recursive listing with configurable depth for exploring nested directory structures. "
                    +"If the specified path does not exist or is not a directory, returns an appropriate error message. "
                },
                requiredParameters = listOf(
                    ToolParameterDescriptor(
                        name = "path",
                        description = text {
                            +"The absolute path to the directory to list."
                            +"Must point to a directory, not a file."
                            +"For example: '/project/src'"
                        },
                        type = ToolParameterType.String
                    )
                ),
                optionalParameters = listOf(
                    ToolParameterDescriptor(
                        name = "depth",
                        description = text {
                            +"The maximum recursion depth for listing directory contents."
                            +"A value of 0 (or null) lists only direct contents of the specified directory."
                            +"A value of 1 lists direct contents plus contents of immediate subdirectories."
                            +"Even if depth is not provided, it will automatically unwrap folders while there is only one file or directory inside."
                            +"Higher values increase the depth of recursion accordingly."
                            +"For deep directory structures, using high depth values may impact performance."
                        },
                        type = ToolParameterType.Integer
                    )
                )
            )
        }

        override val descriptor = ListFolderTool.descriptor
    }
}
