package ai.grazie.nlp.encoder.bpe

import ai.grazie.nlp.encoder.bpe.alibaba.qwen.BPEQwenCompletionEncoder
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BPEQwenCompletionEncoderTest {
    @Test
    fun countsTokens() = runBlocking {
        val encoder = BPEQwenCompletionEncoder.load(QwenTestData)
        // "hello▁hello": hello | ▁hello -> ▁ hello
        assertEquals(3, encoder.count("hello hello"))
        // three spaces make a run of "▁" regrouped as ▁▁ + ▁; the newline becomes <0x0A>
        assertEquals(5, encoder.count("hello   hello\n"))
        // help -> he l p; "p" is not in the vocabulary and is dropped
        assertEquals(2, encoder.count("help"))
    }
}
