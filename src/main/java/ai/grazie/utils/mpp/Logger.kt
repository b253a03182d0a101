/*
 * Logs through java.util.logging behind an interface whose messages are lambdas, so a message's
 * text is built only when its level is on. LoggerFactory names each logger by a string or by a
 * class. JavaLogger asks the wrapped logger whether the level is loggable before it calls the
 * lambda.
 */
package ai.grazie.utils.mpp

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

/** A logger whose messages are built only when their level is on. */
interface MPPLogger {
    /** Logs [message] as an error and throws when [condition] holds. */
    fun bomb(condition: () -> Boolean, message: () -> String)

    fun debug(message: () -> String)

    fun error(e: Throwable? = null, message: () -> String)

    fun info(message: () -> String)

    fun warning(e: Throwable? = null, message: () -> String)

    /** Runs [body] and logs at debug level how long it took. */
    suspend fun <T> withTimer(message: () -> String, body: suspend () -> T): T

    val debugEnabled: Boolean
    val errorEnabled: Boolean
    val infoEnabled: Boolean
    val warningEnabled: Boolean
}

object LoggerFactory {
    fun create(name: String): MPPLogger = JavaLogger(Logger.getLogger(name))
}

/**
 * Local and anonymous classes have no qualified name, so the JVM class name is used for them
 * instead and the logger still gets a name.
 */
fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = create(kClass.qualifiedName ?: kClass.java.name)

inline fun <reified T : Any> LoggerFactory.create(): MPPLogger = create(T::class)

/** [MPPLogger] over java.util.logging: debug is FINE, warning WARNING, error SEVERE. */
private class JavaLogger(private val logger: Logger) : MPPLogger {
    // The message lambda runs only when the condition holds, and then once. That one text is both
    // logged at SEVERE and carried by the thrown IllegalStateException.
    override fun bomb(condition: () -> Boolean, message: () -> String) {
        if (condition()) {
            val text = message()
            logger.severe(text)
            throw IllegalStateException(text)
        }
    }

    override fun debug(message: () -> String) {
        if (debugEnabled) logger.fine(message())
    }

    override fun error(e: Throwable?, message: () -> String) {
        if (errorEnabled) logger.log(Level.SEVERE, message(), e)
    }

    override fun info(message: () -> String) {
        if (infoEnabled) logger.info(message())
    }

    override fun warning(e: Throwable?, message: () -> String) {
        if (warningEnabled) logger.log(Level.WARNING, message(), e)
    }

    // The finally block logs even when body throws or the coroutine is cancelled. The nanosecond
    // difference is cut to whole milliseconds, so 1,999,999 ns reports as 1 ms.
    override suspend fun <T> withTimer(message: () -> String, body: suspend () -> T): T {
        val start = System.nanoTime()
        try {
            return body()
        } finally {
            debug { "${message()}: ${(System.nanoTime() - start) / 1_000_000} ms" }
        }
    }

    // Each flag asks the logger on every read instead of caching the answer, so a level changed at
    // runtime applies to the next call.
    override val debugEnabled: Boolean
        get() = logger.isLoggable(Level.FINE)
    override val errorEnabled: Boolean
        get() = logger.isLoggable(Level.SEVERE)
    override val infoEnabled: Boolean
        get() = logger.isLoggable(Level.INFO)
    override val warningEnabled: Boolean
        get() = logger.isLoggable(Level.WARNING)
}
