/*
 * Checks how FilePatchApplier applies search-and-replace patches to a small Kotlin text, returning
 * the new text together with the patches it could not place. Also checks that FileClusterDTO
 * round-trips through JSON.
 */
package ai.grazie.code.features.rewrite

import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FilePatchApplierTest {
    /**
     * The double space and the capital R in Run let the tests tell exact, case-insensitive and
     * whitespace-loose matches apart.
     */
    private val text = "class A {\n    fun  Run() = 1\n}\n"

    private fun apply(vararg patches: FilePatch) = FilePatchApplier.apply(text, FilePatch.Collection(*patches))

    @Test
    fun appliesExactlyOrDespiteCaseAndWhitespace() {
        assertEquals("class B {\n    fun  Run() = 1\n}\n" to emptyList<FilePatch>(), apply(FilePatch.of("class A", "class B")))
        // fun  run() differs from the text only in case.
        assertEquals("class A {\n    fun  go() = 1\n}\n", apply(FilePatch.of("fun  run()", "fun  go()")).first)
        // A single space where the text has two, so the match only works with whitespace loosened.
        assertEquals("class A {\n    fun stop() = 1\n}\n", apply(FilePatch.of("fun Run()", "fun stop()")).first)
        // Differs in both case and spacing.
        assertEquals("class A {\n    fun end() = 1\n}\n", apply(FilePatch.of("FUN   run()", "fun end()")).first)
        // Replacing the whole line with nothing keeps its newline, which leaves an empty line.
        assertEquals("class A {\n\n}\n", apply(FilePatch.of("    fun  Run() = 1", "")).first)
    }

    @Test
    fun keepsPatchesThatMatchNothing() {
        val missing = FilePatch.of("fun walk()", "fun run()")
        val empty = FilePatch.of("", "")
        // Unplaced patches come back with empty before missing, although they were given the other
        // way round.
        assertEquals(text to listOf(empty, missing), apply(missing, empty))
        // An empty search with a non-empty replacement replaces the whole text, while one with an
        // empty replacement is returned unplaced.
        assertEquals("new" to emptyList<FilePatch>(), apply(FilePatch.of("", "new")))
    }

    @Test
    fun fileClusterRoundTripsThroughJson() {
        val cluster = FileClusterDTO("c1", null, "h", "ch", "ph", 2)
        val json = Json.encodeToString(FileClusterDTO.serializer(), cluster)
        assertEquals("""{"id":"c1","parent":null,"hash":"h","childHash":"ch","pathsHash":"ph","depth":2}""", json)
        assertEquals(cluster, Json.decodeFromString(FileClusterDTO.serializer(), json))
    }
}
