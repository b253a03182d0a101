/*
 * Runs the read, write and search tools over an in-memory file system holding one Kotlin source
 * and a 30-character README, and checks the exact text each tool returns. The file and text search
 * providers are rooted at the virtual root of the same file system. The search tests show the glob
 * and regex tools retrying with a looser pattern when the given one finds nothing, and appending a
 * note that names both patterns.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import ai.grazie.code.files.tool.FileSystemReadTools.ExistsTool
import ai.grazie.code.files.tool.FileSystemReadTools.ListFolderTool
import ai.grazie.code.files.tool.FileSystemReadTools.ReadFileTool
import ai.grazie.code.files.tool.FileSystemWriteTools.CreateFolderTool
import ai.grazie.code.files.tool.FileSystemWriteTools.DeleteTool
import ai.grazie.code.files.tool.FileSystemWriteTools.MoveTool
import ai.grazie.code.files.tool.FileSystemWriteTools.WriteFileTool
import ai.grazie.code.files.tool.structure.StructureSearchTools.GlobSearchTool
import ai.grazie.code.files.tool.text.TextSearchTools.PlainSearchTool
import ai.grazie.code.files.tool.text.TextSearchTools.RegexSearchTool
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.provider.VfsFileSystemProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileToolsTest {
    /**
     * JUnit builds a new instance for each test, so the files the write test adds are not seen by
     * the other tests.
     */
    private val fs = VfsFileSystemProvider(VirtualFileSystem {
        folder("src") {
            folder("main") {
                file("UserService.kt", "class UserService {\n    fun findUser_name() = 1\n}")
            }
        }
        file("README.md", "x".repeat(30))
    })
    private val files = FileSystemFileSearchProvider(VirtualPath.ROOT, fs)
    private val texts = FileSystemTextSearchProvider(VirtualPath.ROOT, fs)

    @Test
    fun readToolsListReadAndCheck() = runBlocking {
        // The expected listing of / names the nested UserService.kt directly, with no entry for
        // src or main.
        assertEquals("Folder contains:\n[file, text] /src/main/UserService.kt\n[file, text] /README.md",
            ListFolderTool(fs).execute(ListFolderTool.Args("/")).content)
        // With a 10-character cap, the 30-character README keeps its first and last 5 characters
        // around a truncation notice.
        assertEquals("x".repeat(5) + "\n\n... [Content truncated, file exceeds 10 characters] ...\n\n" + "x".repeat(5),
            ReadFileTool(fs, maxFileLength = 10).execute(ReadFileTool.Args("/README.md")).content)
        assertEquals("Does not exist", ExistsTool(fs).execute(ExistsTool.Args("/src/Main.kt")).content)
    }

    @Test
    fun writeToolsCreateWriteMoveAndDelete() = runBlocking {
        // Creates both levels of /docs/api in one call.
        CreateFolderTool(fs).execute(CreateFolderTool.Args("/docs/api"))
        WriteFileTool(fs).execute(WriteFileTool.Args("/docs/api/a.md", "# A"))
        assertEquals("Successfully moved /docs/api/a.md to /docs/b.md", MoveTool(fs).execute(MoveTool.Args("/docs/api/a.md", "/docs/b.md")).content)
        // Deleting /docs/api after the move leaves only b.md in /docs.
        DeleteTool(fs).execute(DeleteTool.Args("/docs/api"))
        assertEquals(listOf(VirtualPath("docs", "b.md")), fs.list(VirtualPath("docs")))
        assertEquals("# A", fs.read(VirtualPath("docs", "b.md")).decodeToString())
    }

    @Test
    fun searchToolsRetryWithLooserPatterns() = runBlocking {
        assertEquals("/src/main/UserService.kt", GlobSearchTool(files, fs).execute(GlobSearchTool.Args("**/*Service.kt", 5)).content)
        assertEquals("/src/main/UserService.kt\n\nNote: Search was optimized by changing the pattern from 'main/*.kt' to '**/main/*.kt'",
            GlobSearchTool(files, fs).execute(GlobSearchTool.Args("main/*.kt", 5)).content)
        // With isLLMOptimizedMode off, no retry is made.
        assertEquals("No matches found for the given glob pattern or its variations",
            GlobSearchTool(files, fs, isLLMOptimizedMode = false).execute(GlobSearchTool.Args("main/*.kt", 5)).content)
        // A directory search by name parts finds src/main.
        assertEquals(listOf(VirtualPath("src", "main")), files.searchFiles(listOf("src", "main"), FileSearchProvider.Type.Directories, 5).toList())

        assertEquals("/src/main/UserService.kt:2:8-21\n\nNote: Search was optimized by changing the pattern from 'findUser name' to 'findUser.*name'",
            RegexSearchTool(texts, fs).execute(RegexSearchTool.Args("/", "findUser name", 5)).content)
        // The unmatched word user is dropped, and fun findUser covers columns 4 to 16.
        assertEquals("/src/main/UserService.kt:2:4-16\n\nNote: Search was optimized by changing the pattern from '(fun user findUser)' to '(fun findUser)'",
            RegexSearchTool(texts, fs).execute(RegexSearchTool.Args("/", "(fun user findUser)", 5)).content)
        assertEquals("/src/main/UserService.kt:1:0-10", PlainSearchTool(texts, fs).execute(PlainSearchTool.Args("/src", "class User")).content)
    }
}
