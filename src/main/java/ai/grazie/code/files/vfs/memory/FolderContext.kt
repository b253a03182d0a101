/*
 * Builds an in-memory folder tree: file adds a file to the wrapped folder, encoding string content
 * as UTF-8, and folder creates a child and runs its block.
 */
package ai.grazie.code.files.vfs.memory

@VirtualFileSystemDsl
public class FolderContext(private val folder: VirtualFolder) {
    public fun file(name: String, content: String = "") {
        folder.createFile(name, content.encodeToByteArray())
    }

    public fun file(name: String, content: ByteArray) {
        folder.createFile(name, content)
    }

    public fun folder(name: String, init: FolderContext.() -> Unit = {}) {
        FolderContext(this.folder.createFolder(name)).init()
    }
}
