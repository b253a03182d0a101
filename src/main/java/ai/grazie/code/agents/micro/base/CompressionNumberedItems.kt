/*
 * Fills a Markdown numbered list with five fixed items naming what to cover: objectives, tools and
 * outcomes, findings, progress, and open questions. The call order sets each item's number.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object CompressionNumberedItems : (MarkdownContentBuilder.NumberedListContext) -> Unit {
    override fun invoke(numbered: MarkdownContentBuilder.NumberedListContext) {
        numbered.item("Key objectives and problems being addressed")
        numbered.item("All tools used along with their purpose and outcomes")
        numbered.item("Critical information discovered or generated")
        numbered.item("Current progress status and conclusions reached")
        numbered.item("Any pending questions or unresolved issues")
    }
}
