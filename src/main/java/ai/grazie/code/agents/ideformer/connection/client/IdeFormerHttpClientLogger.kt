package ai.grazie.code.agents.ideformer.connection.client

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.client.plugins.logging.Logger

/** Forwards ktor client log messages to the debug level of an MPP logger. */
internal class IdeFormerHttpClientLogger : Logger {
    override fun log(message: String) {
        logger.debug { "IdeFormerClient: $message" }
    }

    companion object {
        /**
         * Logger name resolves to "ai.grazie.code.agents.ideformer.IdeFormerHttpClientLogger";
         * `simpleName` is non-null for this named class.
         */
        val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.agents.ideformer.${IdeFormerHttpClientLogger::class.simpleName!!}")
    }
}
