/*
 * Counts how many vocabulary entries a text turns into. count normalizes the text, splits it with
 * PATTERN into pieces, runs each piece through the BPE merger and splits that output on spaces.
 * PostProcessor then regroups runs of newlines, tabs and '▁' before each string is looked up in
 * the vocabulary. The companion reads the vocabulary and merge list from the "encoder" resources
 * and builds the encoder.
 */
package ai.grazie.nlp.encoder.bpe.alibaba.qwen

import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.BPE
import ai.grazie.nlp.encoder.ByteArrayKey
import ai.grazie.nlp.encoder.toByteArrayKey
import ai.grazie.utils.mpp.Base64
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader
import ai.grazie.utils.mpp.decodeToUTF

public class BPEQwenCompletionEncoder(
    private val vocabulary: Map<ByteArrayKey, Int>,
    pairMerges: List<Pair<String, String>>,
) : TokenCounter {

    private val bpe = BPE(pairMerges, 500)

    /**
     * Order matters: NFC runs first, then spaces become '▁', so PATTERN and BPE see '▁' wherever
     * the text had a space.
     */
    private val normalizers = listOf(
        NFCNormalizer(),
        ReplaceNormalizer(' ', '▁')
    )

    override fun count(text: String): Int {
        val normalized = normalizers.fold(text) { acc, n -> n.normalize(acc) }
        val strings = tokenizeText(normalized)
        val processed = PostProcessor.processStrings(strings)
        // Strings with no vocabulary entry are dropped by mapNotNull rather than counted, so the
        // result can be lower than the number of strings.
        return processed.mapNotNull { vocabulary[it.toByteArrayKey()] }.size
    }

    private fun tokenizeText(text: String): List<String> {
        return PATTERN.findAll(text)
            .flatMap { bpe.tokenize(it.value).split(" ") }
            .toList()
    }

    public companion object : FromResourceProvider<TokenCounter> {
        private val PATTERN = """('s|'S|'t|'T|'re|'Re|'rE|'RE|'ve|'Ve|'vE|'VE|'m|'M|'ll|'Ll|'lL|'LL|'d|'D)|[^\r\n\p{L}\p{N}]?\p{L}+|\p{N}| ?[^\s\p{L}\p{N}]+[\r\n]*|\s*[\r\n]+|\s+(?!\S)|\s+""".toRegex()

        override suspend fun load(loader: RootDataLoader): TokenCounter {
            val encoderLoader = PrefixedDataLoader(DataLoader.Path("encoder"), loader)

            val vocabulary = run {
                val data = encoderLoader.text("vocabulary")

                data.lines().filter { it.isNotBlank() }.associate {
                    // Each line is "token index" with the token in Base64. A line with fewer than
                    // two parts or a non-numeric index throws, and a repeated token keeps its last
                    // index.
                    val (token, index) = it.split(" ")
                    val realToken = ByteArrayKey(Base64.decode(token))
                    realToken to index.toInt()
                }
            }

            val pairMerges = run {
                val data = encoderLoader.text("merges")

                data.lines().filter { it.isNotBlank() }.map {
                    // Each merge line is Base64 for the text "left right" and is decoded before it
                    // is split.
                    val (a, b) = Base64.decodeToUTF(it).split(" ")
                    a to b
                }
            }

            return BPEQwenCompletionEncoder(vocabulary, pairMerges)
        }
    }

    private object PostProcessor {
        private val specialStrings = mapOf(
            "\n" to listOf(2),
            "\t" to listOf(3, 2),
            "▁" to listOf(12, 8, 4, 2)
        )

        fun processStrings(input: List<String>): List<String> {
            return input
                .let(::mergeSpecialStrings)
                .let(::replaceSpecialString)
        }

        /**
         * Only an element that is exactly one newline becomes "<0x0A>"; merged chunks such as
         * "\n\n" stay as they are.
         */
        private fun replaceSpecialString(input: List<String>) = input.map {
            when (it) {
                "\n" -> it.replace("\n", "<0x0A>")
                else -> it
            }
        }

        private fun mergeSpecialStrings(input: List<String>): List<String> {
            if (input.isEmpty()) return emptyList()

            val result = mutableListOf<String>()

            var count = 0
            var current = input[0]
            input.forEach {
                // Only identical consecutive special strings accumulate. Any other element flushes
                // the run held so far and starts a new one with count 1.
                if (it != current || !specialStrings.containsKey(it)) {
                    when (current) {
                        in specialStrings -> result += processSpecialChar(current, count)
                        else -> result += current.repeat(count)
                    }

                    current = it
                    count = 1
                } else count++
            }

            when (current) {
                in specialStrings -> result += processSpecialChar(current, count)
                else -> result += current.repeat(count)
            }

            return result
        }

        /**
         * Splits a run of c copies greedily into the chunk sizes listed for s, largest first. For
         * example, 15 '▁' give chunks of 12 and 2, then 1 from the leftover loop.
         */
        private fun processSpecialChar(s: String, c: Int): List<String> {
            val result = mutableListOf<String>()

            var count = c
            (specialStrings[s] ?: listOf(1)).forEach {
                while (count >= it) {
                    result.add(s.repeat(it))
                    count -= it
                }
            }

            while (count > 0) {
                result.add(s)
                count--
            }

            return result
        }
    }
}
