package ai.grazie.code.agents.local.features.handler

/**
 * Container object for handling node-level events related to tool execution.
 *
 * Use this to register lifecycle event listeners for tools
 *
 */
public class ExecuteToolHandler {
    /**
     * Both handlers default to no-op lambdas, so either may stay unset without null checks.
     */
    @set:JvmName(name = "setBeforeToolCallHandler")
    public var beforeToolCallHandler: BeforeToolCallHandler = BeforeToolCallHandler { _ -> }

    @set:JvmName(name = "setAfterToolCallHandler")
    public var afterToolCallHandler: AfterToolCallHandler = AfterToolCallHandler { _ -> }
}
