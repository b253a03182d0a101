/*
 * Runs the find, query and wrench agents and EditFileFeature against a small Kotlin project
 * written once into a temp folder, using an executor on GatewayStandIn. The shared handler records
 * each tool call as "agent: tool args" in calls. Tests compare only the part before " {", so calls
 * are checked by agent and tool name. Tests share the project files: the wrench test edits
 * Greeting.kt and the edit test edits Farewell.kt. The wrench test does not clear calls, so it
 * checks membership rather than the exact list.
 */
package ai.grazie.code.agents

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.query.QueryAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.features.rewrite.EditFileFeature
import ai.grazie.code.files.sandbox.standard.GitignoreSandbox
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import examples.wrenchAgent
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
import kotlin.io.path.readText
import kotlin.io.path.writeText

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MicroAgentsTest {
    private val standIn = GatewayStandIn.start()
    private val executor = standInExecutor(standIn.url())

    /**
     * toRealPath resolves links, so paths the agents see and report match the files written here.
     */
    private val root: Path = Files.createTempDirectory("agents").toRealPath()

    /**
     * Filled by the handler below; tests clear it before running an agent whose calls they compare
     * exactly.
     */
    private val calls = mutableListOf<String>()
    private val handler = object : EventHandler() {
        // Formats each call as agent name, tool name, then the argument text.
        override suspend fun onToolCall(agent: String, tool: String, args: String) {
            calls += "$agent: $tool $args"
        }
    }

    /**
     * Runs once before all tests; with the PER_CLASS lifecycle this can be an instance method.
     */
    @BeforeAll
    fun project() {
        root.resolve("src").createDirectories()
        root.resolve("src/Main.kt").writeText("fun main() {\n    println(greetUser(\"world\"))\n}\n")
        root.resolve(".gitignore").writeText("build/\n")
        root.resolve("src/Farewell.kt").writeText("fun farewell(name: String) = \"Bye, \$name!\"\n")
        root.resolve("src/Greeting.kt").writeText("fun greetUser(name: String) = \"Hello, \$name!\"\n")
    }

    @AfterAll
    fun stop() = standIn.close()

    /**
     * Builds a new FindMicroAgent each time, with text and file search rooted at the same project
     * root and with the shared handler, so its calls are recorded.
     */
    private fun find() = FindMicroAgent(
        root, JVMFileSystemProvider, FileSystemTextSearchProvider(root, JVMFileSystemProvider),
        FileSystemFileSearchProvider(root, JVMFileSystemProvider), handler, executor
    )

    @Test
    fun findAgentListsReadsAndAnswers() = runBlocking {
        calls.clear()
        val answer = find().execute("Where is the greeting defined?", null, null)
        // The agent must list a folder and then read a file, with exactly these two calls.
        assertEquals(listOf("find: file_system_list_folder", "find: file_system_read_file"), calls.map { it.substringBefore(" {") })
        // The read call's arguments must name Greeting.kt, the file that defines greetUser.
        assertTrue("Greeting.kt" in calls[1], calls[1])
        assertTrue("Hello, \$name!" in answer, answer)
    }

    @Test
    fun queryAgentAnswersFromTheFilesItRead() = runBlocking {
        calls.clear()
        // The web search agent is passed in, but the expected calls below leave no room for a
        // search.
        val search = WebSearchMicroAgent(WebSearchFeature(standInClient(standIn.url()).tasks()), handler, executor)
        val answer = QueryAgent(root, JVMFileSystemProvider, find(), search, handler, executor).execute("What does the greeting say to the user?")
        // Calls are recorded under the agent name "query", so these two file tools are called by
        // QueryAgent itself and not by the find agent.
        assertEquals(listOf("query: file_system_list_folder", "query: file_system_read_file"), calls.map { it.substringBefore(" {") })
        assertTrue("Hello, \$name!" in answer, answer)
    }

    @Test
    fun wrenchAgentExploresPlansAndEdits() = runBlocking {
        // Sandbox over the project root, built from its .gitignore.
        val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
        val answer = wrenchAgent(fs, handler, executor).execute("Document the greeting function in Greeting.kt")
        // calls still holds entries from earlier tests, so this only checks that an edit by "dev"
        // is among them.
        assertTrue("dev: file_system_edit_file" in calls.map { it.substringBefore(" {") }, calls.toString())
        assertTrue("File was successfully modified" in answer, answer)
        // The task text must become a comment line above the function; substringBefore("(name")
        // drops the rest of the file from the comparison.
        assertEquals("// Document the greeting function in Greeting.kt\nfun greetUser", root.resolve("src/Greeting.kt").readText().substringBefore("(name"))
    }

    @Test
    fun editFileFeatureTurnsAChangeIntoPatches() = runBlocking {
        val file = root.resolve("src/Farewell.kt")
        // The returned patches list must be empty even though the file on disk changes, as the
        // next assertion shows.
        assertTrue(EditFileFeature(executor, fs = JVMFileSystemProvider).rewrite(file, "Say goodbye politely").patches.isEmpty())
        // The request text becomes a comment line above the untouched function.
        assertEquals("// Say goodbye politely\nfun farewell(name: String) = \"Bye, \$name!\"\n", file.readText())
    }
}
