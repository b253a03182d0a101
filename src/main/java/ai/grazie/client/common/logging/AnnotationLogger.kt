package ai.grazie.client.common.logging

import java.util.logging.Level
import java.util.logging.Logger

/** Where the clients report what went wrong without failing the call. */
interface AnnotationLogger {
    fun warn(message: String, throwable: Throwable? = null)

    companion object {
        /** Writes to the java.util.logging logger "ai.grazie.client". */
        val defaultLogger: AnnotationLogger = object : AnnotationLogger {
            private val logger = Logger.getLogger("ai.grazie.client")

            override fun warn(message: String, throwable: Throwable?) {
                logger.log(Level.WARNING, message, throwable)
            }
        }
    }
}
