/*
 * Tests the in-memory VirtualFileSystem through its file system and document providers: listing,
 * metadata, moving and deleting folders, resolving relative strings and editing a document range.
 * The fixture holds src with Main.kt and an empty util folder, plus a root .env file.
 */
package ai.grazie.code.files.vfs

import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import ai.grazie.code.files.model.DocumentProvider.Position
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.provider.VfsDocumentProvider
import ai.grazie.code.files.vfs.provider.VfsFileSystemProvider
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VirtualFileSystemTest {
    private val vfs = VirtualFileSystem {
        folder("src") {
            file("Main.kt", "ab\ncd")
            folder("util")
        }
        file(".env", "KEY=1")
    }
    private val fs = VfsFileSystemProvider(vfs)

    @Test
    fun providerListsMovesAndDeletes() = runBlocking {
        // The listing keeps the order in which entries were declared, src before .env.
        assertEquals(listOf(VirtualPath("src"), VirtualPath(".env")), fs.list(VirtualPath.ROOT))
        assertEquals(FileMetadata(FileMetadata.FileType.File, true, FileMetadata.FileContent.Text), fs.metadata(VirtualPath(".env")))
        assertEquals("src/Main.kt", fs.relativize(VirtualPath.ROOT, VirtualPath("src", "Main.kt")))

        fs.move(VirtualPath("src"), VirtualPath("lib", "src"))
        assertEquals("ab\ncd", fs.read(VirtualPath.of("/lib/src/Main.kt")).decodeToString())
        assertFalse(fs.exists(VirtualPath("src")))
        // delete takes a parent and a child name; removing lib/src also removes util below it.
        fs.delete(VirtualPath("lib"), "src")
        assertNull(fs.metadata(VirtualPath.of("/lib/src/util")))
        // .. is resolved against the base, so c/../b under a gives a/b.
        assertEquals(VirtualPath("a", "b"), VfsSerializationProvider.fromRelativeString(VirtualPath("a"), "c/../b"))
    }

    @Test
    fun aFolderMovedOntoItselfOrIntoItselfStays() = runBlocking {
        // Moving a folder onto itself changes nothing.
        fs.move(VirtualPath("src"), VirtualPath("src"))
        // Moving a folder into its own descendant throws and leaves the tree unchanged, as the
        // next checks show.
        assertThrows<IllegalArgumentException> { fs.move(VirtualPath("src"), VirtualPath("src", "util", "src")) }
        assertEquals("ab\ncd", fs.read(VirtualPath.of("/src/Main.kt")).decodeToString())
        assertEquals(listOf(VirtualPath("src", "Main.kt"), VirtualPath("src", "util")), fs.list(VirtualPath("src")))
    }

    @Test
    fun documentEditsReplaceTheRangeBetweenTwoPositions() = runBlocking {
        val documents = VfsDocumentProvider(vfs)
        val document = documents.document(VirtualPath.of("/src/Main.kt"))!!
        // Position(0, 1) to Position(1, 1) spans b, the newline and c, so X replaces them and
        // ab\ncd becomes aXd.
        documents.VfsDocumentEdit().setText(document, "X", DocumentRange(Position(0, 1), Position(1, 1)))
        assertEquals("aXd", documents.text(document))
        // A folder has no document.
        assertNull(documents.document(VirtualPath.of("/src/util")))
    }
}
