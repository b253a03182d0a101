/*
 * Wraps another CodePromptExecutor so that every LLM request, with or without tools, is reported
 * to an AIAgentPipeline before it is delegated, and its response is reported after. Both execute
 * overloads follow the same order: debug log, before-hook, delegated call, debug log, after-hook.
 */
package ai.grazie.code.agents.local.features

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message

/**
 * A CodePromptExecutor proxy that notifies agent pipeline about LLM calls
 */
public class CodePromptExecutorProxy(
    private val executor: CodePromptExecutor,
    private val pipeline: AIAgentPipeline
) : CodePromptExecutor {
    public companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.agents.local.agent.PipelineAwareCodePromptExecutor")
    }
    override suspend fun execute(prompt: Prompt): String {
        logger.debug { "Executing LLM call (prompt: $prompt)" }
        // The pipeline is notified of the prompt before the delegate receives it.
        pipeline.onBeforeLLMCall(prompt)

        return executor.execute(prompt).also { response ->
            logger.debug { "Finished LLM call with response: $response" }
            // If the delegate throws, the also block is skipped, so onAfterLLMCall is not invoked
            // for failed calls.
            pipeline.onAfterLLMCall(response)
        }
    }

    override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): Message.Response {
        logger.debug { "Executing LLM call (prompt: $prompt, tools: $tools)" }
        // The tool descriptors are passed to the pipeline unchanged, together with the prompt.
        pipeline.onBeforeLLMWithToolsCall(prompt, tools)

        return executor.execute(prompt, tools).also { response ->
            logger.debug { "Finished LLM call with response: $response" }
            pipeline.onAfterLLMWithToolsCall(response)
        }
    }
}
