/*
 * Annotates sentences without a model by tagging every match of one pattern with a single fixed
 * label.
 */
package ai.grazie.ner.common.pattern

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.nlp.patterns.Pattern

open class PatternNERAnnotator(
    private val pattern: Pattern,
    private val label: SentenceWithNERAnnotations.Annotation.Label,
) : BlockingNERAnnotationService {
    override fun annotate(sentences: List<String>): List<SentenceWithNERAnnotations> {
        // Each match becomes one annotation. A sentence with no matches still yields an entry with
        // an empty array, so the output lines up one-to-one with the input.
        return sentences.map { sentence ->
            val annotations = pattern.find(sentence)
                .map { SentenceWithNERAnnotations.Annotation(it, label) }
                .toTypedArray()
            SentenceWithNERAnnotations(sentence, annotations)
        }
    }
}
