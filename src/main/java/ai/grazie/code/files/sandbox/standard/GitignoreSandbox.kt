/*
 * Builds a file-system view rooted at the directory that holds a .gitignore file, hiding each path
 * its patterns match. The sandbox functions read and decode that file, turn its lines into one
 * traversal filter through filter, join it with the filter built from default, and pass root,
 * filter and providers to FileSystemSandbox.create. Each pattern line becomes a pair of negated
 * glob filters, one for the matched path and one for what lies beneath it, chained with and, so a
 * path stays visible only if no line excludes it. Negated lines are logged and dropped.
 */
package ai.grazie.code.files.sandbox.standard

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.isFolder
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.not
import ai.grazie.code.files.sandbox.FileSystemSandbox
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

object GitignoreSandbox {
    private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.files.sandbox.standard.GitignoreSandbox")

    /**
     * Always applied beside the user's file, so git metadata and these two files stay hidden even
     * when the .gitignore does not list them.
     */
    private val default: String = """
        .git
        .gitignore
        .gitattributes
    """.trimIndent()

    /**
     * Starts from TraversalFilter.Any and narrows it one line at a time; content that is empty or
     * only comments leaves the Any filter unchanged.
     */
    private fun filter(content: String): TraversalFilter<VirtualPath> {
        var filter =
            TraversalFilter.Any<VirtualPath>()
        content
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { normalize(it) }
            .forEach { maybeLine ->
                if (maybeLine.startsWith("!")) {
                    logger.error { "Negations are not yet supported: $maybeLine. Ignoring." }
                    return@forEach
                }
                // maybeLine keeps its slashes to choose the case below, while line has them
                // stripped for building globs, e.g. "/out/" gives "out".
                val line = maybeLine.trim('/')
                // Order matters: a line with a leading slash is anchored even if it also ends with
                // "/", so "/out/" hides "/out" of any type, with no folder check.
                val ignore = when {
                    // absolute patterns
                    maybeLine.startsWith("/") ->
                        and(
                            not(absolute(glob("/$line"))),
                            not(absolute(glob("/$line/**")))
                        )
                    // folder patterns on any level
                    maybeLine.endsWith("/") ->
                        and(
                            not(and(absolute(glob("**/$line")), isFolder())),
                            not(absolute(glob("**/$line/**")))
                        )
                    // relative sub-path patterns
                    maybeLine.contains("/") ->
                        and(
                            not(absolute(glob("/$line"))),
                            not(absolute(glob("/$line".anyLevelAfter())))
                        )
                    // relative simple name patterns
                    else ->
                        and(
                            not(name(glob(maybeLine))),
                            not(absolute(glob(line.onAnyLevel())))
                        )
                }
                filter = and(filter, ignore)
            }

        return filter
    }

    internal fun normalize(pattern: String): String {
        return pattern
            .trim()
            .let {
                if (it.endsWith("/**")) it.removeSuffix("**") else it
            }
            .replace("\\", "/")
    }

    private fun String.onAnyLevel(): String =
        anyLevelBefore().anyLevelAfter()

    private fun String.anyLevelBefore(): String =
        if (this.startsWith("**/")) this else "**/$this"

    private fun String.anyLevelAfter(): String =
        if (this.endsWith("/**")) this else "$this/**"

    suspend fun <Path : Any> sandbox(
        gitignore: Path,
        select: FileSystemProvider.Select<Path>,
        read: FileSystemProvider.Read<Path>
    ): MappedFileSystem.ReadOnly<Path> {

        // A .gitignore with no parent cannot supply a root, so this throws IllegalStateException.
        val root = select.parent(gitignore)
            ?: error("Gitignore file must be located in a directory with parent")

        // decodeToString reads the bytes as UTF-8.
        val content = read.read(gitignore).decodeToString()

        val filterWithGitignore = and(
            filter(content),
            filter(default)
        )

        return FileSystemSandbox.create(root, filterWithGitignore, read, select)
    }

    /**
     * Same steps as the read-only overload, but also passes write, giving a writable view under
     * the same filter.
     */
    suspend fun <Path : Any> sandbox(
        gitignore: Path,
        select: FileSystemProvider.Select<Path>,
        read: FileSystemProvider.Read<Path>,
        write: FileSystemProvider.Write<Path>
    ): MappedFileSystem.ReadWrite<Path> {

        val root = select.parent(gitignore)
            ?: error("Gitignore file must be located in a directory with parent")

        val content = read.read(gitignore).decodeToString()

        val filterWithGitignore = and(
            filter(content),
            filter(default)
        )

        return FileSystemSandbox.create(root, filterWithGitignore, read, select, write)
    }
}
