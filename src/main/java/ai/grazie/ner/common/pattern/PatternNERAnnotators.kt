/*
 * Supplies ready-made pattern annotators for email, IPv4, URL, file path and UUID. It also builds
 * a default chain that puts several of them ahead of a caller-supplied annotator.
 */
package ai.grazie.ner.common.pattern

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.chain.ChainedNERAnnotationService
import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.patterns.standard.StrictPatterns

object PatternNERAnnotators {
    /**
     * Only Email, IP and UUID are chained, in that order, with the given annotator last. URL and
     * File are left out and stay available for use on their own.
     */
    fun default(annotator: BlockingNERAnnotationService): BlockingNERAnnotationService {
        return ChainedNERAnnotationService(listOf(Likely.Email, Likely.IP, Strict.UUID, annotator))
    }

    /**
     * Likely wraps LikelyPatterns matchers and Strict wraps StrictPatterns ones. Each nested
     * object is a singleton holding its own pattern and label.
     */
    object Likely {
        object Email : PatternNERAnnotator(
            LikelyPatterns.IsEmail,
            SentenceWithNERAnnotations.Annotation.Label.EMAIL,
        )

        object IP : PatternNERAnnotator(
            LikelyPatterns.IsIPv4,
            SentenceWithNERAnnotations.Annotation.Label.IP,
        )

        object URL : PatternNERAnnotator(
            LikelyPatterns.IsURL,
            SentenceWithNERAnnotations.Annotation.Label.URL,
        )

        object File : PatternNERAnnotator(
            LikelyPatterns.IsFilePath,
            SentenceWithNERAnnotations.Annotation.Label.FILE,
        )
    }

    object Strict {
        object UUID : PatternNERAnnotator(
            StrictPatterns.IsUUID,
            SentenceWithNERAnnotations.Annotation.Label.UUID,
        )
    }
}
