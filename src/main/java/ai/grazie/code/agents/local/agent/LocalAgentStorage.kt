/*
 * Keeps a typed key-value store for an agent, with every operation running inside one coroutine
 * Mutex so concurrent suspending callers never interleave reads and writes.
 */
package ai.grazie.code.agents.local.agent

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class LocalAgentStorage {
    private val mutex = Mutex()
    /**
     * Values are non-null, so a null from get or remove means the key is absent.
     */
    private val storage = mutableMapOf<LocalAgentStorageKey<*>, Any>()

    public suspend operator fun <T : Any> set(key: LocalAgentStorageKey<T>, value: T) {
        mutex.withLock {
            storage[key] = value
        }
    }

    public suspend operator fun <T : Any> get(key: LocalAgentStorageKey<T>): T? =
        mutex.withLock {
            // The cast is unchecked and relies on each stored value matching its key's type
            // parameter, which set enforces at compile time but putAll does not.
            @Suppress("UNCHECKED_CAST")
            storage[key] as T?
        }

    public suspend fun <T : Any> remove(key: LocalAgentStorageKey<T>): T? =
        mutex.withLock {
            @Suppress("UNCHECKED_CAST")
            storage.remove(key) as T?
        }

    /**
     * Copies under the lock, so later changes to the storage don't show in the returned map.
     */
    public suspend fun toMap(): Map<LocalAgentStorageKey<*>, Any> =
        mutex.withLock {
            storage.toMap()
        }

    public suspend fun putAll(map: Map<LocalAgentStorageKey<*>, Any>) {
        mutex.withLock {
            storage.putAll(map)
        }
    }

    public suspend fun clear() {
        mutex.withLock {
            storage.clear()
        }
    }
}
