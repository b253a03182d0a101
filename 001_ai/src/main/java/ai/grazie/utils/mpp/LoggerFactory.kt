package ai.grazie.utils.mpp

import java.util.logging.Logger
import kotlin.reflect.KClass

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(Logger.getLogger(name))

    fun create(kClass: KClass<*>): MPPLogger = create(kClass.qualifiedName ?: kClass.toString())
}

inline fun <reified T : Any> LoggerFactory.create(): MPPLogger = create(T::class)
