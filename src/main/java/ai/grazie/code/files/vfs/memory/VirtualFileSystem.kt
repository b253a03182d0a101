package ai.grazie.code.files.vfs.memory

import ai.grazie.code.files.vfs.VirtualPath

@DslMarker
annotation class VirtualFileSystemDsl

/**
 * An entry of the in-memory file system: a file or a folder, known by its path.
 */
sealed class VirtualEntry(val path: VirtualPath)

class VirtualFile(path: VirtualPath, var content: ByteArray) : VirtualEntry(path)

class VirtualFolder(path: VirtualPath) : VirtualEntry(path) {
    private val children = LinkedHashMap<String, VirtualEntry>()

    val entries: List<VirtualEntry>
        get() = children.values.toList()

    fun get(name: String): VirtualEntry? = children[name]

    /**
     * Replaces an entry of the same name.
     */
    fun createFile(name: String, content: ByteArray = ByteArray(0)): VirtualFile =
        VirtualFile(path.resolve(name), content).also { children[name] = it }

    /**
     * Returns the existing folder of that name, if there is one.
     */
    fun createFolder(name: String): VirtualFolder =
        children[name] as? VirtualFolder ?: VirtualFolder(path.resolve(name)).also { children[name] = it }

    internal fun remove(name: String): VirtualEntry? = children.remove(name)

    /**
     * Copies entry with everything in it into this folder under name; the copies get their new
     * paths.
     */
    internal fun copy(entry: VirtualEntry, name: String) {
        when (entry) {
            is VirtualFile -> createFile(name, entry.content)
            is VirtualFolder -> {
                val folder = createFolder(name)
                entry.entries.forEach { folder.copy(it, it.path.name) }
            }
        }
    }
}

/**
 * A file system held in memory, rooted at "/". It can be built with the folder DSL:
 * `VirtualFileSystem { folder("src") { file("Main.kt", "fun main() {}") } }`.
 */
class VirtualFileSystem(val root: VirtualFolder = VirtualFolder(VirtualPath.ROOT)) {
    constructor(init: FolderContext.() -> Unit) : this() {
        FolderContext(root).init()
    }

    private fun entry(path: VirtualPath): VirtualEntry? =
        path.components.fold(root as VirtualEntry?) { entry, name -> (entry as? VirtualFolder)?.get(name) }

    fun getFile(path: VirtualPath): VirtualFile? = entry(path) as? VirtualFile

    fun getFolder(path: VirtualPath): VirtualFolder? = entry(path) as? VirtualFolder

    /**
     * Creates the folder and every missing folder above it.
     */
    fun createFolders(path: VirtualPath): VirtualFolder =
        path.components.fold(root) { folder, name -> folder.createFolder(name) }

    /**
     * Creates the missing folders above the file too.
     */
    fun createFile(path: VirtualPath, content: ByteArray = ByteArray(0)): VirtualFile {
        val parent = path.getParent() ?: throw IllegalArgumentException("Cannot create a file at the root")
        return createFolders(parent).createFile(path.name, content)
    }

    fun move(source: VirtualPath, target: VirtualPath) {
        val entry = entry(source) ?: throw IllegalArgumentException("Not found: $source")
        val sourceNames = source.components.toList()
        val targetNames = target.components.toList()
        if (targetNames == sourceNames) return
        if (targetNames.size > sourceNames.size && targetNames.take(sourceNames.size) == sourceNames) {
            throw IllegalArgumentException("Cannot move $source into itself: $target")
        }
        val targetParent = target.getParent() ?: throw IllegalArgumentException("Cannot move to the root")
        createFolders(targetParent).copy(entry, target.name)
        delete(source)
    }

    fun delete(path: VirtualPath) {
        val parent = path.getParent()?.let { getFolder(it) }
        parent?.remove(path.name) ?: throw IllegalArgumentException("Not found: $path")
    }
}

/**
 * Sets the content of the file, creating it first when it does not exist.
 */
fun VirtualFileSystem.writeFile(path: VirtualPath, content: ByteArray) {
    val file = getFile(path)
    if (file != null) file.content = content else createFile(path, content)
}
