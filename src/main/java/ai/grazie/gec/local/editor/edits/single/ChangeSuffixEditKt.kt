/*
 * Declares a top-level set of (from, to) suffix pairs that Java code reaches through the class
 * name ChangeSuffixEditKt. It holds the same 18 pairs as the ChangeSuffixEdit companion set.
 */
@file:JvmName("ChangeSuffixEditKt")

package ai.grazie.gec.local.editor.edits.single

val SupportedSuffixesToChange = setOf(
    Pair("e", "ing"),
    Pair("e", "al"),
    Pair("d", "t"),
    Pair("d", "s"),
    Pair("s", "ing"),
    Pair("s", "ed"),
    Pair("n", "ing"),
    Pair("nce", "t"),
    Pair("ing", "ed"),
    Pair("ing", "ion"),
    Pair("ing", "ation"),
    Pair("t", "ce"),
    Pair("t", "s"),
    Pair("y", "ic"),
    Pair("y", "ily"),
    Pair("y", "ied"),
    Pair("y", "ical"),
    Pair("y", "ies")
)
