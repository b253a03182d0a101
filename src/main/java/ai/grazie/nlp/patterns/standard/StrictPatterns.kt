package ai.grazie.nlp.patterns.standard

import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern

/** Patterns of strings whose form is checked in full. */
object StrictPatterns {
    /** "123e4567-e89b-12d3-a456-426614174000" */
    @JvmField
    val IsUUID: Pattern = RegexPattern("(?<![\\w-])\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}(?![\\w-])")
}
