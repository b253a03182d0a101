/*
 * Holds a web search task's query, serialized under the key "query".
 */
package ai.grazie.gen.tasks.text.webSearch

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebSearchTaskParams(
    @SerialName("query")
    val query: String,
)
