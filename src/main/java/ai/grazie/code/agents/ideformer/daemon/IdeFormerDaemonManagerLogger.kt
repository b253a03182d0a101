/*
 * Every MPPLogger call is forwarded to one underlying logger created for IdeFormerDaemonManager.
 * Before forwarding, each message supplier is wrapped so its text gets the configured version and
 * a colon in front. Messages stay lazy, because neither the original supplier nor config.version
 * is evaluated unless the delegate invokes the wrapped lambda. The enabled flags come straight
 * from the delegate, so level filtering is the same as the plain logger's.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Logger wrapper that prefixes log messages with the daemon version.
 */
internal class IdeFormerDaemonManagerLogger(private val config: IdeFormerDaemonConfig) : MPPLogger {
    private val logger = LoggerFactory.create(IdeFormerDaemonManager::class)

    /**
     * config.version is read at invocation time, not when the message is wrapped.
     */
    private fun transformMessage(message: () -> String): () -> String =
        { "${config.version}: ${message()}" }

    override fun bomb(condition: () -> Boolean, message: () -> String) {
        logger.bomb(condition, transformMessage(message))
    }

    override fun debug(message: () -> String) {
        logger.debug(transformMessage(message))
    }

    override fun error(e: Throwable?, message: () -> String) {
        logger.error(e, transformMessage(message))
    }

    override fun info(message: () -> String) {
        logger.info(transformMessage(message))
    }

    override fun warning(e: Throwable?, message: () -> String) {
        logger.warning(e, transformMessage(message))
    }

    /**
     * Only the message is wrapped; body is passed through untouched and its result returned as is.
     */
    override suspend fun <T> withTimer(message: () -> String, body: suspend () -> T): T {
        return logger.withTimer(transformMessage(message), body)
    }

    override val debugEnabled: Boolean
        get() = logger.debugEnabled

    override val errorEnabled: Boolean
        get() = logger.errorEnabled

    override val infoEnabled: Boolean
        get() = logger.infoEnabled

    override val warningEnabled: Boolean
        get() = logger.warningEnabled
}
