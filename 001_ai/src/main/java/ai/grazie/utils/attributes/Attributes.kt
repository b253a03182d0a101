package ai.grazie.utils.attributes

/** Named values of a request (its parameters), keyed by their fully qualified names; immutable. */
class Attributes(val values: Map<String, Value> = emptyMap()) {
    data class Key(val fqdn: String)

    sealed class Value {
        data class Text(val value: String) : Value()
        data class Json(val value: String) : Value()
        data class Long(val value: kotlin.Long) : Value()
        data class Double(val value: kotlin.Double) : Value()
    }

    val keys: Set<Key> get() = values.keys.mapTo(LinkedHashSet()) { Key(it) }

    operator fun get(key: Key): Value? = values[key.fqdn]

    /** A copy with [value] set under [key]. */
    fun put(key: Key, value: Value): Attributes = Attributes(values + (key.fqdn to value))

    override fun equals(other: Any?): Boolean = other is Attributes && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = values.toString()
}
