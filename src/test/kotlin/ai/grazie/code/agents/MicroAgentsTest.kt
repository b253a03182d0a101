package ai.grazie.code.agents

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.gateway.GatewayStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MicroAgentsTest {
    private val standIn = GatewayStandIn.start()
    private val executor = standInExecutor(standIn.url())

    private val root: Path = Files.createTempDirectory("agents").toRealPath()

    private val calls = mutableListOf<String>()
    private val handler = object : EventHandler() {
        override suspend fun onToolCall(agent: String, tool: String, args: String) {
            calls += "$agent: $tool $args"
        }
    }

    @BeforeAll
    fun project() {
        root.resolve("src").createDirectories()
        root.resolve("src/Main.kt").writeText("fun main() {\n    println(greetUser(\"world\"))\n}\n")
        root.resolve("src/Greeting.kt").writeText("fun greetUser(name: String) = \"Hello, \$name!\"\n")
    }

    @AfterAll
    fun stop() = standIn.close()

    private fun find() = FindMicroAgent(
        root, JVMFileSystemProvider, FileSystemTextSearchProvider(root, JVMFileSystemProvider),
        FileSystemFileSearchProvider(root, JVMFileSystemProvider), handler, executor
    )

    @Test
    fun findAgentListsReadsAndAnswers() = runBlocking {
        val answer = find().execute("Where is the greeting defined?", null, null)
        assertEquals(listOf("find: file_system_list_folder", "find: file_system_read_file"), calls.map { it.substringBefore(" {") })
        assertTrue("Greeting.kt" in calls[1], calls[1])
        assertTrue("Hello, \$name!" in answer, answer)
    }
}
