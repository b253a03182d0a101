/*
 * Checks that GitignoreSandbox, built from a project's .gitignore, exposes the project folder as a
 * virtual file system in which ignored entries, .git and the .gitignore itself behave as missing.
 * project writes a fixture with a file one level above the root, a .git folder and ignore rules
 * for a root-anchored path, a folder at any depth and a file extension. Reads, writes and path
 * mappings through the sandbox are checked against the real files below dir.
 */
package ai.grazie.code.files.sandbox

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.sandbox.standard.GitignoreSandbox
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.OutOfMappedFileSystemException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

class GitignoreSandboxTest {
    @TempDir
    lateinit var dir: Path

    private fun project(): Path {
        val root = dir.resolve("project")
        mapOf(
            "../secret.txt" to "outside", ".git/HEAD" to "x", ".gitignore" to "# comment\n/out\nbuild/\n*.log\n",
            "src/Main.kt" to "fun main() {}", "src/build/Main.class" to "x", "app.log" to "x", "out" to "x",
        ).forEach { (path, text) -> root.resolve(path).normalize().also { it.parent.createDirectories() }.writeText(text) }
        return root
    }

    @Test
    fun showsOnlyWhatTheGitignoreKeeps() = runBlocking {
        val root = project()
        // The assertions on toOriginalPath and toMappedPath show that the sandbox's root is the
        // folder holding the .gitignore.
        val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
        // Only src shows at the root, because .git, .gitignore, app.log and out are all hidden.
        assertEquals(listOf(VirtualPath("src")), fs.list(VirtualPath.ROOT))
        // src/build is hidden by build/ even below the root.
        assertEquals(listOf(VirtualPath("src", "Main.kt")), fs.list(VirtualPath("src")))
        assertEquals("fun main() {}", fs.read(VirtualPath.of("/src/Main.kt")).decodeToString())
        assertEquals(root.resolve("src/Main.kt"), fs.toOriginalPath(VirtualPath.of("/src/Main.kt")))
        assertEquals(VirtualPath("src"), fs.toMappedPath(root.resolve("src")))

        // Ignored and always-hidden paths act as absent, for reading and for writing.
        for (hidden in listOf("/app.log", "/out", "/src/build/Main.class", "/.git", "/.gitignore")) {
            assertThrows<NoSuchElementException> { fs.metadata(VirtualPath.of(hidden)) }
        }
        // Writing a new file whose name matches *.log is refused like a missing path.
        assertThrows<NoSuchElementException> { fs.write(VirtualPath.of("/src/new.log"), ByteArray(0)) }
        // A path outside the root is refused in both directions.
        assertThrows<OutOfMappedFileSystemException> { fs.read(VirtualPath.of("../secret.txt")) }
        assertThrows<OutOfMappedFileSystemException> { fs.toMappedPath(dir.resolve("secret.txt")) }

        fs.write(VirtualPath.of("/src/Util.kt"), "val x = 1".encodeToByteArray())
        assertEquals("val x = 1", root.resolve("src/Util.kt").readText())
    }

    @Test
    fun ignoredFoldersHideWhatTheyHoldFromTheRootOrOnAnyLevel() = runBlocking {
        val root = dir.resolve("project")
        mapOf(".gitignore" to "docs/tmp\nsecrets\n**/gen/out\n", "docs/tmp/a.txt" to "x", "lib/docs/tmp/b.txt" to "b", "secrets/key.txt" to "x", "lib/gen/out/c.txt" to "x")
            .forEach { (path, text) -> root.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
        val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
        for (hidden in listOf("/docs/tmp/a.txt", "/secrets/key.txt", "/lib/gen/out/c.txt")) {
            assertThrows<NoSuchElementException> { fs.metadata(VirtualPath.of(hidden)) }
        }
        assertEquals("b", fs.read(VirtualPath.of("/lib/docs/tmp/b.txt")).decodeToString())
    }
}
