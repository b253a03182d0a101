/*
 * Turns a kotlinx.serialization type into a model answer format: a JSON schema built from its
 * descriptor, a prompt section with that schema and pretty-printed examples, and parsing of
 * answers. createJsonStructure walks the descriptor recursively to build the schema and chooses
 * the simple or full schema form. Each instance then shares one JsonStructureLanguage between
 * definition, parse and pretty, so examples are written in the same JSON form that answers are
 * read in.
 */
package ai.grazie.code.prompt.structure

import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import ai.jetbrains.code.prompt.params.LLMParams
import ai.jetbrains.code.prompt.text.TextContentBuilder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A structure a model answers in: its JSON [schema] (named [id]), a [definition] to put into the
 * prompt with examples, and [parse] to read the answer.
 */
class StructuredData<T>(
    val id: String,
    val serializer: KSerializer<T>,
    val schema: LLMParams.Schema.JSON,
    private val examples: List<T>,
) {
    private val language = JsonStructureLanguage()

    fun definition(builder: TextContentBuilder) = with(builder) {
        +"DEFINITION OF $id"
        +"The $id format is defined by the following JSON schema:"
        +"```json"
        +schema.schema.toString()
        +"```"
        // Examples are numbered from 1; with no examples, only the schema is written.
        examples.forEachIndexed { index, example ->
            +"EXAMPLE ${index + 1} of $id:"
            +"```json"
            +language.pretty(example, serializer)
            +"```"
        }
    }

    /**
     * Throws when the text, cut to its outermost braces, does not decode; executeStructured
     * catches that as IllegalArgumentException and asks again.
     */
    fun parse(text: String): T = language.parse(text, serializer)

    fun pretty(value: T): String = language.pretty(value, serializer)

    companion object {
        /**
         * @param descriptions property descriptions keyed by "SerialName.property"
         */
        fun <T> createJsonStructure(
            id: String,
            serializer: KSerializer<T>,
            descriptions: Map<String, String> = emptyMap(),
            examples: List<T> = emptyList(),
        ): StructuredData<T> {
            // Only top-level elements decide flatness: strings, numbers and booleans keep it flat,
            // but a list, a nested object or an enum (kind SerialKind.ENUM, not PrimitiveKind)
            // does not; a type with no elements counts as flat.
            val schema = schema(serializer.descriptor, descriptions)
            // A flat object of plain values is a simple schema, which more models take.
            val flat = (0 until serializer.descriptor.elementsCount).all { serializer.descriptor.getElementDescriptor(it).kind is PrimitiveKind }
            val json = if (flat) LLMParams.Schema.JSON.Simple(id, schema) else LLMParams.Schema.JSON.Full(id, schema)
            return StructuredData(id, serializer, json, examples)
        }

        // Maps each serial kind to a JSON schema type; description is set only when the caller
        // passed one for an object property.
        private fun schema(descriptor: SerialDescriptor, descriptions: Map<String, String>, description: String? = null): JsonObject =
            buildJsonObject {
                when (descriptor.kind) {
                    PrimitiveKind.STRING, PrimitiveKind.CHAR, is kotlinx.serialization.descriptors.SerialKind.ENUM -> put("type", "string")
                    PrimitiveKind.BOOLEAN -> put("type", "boolean")
                    PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE -> put("type", "integer")
                    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> put("type", "number")
                    StructureKind.LIST -> {
                        put("type", "array")
                        // Element 0 of a list descriptor is its item type; items get no
                        // description of their own.
                        put("items", schema(descriptor.getElementDescriptor(0), descriptions))
                    }
                    is PolymorphicKind, StructureKind.MAP -> put("type", "object")
                    else -> {
                        put("type", "object")
                        // The lookup key uses the simple serial name, e.g. "a.b.Plan" with
                        // property steps looks up "Plan.steps"; a nullable type's trailing ? is
                        // dropped.
                        val name = descriptor.serialName.substringAfterLast('.').removeSuffix("?")
                        putJsonObject("properties") {
                            for (i in 0 until descriptor.elementsCount) {
                                val element = descriptor.getElementName(i)
                                put(element, schema(descriptor.getElementDescriptor(i), descriptions, descriptions["$name.$element"]))
                            }
                        }
                        // Elements with a default value are optional and left out of required; a
                        // nullable element without a default is still required.
                        putJsonArray("required") {
                            for (i in 0 until descriptor.elementsCount) if (!descriptor.isElementOptional(i)) add(descriptor.getElementName(i))
                        }
                    }
                }
                if (description != null) put("description", description)
            }
    }
}
