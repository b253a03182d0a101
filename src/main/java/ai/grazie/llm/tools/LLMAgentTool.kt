package ai.grazie.llm.tools

/**
 * A tool of an agent whose state is of type [State].
 */
public abstract class LLMAgentTool<State> : LLMFunctionTool()
