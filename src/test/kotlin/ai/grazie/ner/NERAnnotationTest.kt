package ai.grazie.ner

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.common.inference.NERTaggingUtils
import ai.grazie.ner.common.pattern.PatternNERAnnotators
import ai.grazie.ner.local.LocalNERAnnotationEngine
import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.ner.model.SentenceWithNERAnnotations.Annotation.Label
import ai.grazie.nlp.encoder.bert.uncased.BertBaseUncasedTextEncoder
import ai.grazie.nlp.encoder.tagging.TaggingEncoder
import ai.grazie.nlp.tokenizer.word.WhitespaceWordTokenizer
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.text.TextRange
import ai.grazie.utils.mpp.FromResourcesDataLoader
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NERAnnotationTest {
    private fun SentenceWithNERAnnotations.found() = annotations.map { it.label to text.substring(it.range.start, it.range.endExclusive) }

    @Test
    fun engineRunsTheModelThenThePatterns() = runBlocking {
        val engine = LocalNERAnnotationEngine.load(FromResourcesDataLoader)
        val result = engine.annotate(listOf("She does like zebras at bob@example.org.", ""))

        // The tiny model tags each word but "zebras" as a person of its own; the patterns add the email after it.
        assertEquals(
            listOf(Label.PERSON to "She", Label.PERSON to "does", Label.PERSON to "like", Label.PERSON to "at",
                Label.PERSON to "bob@example.org.", Label.EMAIL to "bob@example.org"),
            result[0].found(),
        )
        assertEquals(emptyList<Any>(), result[1].found())
    }

    @Test
    fun defaultPatternChainRunsEmailIpUuidThenTheInnerAnnotator() {
        val text = "See www.example.com, 10.0.0.7, 123e4567-e89b-12d3-a456-426614174000 or ann@example.com."
        val chain = PatternNERAnnotators.default(PatternNERAnnotators.Likely.URL)
        val before = SentenceWithNERAnnotations(text, arrayOf(SentenceWithNERAnnotations.Annotation(TextRange(0, 3), Label.MISC)))

        assertEquals(
            listOf(Label.MISC to "See", Label.EMAIL to "ann@example.com", Label.IP to "10.0.0.7",
                Label.UUID to "123e4567-e89b-12d3-a456-426614174000", Label.URL to "www.example.com"),
            chain.reannotate(listOf(before)).single().found(),
        )
        assertEquals(emptyList<Any>(), PatternNERAnnotators.default(BlockingNERAnnotationService.empty).annotate(listOf("No entities here.")).single().found())
    }

    @Test
    fun bioesTagsBecomeMentions() {
        val text = "Ann Lee met Bob in Rome and Kyiv"
        val tokens = WhitespaceWordTokenizer.tokenize(text)
        fun mentions(vararg tags: String) = SentenceWithNERAnnotations(text, NERTaggingUtils.collectMentions(tokens, tags.toList()).toTypedArray()).found()

        assertEquals(listOf(Label.PERSON to "Ann Lee", Label.PERSON to "Bob", Label.GEO_POLITICAL_ENTITY to "Rome"),
            mentions("B-PER", "E-PER", "O", "S-PERSON", "O", "S-GPE", "O", "O"))
        // A lone I- opens a mention that the next O, or the end of the tags, closes.
        assertEquals(listOf(Label.PERSON to "met", Label.LOCATION to "Kyiv"), mentions("O", "O", "I-PER", "O", "O", "O", "O", "I-LOC"))
        // An S- inside a span closes it together with its own token; a B- or a type change starts a new one.
        assertEquals(listOf(Label.PERSON to "Ann Lee", Label.PERSON to "met", Label.ORGANIZATION to "Bob in"),
            mentions("B-PER", "S-PER", "B-PER", "B-ORG", "E-ORG", "O", "O", "O"))
        // A type with no label leaves nothing behind for the next mention.
        assertEquals(listOf(Label.PERSON to "met"), mentions("B-XYZ", "E-XYZ", "S-PER", "O", "O", "O", "O", "O"))
    }

    @Test
    fun taggingEncoderKeepsTheTagOfTheMostCentralSpan() = runBlocking {
        val text = "he does unlikely cats"
        val tags = ModelVocabulary.fromDict(mapOf("O" to 0, "B-PER" to 1, "I-PER" to 2, "E-PER" to 3))
        val encoder = TaggingEncoder(BertBaseUncasedTextEncoder.load(FromResourcesDataLoader), tags, "O", spanStep = 2, maxLen = 6)
        val features = encoder.encode(text, WhitespaceWordTokenizer.tokenize(text))

        // he does un ##like ##ly cat ##s: spans of four ids every two, between [CLS] and [SEP].
        assertEquals(listOf(listOf(10), listOf(12), listOf(24, 25, 26), listOf(29, 23)), features.tokenIds)
        assertEquals(listOf(listOf(2, 10, 12, 24, 25, 3), listOf(2, 24, 25, 26, 29, 3), listOf(2, 26, 29, 23, 3)), features.spans.map { it.tokens })
        // Span k tags all its ids k + 1; "cats" starts second in span 1 and first in span 2, so span 1 decides.
        val predictions = features.spans.mapIndexed { k, span -> LongArray(span.length) { if (it == 0 || it == span.length - 1) 0 else k + 1L } }
        assertEquals(listOf("B-PER", "B-PER", "B-PER", "I-PER"), encoder.decode(features, predictions))
    }
}
