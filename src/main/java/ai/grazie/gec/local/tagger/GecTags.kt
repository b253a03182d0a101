package ai.grazie.gec.local.tagger

/**
 * The escaped dollar is a literal character, not a Kotlin string template.
 */
object GecTags {
    // Edit operations.
    /** Keep token unchanged. */
    const val KEEP = "\$KEEP"

    /** Delete current token. */
    const val DELETE = "\$DELETE"

    /** Placeholder for unknown token. */
    const val UNKNOWN = "@@UNKNOWN@@"
}
