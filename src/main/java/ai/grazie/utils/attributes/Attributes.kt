package ai.grazie.utils.attributes

/** Named values, such as the parameters of a request; a [put] gives new attributes and leaves these as they are. */
class Attributes(val values: Map<String, Value> = emptyMap()) {
    /** The name of a value; [fqdn] is its full name, e.g. "llm.parameters.temperature". */
    open class Key(val fqdn: String) {
        override fun equals(other: Any?): Boolean = other is Key && other.fqdn == fqdn

        override fun hashCode(): Int = fqdn.hashCode()

        override fun toString(): String = fqdn
    }

    sealed class Value {
        data class Text(val value: String) : Value()

        /** A JSON text. */
        data class Json(val value: String) : Value()

        data class Long(val value: kotlin.Long) : Value()

        data class Double(val value: kotlin.Double) : Value()
    }

    operator fun get(key: Key): Value? = values[key.fqdn]

    fun put(key: Key, value: Value): Attributes = Attributes(values + (key.fqdn to value))

    override fun equals(other: Any?): Boolean = other is Attributes && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = values.toString()

    class Builder {
        internal val values = LinkedHashMap<String, Value>()

        fun text(name: String, value: String) {
            values[name] = Value.Text(value)
        }

        fun json(name: String, value: String) {
            values[name] = Value.Json(value)
        }

        fun double(name: String, value: Double) {
            values[name] = Value.Double(value)
        }
    }

    companion object {
        fun build(block: Builder.() -> Unit): Attributes = Attributes(Builder().apply(block).values)
    }
}
