/*
 * Describes named, typed arguments of an LLM tool and decodes their values from the JSON object of
 * a tool call. The companion's factories create required arguments, each holding a schema type
 * name, a serializer and, for enums, the allowed constant names. A required argument's nullable
 * property turns it into an optional one with a nullable serializer. get looks up the argument's
 * name: a missing required value throws, while a missing optional value yields a failed Result.
 */
package ai.grazie.llm.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

public sealed interface LLMToolArgument<T> {
    public val name: String

    public val description: String

    public val type: String

    public val serializer: KSerializer<T>

    /**
     * Among the shown subclasses only EnumArgument fills this; the others leave it null, and
     * nullable copies it unchanged.
     */
    public val enumValues: Set<String>?

    public companion object {
        public fun string(
            name: String,
            description: String
        ): RequiredArgument.StringArgument = RequiredArgument.StringArgument(name, description)

        public fun <E : Enum<E>> enum(
            name: String,
            description: String,
            serializer: KSerializer<E>,
            values: List<E>
        ): RequiredArgument.EnumArgument<E> = RequiredArgument.EnumArgument(name, description, serializer, values)

        public fun <T> list(
            name: String,
            description: String,
            elementSerializer: KSerializer<T>
        ): RequiredArgument.ListArgument<T> = RequiredArgument.ListArgument(name, description, elementSerializer)

        public fun <K, V> map(
            name: String,
            description: String,
            keySerializer: KSerializer<K>,
            valueSerializer: KSerializer<V>
        ): RequiredArgument.MapArgument<K, V> = RequiredArgument.MapArgument(name, description, keySerializer, valueSerializer)

        public fun float(
            name: String,
            description: String
        ): RequiredArgument.FloatArgument = RequiredArgument.FloatArgument(name, description)

        public fun double(
            name: String,
            description: String
        ): RequiredArgument.DoubleArgument = RequiredArgument.DoubleArgument(name, description)

        public fun int(
            name: String,
            description: String
        ): RequiredArgument.IntArgument = RequiredArgument.IntArgument(name, description)

        public fun long(
            name: String,
            description: String
        ): RequiredArgument.LongArgument = RequiredArgument.LongArgument(name, description)

        public fun boolean(
            name: String,
            description: String
        ): RequiredArgument.BooleanArgument = RequiredArgument.BooleanArgument(name, description)
    }

    /**
     * nullableSerializer is kept only so that nullable can build an optional counterpart; each
     * subclass passes the nullable form of its own serializer.
     */
    public sealed class RequiredArgument<T>(
        override val name: String,
        override val description: String,
        override val type: String,
        override val serializer: KSerializer<T>,
        private val nullableSerializer: KSerializer<T?>,
        override val enumValues: Set<String>? = null,
    ) : LLMToolArgument<T> {
        public class StringArgument(name: String, description: String) :
            RequiredArgument<String>(name, description, "string", serializer<String>(), serializer<String?>())

        public class IntArgument(name: String, description: String) :
            RequiredArgument<Int>(name, description, "integer", serializer<Int>(), serializer<Int?>())

        /**
         * Shares the "integer" type with IntArgument; only the serializer tells the two apart when
         * decoding.
         */
        public class LongArgument(name: String, description: String) :
            RequiredArgument<Long>(name, description, "integer", serializer<Long>(), serializer<Long?>())

        public class FloatArgument(name: String, description: String) :
            RequiredArgument<Float>(name, description, "number", serializer<Float>(), serializer<Float?>())

        public class DoubleArgument(name: String, description: String) :
            RequiredArgument<Double>(name, description, "number", serializer<Double>(), serializer<Double?>())

        public class BooleanArgument(name: String, description: String) :
            RequiredArgument<Boolean>(name, description, "boolean", serializer<Boolean>(), serializer<Boolean?>())

        public class EnumArgument<E : Enum<E>> : RequiredArgument<E> {
            /**
             * Only constant names are recorded, e.g. values [RED, BLUE] give {"RED", "BLUE"}; the
             * HashSet drops duplicates and order.
             */
            public constructor(
                name: String,
                description: String,
                serializer: KSerializer<E>,
                values: List<E>
            ) : super(
                name,
                description,
                "string",
                serializer,
                serializer.nullable,
                enumValues = values.mapTo(HashSet()) { it.name }
            )
        }

        public class ListArgument<T> : RequiredArgument<List<T>> {
            /**
             * The element serializer is wrapped twice, plainly and as nullable, so the optional
             * form accepts either an array or null.
             */
            public constructor(
                name: String,
                description: String,
                elementSerializer: KSerializer<T>
            ) : super(
                name,
                description,
                "list",
                ListSerializer(elementSerializer),
                ListSerializer(elementSerializer).nullable
            )
        }

        public class MapArgument<K, V> : RequiredArgument<Map<K, V>> {
            /**
             * The value is decoded as a JSON object whose keys and values go through the two given
             * serializers.
             */
            public constructor(
                name: String,
                description: String,
                keySerializer: KSerializer<K>,
                valueSerializer: KSerializer<V>
            ) : super(
                name,
                description,
                "map",
                MapSerializer(keySerializer, valueSerializer),
                MapSerializer(keySerializer, valueSerializer).nullable
            )
        }

        /**
         * Builds a new OptionalArgument on each access with the same name, description, type and
         * enumValues but the nullable serializer, so an explicit JSON null decodes to null while a
         * missing key still fails.
         */
        public val nullable: OptionalArgument<T?>
            get() = OptionalArgument(name, description, type, nullableSerializer, enumValues)
    }

    public class OptionalArgument<T>(
        override val name: String,
        override val description: String,
        override val type: String,
        override val serializer: KSerializer<T>,
        override val enumValues: Set<String>? = null,
    ) : LLMToolArgument<T>

    /**
     * Decodes this argument's entry from the call values, e.g. for an IntArgument named "n" and
     * values {"n": 3} it returns success(3).
     */
    public fun get(value: JsonObject): Result<T> {
        return when (this) {
            is RequiredArgument<*> -> {
                // A missing key throws IllegalArgumentException from requireNotNull instead of
                // returning a failed Result.
                val v = requireNotNull(value[name])
                // The serializer is only known through a star projection here, so the decoded
                // value is cast back to T without a runtime check.
                @Suppress("UNCHECKED_CAST")
                Result.success(Json.decodeFromJsonElement(serializer, v) as T)
            }

            is OptionalArgument<*> -> {
                // The early return inside let delivers the decoded value, even a null one; the
                // elvis branch runs only when the key is absent.
                value[name]?.let { v ->
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Json.decodeFromJsonElement(serializer, v) as T)
                } ?: Result.failure(NoSuchElementException("'$name' not found in provided schema"))
            }
        }
    }
}
