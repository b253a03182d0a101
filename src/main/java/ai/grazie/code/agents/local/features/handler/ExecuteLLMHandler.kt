package ai.grazie.code.agents.local.features.handler

/**
 * Container object for handling node-level events related to large language model (LLM) execution.
 *
 * Use this to register handlers for lifecycle events including before and after calls to the LLM,
 * with or without tools.
 */
public class ExecuteLLMHandler {
    /**
     * Every handler defaults to a no-op, so a feature assigns only the events it needs.
     */
    @set:JvmName(name = "setBeforeLLMCallHandler")
    public var beforeLLMCallHandler: BeforeLLMCallHandler = BeforeLLMCallHandler { _ -> }

    @set:JvmName(name = "setAfterLLMCallHandler")
    public var afterLLMCallHandler: AfterLLMCallHandler = AfterLLMCallHandler { _ -> }

    /**
     * The with-tools pair also takes tool descriptors and gets a Message.Response instead of a
     * String.
     */
    @set:JvmName(name = "setBeforeLLMCallWithToolsHandler")
    public var beforeLLMCallWithToolsHandler: BeforeLLMCallWithToolsHandler = BeforeLLMCallWithToolsHandler { _, _ -> }

    @set:JvmName(name = "setAfterLLMCallWithToolsHandler")
    public var afterLLMCallWithToolsHandler: AfterLLMCallWithToolsHandler = AfterLLMCallWithToolsHandler { _ -> }
}
