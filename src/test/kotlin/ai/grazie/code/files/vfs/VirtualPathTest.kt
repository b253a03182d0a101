/*
 * Checks in one test that VirtualPath trims its input, accepts either slash, drops "." and folds
 * "..", then resolves, compares and prints paths.
 */
package ai.grazie.code.files.vfs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VirtualPathTest {
    @Test
    fun normalizesAndResolves() {
        val path = VirtualPath.of(" a\\b/./c/../d ")
        assertEquals(listOf("a", "b", "d"), path.components)
        assertEquals("/a/b/d", path.toString())
        assertEquals(VirtualPath("a", "b", "d", "e.txt"), path.resolve("e.txt"))
        assertEquals("txt", path.resolve("e.txt").extension)
        // Here "a/.." cancels out, and the second ".." has nothing left to fold, so it stays as
        // the only component.
        assertEquals(listOf(".."), VirtualPath.of("a/../..").components)
        assertTrue(VirtualPath.of("a").isParentOf(path))
        assertTrue(VirtualPath.of("/").isRoot())
        assertEquals("", VirtualPath.ROOT.toRelativeString())
    }
}
