/*
 * Collects the handlers that features register and passes each agent event on to them. install
 * builds a feature's config from createInitialConfig plus the caller's block, then lets the
 * feature register through the intercept methods. Each on method walks its matching list in order
 * and awaits every suspend handler before the next. Nothing replays earlier events, so handlers
 * registered late miss what came before. With no handlers, every on method does nothing.
 */
package ai.grazie.code.agents.local.features

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.InternalAgentsApi
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.features.handler.AgentUpdateContext
import ai.grazie.code.agents.local.features.handler.ExecuteLLMHandler
import ai.grazie.code.agents.local.features.handler.ExecuteToolHandler
import ai.grazie.code.agents.local.features.handler.StrategyBuildHandler
import ai.grazie.code.agents.local.features.handler.StrategyHandler
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.code.agents.local.model.message.ToolCall
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message

/**
 * Hands the events of an agent's run (strategy start, nodes, LLM and tool calls) to the handlers
 * the installed features registered, in the order of installation.
 */
class AIAgentPipeline {
    /**
     * Shared by all four LLM events: each ExecuteLLMHandler carries one callback for each of them.
     */
    private val llmHandlers = mutableListOf<ExecuteLLMHandler>()
    private val toolHandlers = mutableListOf<ExecuteToolHandler>()
    /**
     * Star-projected because each entry keeps its own feature type; the entry carries its feature,
     * so the type is not needed here.
     */
    private val strategyHandlers = mutableListOf<StrategyHandler<*>>()
    private val nodeHandlers = mutableListOf<NodeHandler>()

    /** What a feature hears around each node run. */
    interface NodeHandler {
        // Empty defaults let an implementer override only the hook it needs.
        suspend fun onBeforeNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?) {}

        suspend fun onAfterNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?, output: Any?) {}
    }

    /**
     * configure runs on a fresh config before the feature sees it, so a caller's settings override
     * the initial values.
     */
    fun <Config, FeatureT> install(feature: KotlinAIAgentFeature<Config, FeatureT>, configure: Config.() -> Unit = {}) {
        feature.install(feature.createInitialConfig().apply(configure), this)
    }

    /**
     * Each call adds a new handler, so two calls register two handlers and both are invoked on
     * every LLM event.
     */
    fun interceptExecuteLLM(handler: ExecuteLLMHandler.() -> Unit) {
        llmHandlers += ExecuteLLMHandler().apply(handler)
    }

    fun interceptExecuteTool(handler: ExecuteToolHandler.() -> Unit) {
        toolHandlers += ExecuteToolHandler().apply(handler)
    }

    fun interceptNode(handler: NodeHandler) {
        nodeHandlers += handler
    }

    /**
     * The feature is stored with its handler, so onStrategyStarted can give that same instance
     * back to the handler.
     */
    fun <FeatureT : Any> interceptStrategyStarted(feature: FeatureT, handler: StrategyBuildHandler<FeatureT>) {
        strategyHandlers += StrategyHandler(feature, handler)
    }

    @OptIn(InternalAgentsApi::class)
    fun onStrategyStarted(strategy: LocalAgentStrategy) {
        // Not suspend, so strategy handlers run synchronously, each with a context built from the
        // strategy and its own feature.
        strategyHandlers.forEach { it.handleAgentBuildUnsafe(AgentUpdateContext(strategy, it.feature)) }
    }

    /**
     * A throwing handler stops the loop: later handlers are skipped and the exception reaches the
     * caller.
     */
    suspend fun onBeforeNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?) =
        nodeHandlers.forEach { it.onBeforeNode(node, context, input) }

    suspend fun onAfterNode(node: LocalAgentNode<*, *>, context: LocalAgentStageContext, input: Any?, output: Any?) =
        nodeHandlers.forEach { it.onAfterNode(node, context, input, output) }

    suspend fun onBeforeLLMCall(prompt: Prompt) = llmHandlers.forEach { it.beforeLLMCallHandler.handle(prompt) }

    suspend fun onAfterLLMCall(response: String) = llmHandlers.forEach { it.afterLLMCallHandler.handle(response) }

    /**
     * Calls with tools go to separate callbacks from plain prompt calls, so a feature must set
     * both to see every request.
     */
    suspend fun onBeforeLLMWithToolsCall(prompt: Prompt, tools: List<ToolDescriptor>) =
        llmHandlers.forEach { it.beforeLLMCallWithToolsHandler.handle(prompt, tools) }

    suspend fun onAfterLLMWithToolsCall(response: Message.Response) =
        llmHandlers.forEach { it.afterLLMCallWithToolsHandler.handle(response) }

    suspend fun onBeforeToolCall(tool: ToolCall.Signature) = toolHandlers.forEach { it.beforeToolCallHandler.handle(tool) }

    suspend fun onAfterToolCall(result: ToolCall.Result) = toolHandlers.forEach { it.afterToolCallHandler.handle(result) }
}
