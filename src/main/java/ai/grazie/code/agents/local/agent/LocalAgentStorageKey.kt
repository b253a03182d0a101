package ai.grazie.code.agents.local.agent

/** A key of [LocalAgentStorage] holding values of type [T]. */
data class LocalAgentStorageKey<T>(val name: String)

fun <T> createStorageKey(name: String): LocalAgentStorageKey<T> = LocalAgentStorageKey(name)
