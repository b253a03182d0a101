package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentException
import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.agent.LocalAgentStorage
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.SubAgentEnvironment
import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMContext
import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMWriteSession
import ai.grazie.code.agents.local.agent.stage.LocalAgentStage
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.features.CodePromptExecutorProxy
import ai.grazie.code.agents.local.graph.LocalAgentSimpleNode
import ai.grazie.code.agents.local.graph.edge
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import ai.jetbrains.code.prompt.text.TextContentBuilder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

/**
 * An agent that answers a request by calling its [tools] until the model answers in text: the
 * model gets the [prompt] and the request, each tool call it makes is run and its result sent back.
 * A conversation grown too big is compressed to a summary before it goes on. A run takes at most
 * [iterations] steps (model requests, tool runs, compressions).
 *
 * Online, the agent keeps its conversation between requests, and each request continues it.
 */
abstract class MicroAgentBase(
    val name: String,
    private val handler: EventHandler,
    private val executor: CodePromptExecutor,
    private val online: Boolean = false,
) {
    abstract val tools: ToolRegistry
    abstract val prompt: Prompt

    open val iterations: Int = 100

    /** The length in characters above which the conversation is compressed. */
    open val maxPromptLength: Int = 200_000

    /** The features of the agent listen on this pipeline. */
    val pipeline = AIAgentPipeline()

    private var history: Prompt? = null

    fun isTooBig(prompt: Prompt): Boolean = prompt.messages.sumOf { it.content.length } > maxPromptLength

    /**
     * Runs the agent on the request [userMsg] writes; null when the run fails or takes too many steps.
     */
    suspend fun execute(userMsg: suspend (TextContentBuilder) -> Unit): String? {
        val input = TextContentBuilder().also { userMsg(it) }.build()
        handler.onAgentStarted(name, input)
        val all = tools.stages.flatMap { it.tools }
        val environment = SubAgentEnvironment(ToolsEnvironment(all))
        val llm = LocalAgentLLMContext(all.map { it.descriptor }, history ?: prompt, CodePromptExecutorProxy(executor, pipeline))
        val strategy = LocalAgentStrategy(name, listOf(stage()))
        pipeline.onStrategyStarted(strategy)
        return try {
            LocalAgentState().use { state ->
                val context = LocalAgentStageContext(
                    environment, LocalAgentConfig(prompt, iterations), llm, LocalAgentStorage(), pipeline, state
                )
                strategy.run({ context }, input)
            }
            if (online) history = llm.readSession { prompt }
            environment.awaitResult().also { handler.onAgentFinished(name, it) }
        } catch (e: LocalAgentException) {
            logger.warning(e) { "Agent $name failed" }
            handler.onAgentError(name, e)
            null
        }
    }

    /**
     * request -> (tool call -> run tool -> [compress] -> send result)* -> answer.
     */
    private fun stage(): LocalAgentStage {
        val request = LocalAgentSimpleNode<String, Message.Response>("request") { input ->
            llm.writeSession {
                updatePrompt { user { +input } }
                requestLLM()
            }
        }
        val runTool = LocalAgentSimpleNode<ToolCall.Signature, ToolCall.Result>("run-tool") { environment.executeTool(it) }
        val sendResult = LocalAgentSimpleNode<ToolCall.Result, Message.Response>("send-result") { result ->
            llm.writeSession {
                updatePrompt { tool { result(result.tool, result.content) } }
                requestLLM()
            }
        }
        val compression = LocalAgentSimpleNode<ToolCall.Result, Message.Response>("compress") { result ->
            compress(result)
            llm.writeSession { requestLLM() }
        }
        val finish = LocalAgentSimpleNode<String, String>("finish") { answer ->
            environment.sendTermination(answer)
            answer
        }

        for (node in listOf(request, sendResult, compression)) {
            node.edge(finish, { it is Message.Assistant }) { AssistantContentSelector.invoke(this, it as Message.Assistant) }
            node.edge(runTool, { it is Message.Tool.Call }) { ToolCallSignatureSelector.invoke(this, it as Message.Tool.Call) }
        }
        runTool.edge(sendResult, { StageReadSessionCheck(this@MicroAgentBase)(this, it) }) { it }
        runTool.edge(compression) { it }
        return LocalAgentStage("$name-loop", request, finish)
    }

    /**
     * Runs the agent's tools by name; an unknown tool, arguments that don't decode and a failing
     * tool all come back to the model as an error text.
     */
    private inner class ToolsEnvironment(private val tools: List<Tool<*, *>>) : AgentEnvironment {
        override suspend fun executeTool(functionCall: ToolCall.Signature): ToolCall.Result {
            handler.onToolCall(name, functionCall.tool, functionCall.params.toString())
            pipeline.onBeforeToolCall(functionCall)
            @Suppress("UNCHECKED_CAST")
            val tool = tools.firstOrNull { it.name == functionCall.tool } as Tool<Tool.Args, Any?>?
            val content = if (tool == null) {
                "Error: there is no tool ${functionCall.tool}, the tools are ${tools.joinToString { it.name }}"
            } else try {
                when (val result = tool.execute(json.decodeFromJsonElement(tool.argsSerializer, functionCall.params))) {
                    is Tool.StringResult -> result.content
                    else -> json.encodeToString(tool.resultSerializer, result)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warning(e) { "Tool ${functionCall.tool} failed" }
                Tool.StringResult(e).content
            }
            return ToolCall.Result(functionCall.tool, content).also {
                pipeline.onAfterToolCall(it)
                handler.onToolResult(name, it.tool, it.content)
            }
        }

        override suspend fun reportProblem(exception: Throwable) {
            handler.onAgentError(name, exception)
        }

        override suspend fun sendTermination(result: String?) {}
    }

    companion object {
        val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.agents.micro.base.MicroAgentBase")

        private val json = Json { ignoreUnknownKeys = true }
    }
}

/** Sends the tool result with a request for a summary of the conversation so far. */
internal fun compressSession(result: ToolCall.Result): suspend LocalAgentLLMWriteSession.() -> Message.Response =
    { CompressionRequest(result)(this) }

/** Keeps the system messages, the first request and the summary. */
internal val compressRewrite: (Prompt) -> Prompt = PromptTrimmerFactory
