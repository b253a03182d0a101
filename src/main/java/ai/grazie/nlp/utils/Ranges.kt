package ai.grazie.nlp.utils

/**
 * Number of indices in the range, 0 for an empty one.
 */
val IntRange.length: Int
    get() = if (isEmpty()) 0 else last - first + 1

/** The exclusive end of the range, `last + 1`; throws where that would overflow. */
val IntRange.checkedEndExclusive: Int
    get() = Math.addExact(last, 1)
