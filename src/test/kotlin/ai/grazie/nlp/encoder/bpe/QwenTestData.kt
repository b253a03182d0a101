package ai.grazie.nlp.encoder.bpe

import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.RootDataLoader
import java.util.Base64

/**
 * A tiny Qwen BPE: merges "h e", "l l", "he ll", "hell o"; no merge joins "▁" or "p".
 */
object QwenTestData : RootDataLoader {
    private val vocabulary = listOf("h", "e", "l", "o", "he", "ll", "hell", "hello", "▁", "▁▁", "<0x0A>")
    private val merges = listOf("h e", "l l", "he ll", "hell o")

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    override suspend fun bytes(path: DataLoader.Path): ByteArray = when (path.toString()) {
        "encoder/vocabulary" -> vocabulary.withIndex().joinToString("\n") { (i, t) -> "${b64(t)} $i" }
        "encoder/merges" -> merges.joinToString("\n") { b64(it) }
        else -> error("no $path")
    }.toByteArray()
}
