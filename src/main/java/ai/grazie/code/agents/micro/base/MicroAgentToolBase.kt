package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.tools.Tool
import kotlinx.serialization.KSerializer
import kotlin.coroutines.cancellation.CancellationException

/**
 * A tool whose result is text; a failure is told to the model as an error text.
 */
abstract class MicroAgentToolBase<TArgs : Tool.Args> : Tool<TArgs, Tool.StringResult>() {
    override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

    abstract suspend fun doExecute(args: TArgs): String

    override suspend fun execute(args: TArgs): StringResult = try {
        StringResult(doExecute(args))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        StringResult(e)
    }
}
