package ai.grazie.model.cloud

/**
 * HTTP headers; a name may hold several values. Names are matched ignoring case.
 */
class HeaderCollection {
    private val values = LinkedHashMap<String, MutableList<String>>()

    fun add(name: String, value: String) {
        val key = values.keys.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
        values.getOrPut(key) { ArrayList() }.add(value)
    }

    /** All values of a header, or null when it is absent. */
    operator fun get(name: String): Array<String>? =
        values.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.toTypedArray()

    fun forEach(action: (String, String) -> Unit) {
        values.forEach { (name, list) -> list.forEach { action(name, it) } }
    }

    companion object {
        fun empty(): HeaderCollection = HeaderCollection()
    }
}
