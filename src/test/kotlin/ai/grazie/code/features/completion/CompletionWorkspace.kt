/*
 * Sets up a folder of real files under a test's temporary root and builds the file system,
 * document, language, workspace and search providers that completion strategies take. Tests write
 * fixtures with write and compare results by root-relative names from name.
 */
package ai.grazie.code.features.completion

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.ExtensionLanguageProvider
import ai.grazie.code.files.model.FileSystemDocumentProvider
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * A workspace of real files below root, with the providers the strategies take over it.
 */
class CompletionWorkspace(val root: Path) {
    val fs = JVMFileSystemProvider
    val documents = FileSystemDocumentProvider(fs)
    val languages = ExtensionLanguageProvider(fs)
    val workspace = WorkspaceProvider.Root(root, fs)
    val fileSearch = FileSystemFileSearchProvider(root, fs)
    val textSearch = FileSystemTextSearchProvider(root, fs)

    /**
     * Makes any missing parent folders, strips the text's common indent and adds one final
     * newline, then returns the absolute path.
     */
    fun write(path: String, text: String): Path =
        root.resolve(path).also { it.parent.createDirectories() }.apply { writeText(text.trimIndent() + "\n") }

    fun name(path: Path): String = root.relativize(path).toString()
}
