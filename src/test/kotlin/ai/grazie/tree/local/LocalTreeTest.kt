/*
 * Tests the local dependency-tree pipeline from end to end. The service parses sentences with the
 * bundled tiny model and decodes a tree. The encoder maps spaCy-style words to BERT word pieces.
 * The metric and test-case helpers score parses. A sentence the service cannot parse, blank or too
 * long, gets an empty tree, and the rest of the batch is still parsed.
 */
package ai.grazie.tree.local

import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.tokenizer.spacy.SpacyTokenizerFast
import ai.grazie.nlp.utils.normalization.UnicodePunctuationNormalizer
import ai.grazie.text.TextRange
import ai.grazie.tree.local.metrics.LabelledAttachmentMetric
import ai.grazie.tree.local.metrics.TestCase
import ai.grazie.tree.local.metrics.TestCasesCounter
import ai.grazie.tree.local.metrics.TreeTestToken
import ai.grazie.tree.local.preprocessing.TreeEncoder
import ai.grazie.tree.model.SentenceWithTreeDependencies
import ai.grazie.utils.mpp.FromResourcesDataLoader
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LocalTreeTest {
    @Test
    fun serviceParsesWordsIntoATreeAndSkipsInvalidSentences() = runBlocking {
        val service = LocalTreeDependencyService.load(FromResourcesDataLoader)
        // 31 repeats make 62 words, too many for the service, so it gives an empty tree and no
        // scores.
        val tooLong = "he goes ".repeat(31)
        // There is one result per input, in input order, so the results destructure directly.
        val (parsed, blank, long) = service.parse(listOf("He goes to school.", " ", tooLong))
        // The MST decoder's tree over the tiny model's arcs: one word on the root, which alone takes "root".
        assertEquals(
            listOf("1 He 5 nsubj", "2 goes 4 obj", "3 to 5 nsubj", "4 school 0 root", "5 . 2 obj"),
            parsed.tree.map { "${it.id} ${parsed.text.substring(it.range.start, it.range.endExclusive)} ${it.headId} ${it.dependency}" },
        )

        // A blank sentence also gets an empty tree rather than an error.
        assertEquals(0, blank.tree.size)
        assertEquals(0, long.tree.size)
        assertNull(service.predictTreeScores(tooLong))
    }

    @Test
    fun encoderPointsEachWordAtItsFirstSubWord() = runBlocking {
        // true makes the word tokenizer add missing spaces to fragments.
        val encoder = TreeEncoder(SpacyTokenizerFast.loadEnglish(true), UnicodePunctuationNormalizer(), BertBaseUncasedTextEncoder.load(FromResourcesDataLoader))
        val features = encoder.encode("He does ‘unlikely’ cats.")
        // Curly quotes reach the encoder as ASCII ones (id 7); the tokens keep the text's own.
        assertEquals(listOf("[CLS]", "He", "does", "‘", "unlikely", "’", "cats", ".", "[SEP]"), features.tokens.map { it.token })
        // Ranges are inclusive offsets into the original text; [CLS] and [SEP] have no text and
        // get -1..-1.
        assertEquals(listOf(-1..-1, 0..1, 3..6, 8..8, 9..16, 17..17, 19..22, 23..23, -1..-1), features.tokens.map { it.range })
        // unlikely takes three pieces and cats takes two, so there are more pieces than words.
        assertEquals(listOf(2, 10, 12, 7, 24, 25, 26, 7, 29, 23, 5, 3), features.transformerTokenIds)
        // Each entry is the index of a token's first piece: ’ is at 7 because unlikely fills 4 to
        // 6, and . is at 10 after the two pieces of cats.
        assertEquals(listOf(0, 1, 2, 3, 4, 7, 8, 10, 11), features.wordOffsets)
    }

    @Test
    fun metricsCompareTrees() {
        // Each arc is written as head:dependency, node ids count from 1, and node i covers the
        // single letter at 2i in "a b c d".
        fun tree(vararg arcs: String) = SentenceWithTreeDependencies("a b c d", arcs.mapIndexed { i, arc ->
            val (head, dep) = arc.split(":")
            SentenceWithTreeDependencies.Node("${i + 1}", head, dep, TextRange(2 * i, 2 * i + 1))
        }.toTypedArray())

        val metric = LabelledAttachmentMetric()
        val target = tree("2:nsubj", "0:root", "4:det", "2:obj")
        metric.update(target, target)
        metric.update(target, tree("2:nsubj", "0:root", "2:det", "2:iobj"))
        // UAS is 7 of 8 heads, since only node 3 moved from head 4 to 2. LAS is 6 of 8, since node
        // 4 also changed its label. UCM and LCM are 1 of 2 trees fully right.
        assertEquals("UCM: 0.5 LCM: 0.5 UAS: 0.875 LAS: 0.75", metric.toString())

        // Markup marks a word with its expected relation and head; plain words carry neither.
        val case = TestCase.fromString("The <node dep=\"nsubj\" head=\"2\">cat</node> sat")
        assertEquals(listOf(TreeTestToken("The"), TreeTestToken("cat", "nsubj", "2"), TreeTestToken("sat")), case.tokens)

        val counter = TestCasesCounter()
        counter.addResult("en", isPassed = true)
        counter.addResult("en")
        counter.addResult(isPassed = true)
        // A result with no language goes under default, and _all counts every result: 2 of 3
        // passed. The lines are compared as a set, so their order is not asserted.
        assertEquals(setOf("default: 1/1: 1.0", "en: 1/2: 0.5", "_all: 2/3: 0.6666667"), counter.toString().lines().toSet())
    }
}
