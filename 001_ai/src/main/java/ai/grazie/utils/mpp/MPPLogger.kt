package ai.grazie.utils.mpp

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Logger facade over java.util.logging; messages are built lazily, only when the level is enabled.
 */
class MPPLogger(private val logger: Logger) {
    fun info(message: () -> String) {
        if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, message())
    }

    fun error(e: Throwable? = null, message: () -> String) {
        if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, message(), e)
    }
}
