package ai.grazie.code.files.vfs

/**
 * A platform-independent path representation that maintains a list of path components.
 * Provides normalization and path manipulation operations.
 */
class VirtualPath(components: List<String>) {

    constructor(vararg path: String) : this(path.toList())

    companion object {
        private const val SEPARATOR = "/"
        // "/" normalizes to no components, so isRoot() is true here.
        val ROOT = VirtualPath("/")

        /**
         * Creates a normalized virtual path from platform-specific path string.
         *
         * @param path String path value
         * @return VirtualPath instance
         */
        fun of(path: String): VirtualPath {
            // Normalize backslashes to forward slashes
            val normalizedPath = path.trim().replace("\\", SEPARATOR)

            // Split into components and filter out empty strings
            val components = normalizedPath.split(SEPARATOR)
                .filter { it.isNotEmpty() }

            // Only of(String) converts backslashes and trims the whole string; the constructor
            // splits on "/" alone, so "a\\b" stays one component.
            return VirtualPath(components)
        }

        /**
         * Creates a virtual path from components.
         */
        fun of(vararg components: String): VirtualPath {
            return VirtualPath(components.filter { it.isNotEmpty() }.toList())
        }
    }

    /**
     * Every constructor and of() passes through this normalization, so equality and hashing
     * compare normalized components.
     */
    val components: List<String> = normalize(components)

    /**
     * Returns the last component of this path.
     */
    val name: String
        get() = components.lastOrNull() ?: SEPARATOR

    /**
     * Returns string with the extension of this path, if there is one.
     */
    val extension: String
        get() = name.substringAfterLast('.', "")

    fun isRoot(): Boolean = components.isEmpty()

    /**
     * Returns the parent path, or null if this is root.
     */
    fun getParent(): VirtualPath? =
        if (components.isNotEmpty()) {
            VirtualPath(components.dropLast(1))
        } else {
            null
        }

    /**
     * Resolves this path with the given relative path, normalizing the result.
     */
    fun resolve(other: String): VirtualPath = resolve(of(other))

    /**
     * Resolves this path with the given relative path, normalizing the result.
     */
    fun resolve(other: VirtualPath): VirtualPath =
        VirtualPath(components + other.components)

    /**
     * Checks if this path is a parent of the other path.
     */
    fun isParentOf(other: VirtualPath): Boolean =
        other.components.size > components.size &&
            other.components.take(components.size) == components

    /**
     *  Checks if this path is a child of the other path.
     */
    fun isChildOf(other: VirtualPath): Boolean =
        other.isParentOf(this)

    /**
     * Checks if this path represents a hidden file (name starts with . ).
     */
    fun isHidden(): Boolean =
        name.startsWith(".")

    /**
     * Returns a string representation of this path relative to the root.
     */
    fun toRelativeString(): String =
        if (isRoot()) "" else components.joinToString(SEPARATOR)

    /**
     * The root prints as "/", and every other path gains a leading "/", unlike toRelativeString().
     */
    override fun toString(): String =
        if (isRoot()) SEPARATOR else components.joinToString(separator = SEPARATOR, prefix = SEPARATOR)

    /**
     * Comparison is on normalized components, so "a/./b" equals "a/b".
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VirtualPath) return false
        return components == other.components
    }

    override fun hashCode(): Int = components.hashCode()

    /**
     * Components may themselves contain "/", so they are split again here, then each piece is
     * trimmed.
     */
    private fun normalize(components: List<String>): List<String> {
        // Split on forward slashes, trim and drop empty components
        val splitClean = components
            .flatMap { it.split("/") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val normalized = ArrayDeque<String>()

        splitClean.iterator().forEach { component ->
            when (component) {
                "." -> { /* Skip single dots */
                }

                ".." -> {
                    // A ".." removes the previous real component. With nothing to remove, or a
                    // ".." before it, it is kept: "a/../.." becomes [".."].
                    if (normalized.isNotEmpty() && normalized.lastOrNull() != "..") {
                        normalized.removeLast()
                    } else {
                        normalized.addLast(component)
                    }
                }

                else -> normalized.addLast(component)
            }
        }

        return normalized.toList()
    }
}
