/*
 * Carries a text plus its source and target languages, serialized by kotlinx.serialization under
 * the keys text, fromLang and toLang.
 */
package ai.grazie.gen.tasks.text.translate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextTranslateV2TaskParams (
    @SerialName("text")
    val text: String,
    @SerialName("fromLang")
    val fromLang: String,
    @SerialName("toLang")
    val toLang: String,
)
