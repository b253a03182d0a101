package ai.grazie.text.exclusions

/** A place in a text where something that is not text (markup, code, a formula…) was taken out. */
data class Exclusion(val offset: Int, val kind: Kind) {
    enum class Kind {
        /** Something of unknown kind, which may have been a word. */
        Unknown,

        /** Formatting markup, which stood for no word. */
        Markup,
    }
}
