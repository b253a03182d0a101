/*
 * Drives MicroAgentBase through its tool-calling loop with a scripted CodePromptExecutor that
 * records every prompt and tool list it receives. Agent fixes the system prompt and a one-stage
 * tool registry, and it lets each test change the iteration budget, the prompt length limit and
 * the stage's tool. run blocks until execute returns the final text or null. Afterwards the tests
 * read executor.prompts to count model calls, see what went back to the model and inspect the
 * prompt after compression. The last test cancels a run while a shell command is running.
 */
package ai.grazie.code.agents

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.createStorageKey
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.features.KotlinAIAgentFeature
import ai.grazie.code.agents.local.features.handler.AfterLLMCallWithToolsHandler
import ai.grazie.code.agents.local.features.handler.BeforeToolCallHandler
import ai.grazie.code.agents.micro.base.MicroAgentBase
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.ExecuteCodeTools.ExecuteProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.seconds

/** The rules of the micro agents' tool-calling loop, on a model that answers from a script. */
class AgentLoopTest {
    /** Answers each request with the next reply of [script], after the last one keeps calling think. */
    private class Scripted(vararg val script: Message.Response) : CodePromptExecutor {
        /**
         * Grows by one per model call, so its size is the call count and its last entry is the
         * latest prompt.
         */
        val prompts = mutableListOf<Pair<Prompt, List<ToolDescriptor>>>()

        override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): Message.Response {
            prompts += prompt to tools
            // The prompt is recorded first, so size - 1 is this call's index; with an empty script
            // even the first call gets the default think call.
            return script.getOrElse(prompts.size - 1) { Message.Tool.Call("think", """{"thought": "again"}""") }
        }
    }

    /**
     * The defaults give 100 iterations, a prompt length limit of 200_000 and ThinkTool as the
     * stage's tool.
     */
    private class Agent(executor: CodePromptExecutor, override val iterations: Int = 100, override val maxPromptLength: Int = 200_000, stageTool: Tool<*, *> = ThinkTool) :
        MicroAgentBase("test", EventHandler.NoOp, executor) {
        /**
         * One stage holds only stageTool, the one tool the model can call.
         */
        override val tools = ToolRegistry { stage { tool(stageTool) } }
        override val prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "test-agent") { system { +"You test." } }
    }

    /**
     * Adds the user message 'Do it' and blocks until the agent returns its text or null.
     */
    private fun run(agent: Agent) = runBlocking { agent.execute { it.text("Do it") } }

    @Test
    fun runOutOfIterationsGivesNoAnswer() {
        val executor = Scripted()
        // Every reply is a think call, so the loop can end only by using up its 7 steps.
        assertNull(run(Agent(executor, iterations = 7)))
        // request, then (run tool, send result) three times: 7 steps, 4 model calls
        assertEquals(4, executor.prompts.size)
    }

    @Test
    fun unknownToolsAndBadArgumentsGoBackToTheModelAsErrors() {
        val executor = Scripted(
            Message.Tool.Call("nope", "{}"),
            Message.Tool.Call("think", """{"idea": "missing thought"}"""),
            Message.Assistant("done"),
        )
        assertEquals("done", run(Agent(executor)))
        // The last prompt carries the whole history, so both tool results appear there in order.
        val results = executor.prompts.last().first.messages.filterIsInstance<Message.Tool.Result>()
        assertTrue(results[0].content.startsWith("Error: there is no tool nope"), results[0].content)
        // The arguments give 'idea' instead of 'thought', and the error names the missing field.
        assertTrue(results[1].content.startsWith("Error:") && "thought" in results[1].content, results[1].content)
    }

    @Test
    fun installedFeaturesHearTheModelAndToolCalls() {
        val heard = mutableListOf<String>()
        // The config is heard itself, so whatever the handlers add shows up in the test's list.
        val feature = object : KotlinAIAgentFeature<MutableList<String>, Unit> {
            override val key = createStorageKey<Unit>("test-feature")

            override fun createInitialConfig() = heard

            override fun install(config: MutableList<String>, pipeline: AIAgentPipeline) {
                // Logs each model response's content after the call returns, and each tool's name
                // before the tool runs.
                pipeline.interceptExecuteLLM { afterLLMCallWithToolsHandler = AfterLLMCallWithToolsHandler { config += "llm: ${it.content}" } }
                pipeline.interceptExecuteTool { beforeToolCallHandler = BeforeToolCallHandler { config += "tool: ${it.tool}" } }
            }
        }
        val agent = Agent(Scripted(Message.Tool.Call("think", """{"thought": "plan"}"""), Message.Assistant("done")))
        agent.pipeline.install(feature)
        assertEquals("done", run(agent))
        assertEquals(listOf("llm: {\"thought\": \"plan\"}", "tool: think", "llm: done"), heard)
    }

    @Test
    fun tooLongSessionIsCompressedToItsSummary() {
        val executor = Scripted(
            Message.Tool.Call("think", """{"thought": "${"x".repeat(100)}"}"""),
            Message.Assistant("Summary of the work"),
            Message.Assistant("done"),
        )
        assertEquals("done", run(Agent(executor, maxPromptLength = 50)))
        // Call 1 is the summary request, and it is sent with no tools.
        val (summaryRequest, summaryTools) = executor.prompts[1]
        assertTrue(summaryTools.isEmpty())
        assertTrue(summaryRequest.messages.last().content.startsWith("Create a comprehensive summary"))
        // After compression the history keeps the system message and the first user message and
        // puts the summary in place of the rest.
        assertEquals(
            listOf(Message.System("You test."), Message.User("Do it"), Message.Assistant("Summary of the work")),
            executor.prompts[2].first.messages
        )
    }

    @Test
    fun cancellingTheRunStopsTheRunningCommandAndTheRequests() = runBlocking {
        val executor = Scripted(Message.Tool.Call("execute_process", """{"command": "sleep 30", "working_dir": "/tmp"}"""))
        // A process tool on /bin/sh replaces think, so the model's call starts 'sleep 30' in /tmp.
        val command = ExecuteProcessTool(ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")), executor, JVMFileSystemProvider)
        val run = launch(Dispatchers.Default) { Agent(executor, stageTool = command).execute { it.text("Wait") } }
        // Waits for the first model call, then gives the command time to start.
        while (executor.prompts.isEmpty()) delay(10)
        delay(500)
        // The 5-second limit is far below the 30-second sleep, so the run must end without waiting
        // for the command to finish.
        withTimeout(5.seconds) { run.cancelAndJoin() }
        // No model call follows the cancelled command.
        assertEquals(1, executor.prompts.size)
    }
}
