package ai.grazie.code.prompt.markdown

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Builds Markdown text: headings, block quotes, code blocks and (nested) bulleted and numbered
 * lists, whose items may carry a body of their own.
 */
open class MarkdownContentBuilder : TextContentBuilder() {
    fun h1(text: String) = +"# $text"

    fun h2(text: String) = +"## $text"

    fun blockquote(text: String) {
        text.lines().forEach { +"> $it" }
    }

    fun codeblock(code: String, language: String = "") {
        +"```$language"
        +code
        +"```"
    }

    fun bulleted(init: BulletedListContext.() -> Unit) {
        BulletedListContext(this).init()
    }

    fun numbered(init: NumberedListContext.() -> Unit) {
        NumberedListContext(this).init()
    }

    /** Items of a list; an item's body is indented under it. */
    abstract class ListContext(private val parent: MarkdownContentBuilder) {
        protected abstract fun marker(): String

        fun item(text: String) {
            parent.text("${marker()} $text")
        }

        fun item(header: String, body: MarkdownContentBuilder.() -> Unit) {
            val marker = marker()
            parent.text("$marker $header")
            val indent = " ".repeat(marker.length + 1)
            MarkdownContentBuilder().apply(body).build().lines().forEach { parent.text(indent + it) }
        }
    }

    class BulletedListContext(parent: MarkdownContentBuilder) : ListContext(parent) {
        override fun marker(): String = "-"
    }

    class NumberedListContext(parent: MarkdownContentBuilder) : ListContext(parent) {
        private var number = 0

        override fun marker(): String = "${++number}."
    }
}

fun markdown(init: MarkdownContentBuilder.() -> Unit): String = MarkdownContentBuilder().apply(init).build()

/** Adds the Markdown that [init] builds to this text. */
fun TextContentBuilder.markdown(init: MarkdownContentBuilder.() -> Unit) {
    text(MarkdownContentBuilder().apply(init).build())
}
