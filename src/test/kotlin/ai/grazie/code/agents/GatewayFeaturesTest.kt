/*
 * Tests features that reach a model or search through the GatewayStandIn started when the class is
 * built. client hands the gateway's tasks() API to the web search and terminal features, and
 * executor serves the prompt-based features. With the PER_CLASS lifecycle, one instance holds
 * these fields for all tests until stop closes the server. Each coroutine test runs under
 * runBlocking and asserts on exact text, so the expected strings fix what the server answers and
 * how each feature renders it. The last test needs no server and only checks how LLMParams become
 * request attributes.
 */
package ai.grazie.code.agents

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.dod.code.CodeDODFeature
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.model.TerminalHistoryProvider
import ai.grazie.code.exec.model.TerminalMetadataProvider
import ai.grazie.code.features.terminal.TerminalExplainCommandFeature
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.jetbrains.code.prompt.executor.grazie.converters.toAttributes
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLMCapability
import ai.jetbrains.code.prompt.llm.LLModel
import ai.jetbrains.code.prompt.params.LLMParams
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.rewrite.llm.ApplyPatchesToTextFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.sandbox.standard.GitignoreSandbox
import ai.grazie.code.files.vfs.VirtualPath
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.gateway.GatewayStandIn
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** The gateway-backed features: structured output, web search, terminal explanations, request parameters. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GatewayFeaturesTest {
    /**
     * Created with the test instance, so every test in the class talks to this one server.
     */
    private val standIn = GatewayStandIn.start()
    /**
     * Gives the gateway's tasks() API to features that call it directly, such as web search and
     * terminal explanation.
     */
    private val client = standInClient(standIn.url())
    /**
     * Builds its own client to the same url and serves features that work through prompts.
     */
    private val executor = standInExecutor(standIn.url())

    @AfterAll
    fun stop() = standIn.close()

    /**
     * The structured answer must yield the task text as summary, exactly one criterion, and
     * markdown with a "## CRITERION" heading.
     */
    @Test
    fun definitionOfDoneIsReadFromTheStructuredAnswer() = runBlocking {
        val dod = CodeDODFeature(executor).execute("Rename greetUser to greet", "A Kotlin project")
        assertEquals("Rename greetUser to greet", dod.summary)
        assertEquals(1, dod.criterion.size)
        assertTrue("## CRITERION" in dod.markdown)
    }

    @Test
    fun webSearchAgentSearchesThroughTheTask() = runBlocking {
        // Collects every tool result the agent reports, so single() below also requires exactly
        // one search.
        val searches = mutableListOf<String>()
        val handler = object : EventHandler() {
            // Only tool results are overridden; every other event keeps EventHandler's behaviour.
            override suspend fun onToolResult(agent: String, tool: String, result: String) {
                searches += result
            }
        }
        val answer = WebSearchMicroAgent(WebSearchFeature(client.tasks()), handler, executor).execute("kotlin coroutines flow", null)
        // The whole list goes into the failure message so a missing or extra result can be seen.
        assertTrue(searches.single().contains("https://search.example/?q=coroutines"), searches.toString())
        assertTrue("web_search" in answer, answer)
    }

    @Test
    fun terminalCommandIsExplainedInItsSetting() = runBlocking {
        // The providers give fixed OS, architecture, history, shell and location, so the expected
        // text is fully determined: it names /home/me/project, bash, Linux x86_64 and `cd
        // project`, the last entry of the history list.
        val feature = TerminalExplainCommandFeature(
            object : DeviceMetadataProvider {
                override fun os() = DeviceOS.LINUX
                override fun architecture() = DeviceArchitecture.X86_64
            },
            object : TerminalHistoryProvider {
                override suspend fun history() = listOf("git status", "cd project")
            },
            object : TerminalMetadataProvider<String> {
                override suspend fun shell() = "bash"
                override suspend fun current() = "/home/me/project"
                override suspend fun user() = "me"
                override suspend fun userhome() = "/home/me"
            },
            client.tasks(),
        )
        // toList gathers the streamed pieces; the text is checked joined, and more than one piece
        // must arrive, so the answer has to be streamed.
        val chunks = feature.explain("ls -la src").toList()
        assertEquals(
            "`ls -la src` runs the program `ls` in /home/me/project (bash on Linux x86_64) with the options -la on src. It follows `cd project`.",
            chunks.joinToString("")
        )
        assertTrue(chunks.size > 1)
    }

    @Test
    fun sandboxCommandRunsOnTheHostWithPathsMapped() = runBlocking {
        // toRealPath resolves links in the temp path, so the final check looks for the same
        // spelling of the root that pwd would print.
        val root = Files.createTempDirectory("sandbox").toRealPath()
        root.resolve("src").createDirectories()
        root.resolve(".gitignore").writeText("build/\n")
        root.resolve("src/Main.kt").writeText("fun main() {}\n")
        // The sandbox is built from the .gitignore at the root, with JVMFileSystemProvider filling
        // all three provider roles.
        val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
        // The sandbox feature takes virtual paths and runs the command through the host feature
        // with /bin/sh.
        val feature = ExecuteInSandboxCommandFeature(ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")), executor, fs)
        // /src is a path inside the sandbox, both in the command and as the working folder; the
        // result must start with exit code 0, list Main.kt on its own line, and hide the real root
        // path printed by pwd.
        val result = feature.execute("ls /src && pwd", emptyMap(), VirtualPath("/src"))
        assertTrue(result.startsWith("CODE: 0") && "Main.kt" in result.lines(), result)
        assertTrue(root.toString() !in result, result)
    }

    @Test
    fun repoSumSummarizesAFile() = runBlocking {
        val file = Files.createTempFile("Greeting", ".kt")
        file.writeText("class Greeter {\n    fun greetUser(name: String) = \"Hello, \$name!\"\n}\n")
        // The expected summary names the file's path and both declarations, the class Greeter and
        // the function greetUser.
        assertEquals("Summary of $file: declares Greeter, greetUser.", RepoSum(executor, JVMFileSystemProvider).file(file))
    }

    @Test
    fun patchesAreAppliedByTheModel() = runBlocking {
        // Only the line matching the patch changes: "val b = 2" becomes "val b = 3" and "val a =
        // 1" is kept.
        val rewritten = ApplyPatchesToTextFeature(executor).rewrite("val a = 1\nval b = 2\n", listOf(FilePatch("val b = 2", "val b = 3")))
        assertEquals("val a = 1\nval b = 3\n", rewritten)
    }

    @Test
    fun requestParametersFollowTheModelsCapabilities() {
        val schema = LLMParams.Schema.JSON.Simple("Result", JsonObject(emptyMap()))
        // All three parameters are set, so the key sets below show which of them each model's
        // capabilities keep.
        val params = LLMParams(temperature = 0.2, speculation = "old text", schema = schema)
        // For sonnet_3_7 the temperature and schema survive, and the speculation text produces no
        // predicted-output key.
        assertEquals(
            setOf("llm.parameters.temperature", "llm.parameters.response-format"),
            params.toAttributes(JetBrainsAIModels.Anthropic.sonnet_3_7).values.keys
        )
        // The copy has only the Speculation and full JSON schema capabilities, so predicted-output
        // and response-format stay and temperature is dropped.
        assertEquals(
            setOf("llm.parameters.predicted-output", "llm.parameters.response-format"),
            params.toAttributes(JetBrainsAIModels.OpenAI.o3Mini.copy(capabilities = listOf(LLMCapability.Speculation, LLMCapability.Schema.JSON.Full))).values.keys
        )
        // A model named "unknown" with no capabilities gets no profile id; toProfileID has to
        // throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { LLModel("unknown", emptyList()).toProfileID() }
    }
}
