package ai.grazie.utils.mpp

/** The range [group] covers in [text], the text it was found in. */
fun rangeIn(group: MatchGroup, text: String): IntRange = group.range
