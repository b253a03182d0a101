/*
 * Adds five fixed headings to a Markdown bulleted list, in a set order. The object can be passed
 * wherever a bulleted-list builder callback is expected.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object CompressionBulletedItems : (MarkdownContentBuilder.BulletedListContext) -> Unit {
    override fun invoke(bulleted: MarkdownContentBuilder.BulletedListContext) {
        bulleted.item("Key Objectives")
        bulleted.item("Tools Used & Results")
        bulleted.item("Key Findings")
        bulleted.item("Current Status")
        bulleted.item("Next Steps")
    }
}
