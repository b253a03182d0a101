/*
 * Fixed English word and symbol sets, some built by set union from others. Contractions feed the
 * English spacing rules, and determiners feed the edit predicates.
 */
package ai.grazie.gec.local.utils

object SpecialStrings {
    object English {
        val contractions = setOf("\'ve", "\'re", "n\'t", "\'ll", "\'d", "\'m", "\'s", "\'cause", "\'t")

        val punctuationWithoutSpaceBefore = setOf(
                ".", "!", "?", ",", ":", ";", ")", "]", "}"
        )

        /**
         * The union keeps one copy of the closing brackets that appear in both sets.
         */
        val punctuation = punctuationWithoutSpaceBefore + setOf(
                "\"", "\'", "`", "(", ")", "[", "]", "{", "}", "-"
        )

        val auxiliaryVerbs = setOf(
                "am", "is", "are", "was", "were", "being", "been", "has", "have", "had", "having", "does", "do", "did",
                "will"
        )

        val articles = setOf("a", "an", "the")

        /**
         * Includes the articles, so the determiner predicates also accept "a", "an" and "the".
         */
        val determiners = articles + setOf(
                "this", "that", "these", "those", "my", "your", "his", "her", "its", "our", "their"
        )
    }
}
