/*
 * Checks that a task descriptor turns typed parameters into call data carrying the task name and a
 * JSON parameter map. It also checks that TextTranslateV2TaskParams round-trips through
 * kotlinx.serialization JSON with its fields in property order.
 */
package ai.grazie.gen

import ai.grazie.gen.tasks.text.translate.TextTranslateV2TaskParams
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskParams
import ai.grazie.model.task.id.TaskName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TaskParamsTest {
    @Test
    fun buildsTaskCalls() {
        val call = WebSearchTaskDescriptor.createCallData(WebSearchTaskParams("kotlin flow"))
        assertEquals(TaskName("web-search"), call.name)
        // The query string is stored under the "query" key as a JSON string primitive.
        assertEquals(JsonPrimitive("kotlin flow"), call.parameters.data["query"])

        val translate = TextTranslateV2TaskParams("Hallo", "de", "en")
        val text = Json.encodeToString(TextTranslateV2TaskParams.serializer(), translate)
        assertEquals("""{"text":"Hallo","fromLang":"de","toLang":"en"}""", text)
        // Decoding the encoded text gives back an object equal to the original.
        assertEquals(translate, Json.decodeFromString(TextTranslateV2TaskParams.serializer(), text))
    }
}
