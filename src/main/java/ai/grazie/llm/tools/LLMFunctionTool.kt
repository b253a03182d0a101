package ai.grazie.llm.tools

import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import kotlinx.serialization.json.JsonObject

/**
 * Class representing tool that can be used by the LLM
 * All arguments must be declared via one of [RequiredArgument] or [OptionalArgument]
 * descendant calls when overriding the [schema]
 */
public abstract class LLMFunctionTool : WithLLMToolSchema {

    /**
     * The main class method. It will be executed and its result returned into LLM as tool call result.
     * The [doEval] method can rely on validation check being successful before calling it.
     */
    protected abstract suspend fun doEval(values: JsonObject): Result<TasksChatMessage>
    public abstract suspend fun validate(values: JsonObject): Result<Unit>
    /**
     * Calls doEval only after validate succeeds. A validation failure is returned unchanged, so
     * doEval never sees values that failed validation.
     */
    public suspend fun eval(values: JsonObject): Result<TasksChatMessage> = validate(values)
        .fold(
            onSuccess = { doEval(values) },
            onFailure = { Result.failure(it) }
        )
}
