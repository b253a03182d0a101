package ai.grazie.model.auth

import ai.grazie.utils.json.JSON
import kotlinx.serialization.Serializable

/** Names the program calling the gateway; sent as JSON in the Grazie-Agent header. */
@Serializable
data class GrazieAgent(val name: String, val version: String) {
    fun json(): String = JSON.string(this)
}
