package ai.grazie.utils.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A cache whose values may take suspending work to compute. */
interface SuspendableCache<K : Any, V> {
    /** The value cached for [key], or the one [compute] gives, which is then cached. */
    suspend fun getOrPut(key: K, compute: suspend () -> V): V
}

object Caching {
    /**
     * A cache of at most [maxSize] entries, the least recently used one dropped first, where an entry not read
     * for [expireAfterAccessMs] milliseconds is computed anew.
     */
    fun <K : Any, V> suspendable(maxSize: Int, expireAfterAccessMs: Long): SuspendableCache<K, V> =
        LruSuspendableCache(maxSize, expireAfterAccessMs)
}

private class LruSuspendableCache<K : Any, V>(private val maxSize: Int, private val expireAfterAccessMs: Long) : SuspendableCache<K, V> {
    private class Entry<V>(val value: V, var accessed: Long)

    private val mutex = Mutex()
    private val entries = object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry<V>>): Boolean = size > maxSize
    }

    override suspend fun getOrPut(key: K, compute: suspend () -> V): V {
        val now = System.currentTimeMillis()
        mutex.withLock {
            val entry = entries[key]
            if (entry != null && now - entry.accessed <= expireAfterAccessMs) {
                entry.accessed = now
                return entry.value
            }
        }
        // Computed outside the lock, so that a slow computation holds up no other key.
        val value = compute()
        mutex.withLock { entries[key] = Entry(value, System.currentTimeMillis()) }
        return value
    }
}
