package ai.jetbrains.code.prompt.text

/**
 * Builds prompt text line by line: each added text starts on a new line, newline() ends the
 * current line, and br() leaves an empty line before whatever comes next.
 */
open class TextContentBuilder {
    private val builder = StringBuilder()

    operator fun String.unaryPlus() {
        text(this)
    }

    fun text(text: String) {
        if (builder.isNotEmpty() && builder.last() != '\n') builder.append('\n')
        builder.append(text)
    }

    fun newline() {
        builder.append('\n')
    }

    fun br() {
        newline()
        newline()
    }

    fun build(): String = builder.toString()
}

fun text(init: TextContentBuilder.() -> Unit): String = TextContentBuilder().apply(init).build()
