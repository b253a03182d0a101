/*
 * Builds the user message that asks the model to summarize the conversation. It writes Markdown
 * with a numbered list of what to include (CompressionNumberedItems) and a bulleted list of
 * section headings (CompressionBulletedItems). CompressionPromptUpdater adds this message after
 * the tool result.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder
import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object CompressionUserMessage : (TextContentBuilder) -> Unit {
    override fun invoke(user: TextContentBuilder) {
        // The Markdown is built into one string and sent as a single text part.
        user.text(MarkdownContentBuilder().apply {
            +"Create a comprehensive summary of this conversation."
            br()
            +"Include the following in your summary:"
            numbered(CompressionNumberedItems)

            br()
            +"FORMAT YOUR SUMMARY WITH CLEAR SECTIONS for easy reference, including:"
            bulleted(CompressionBulletedItems)

            // PromptTrimmer keeps only the system messages, the first user message and the last
            // assistant message. The reply to this request can therefore stand in for the turns it
            // drops.
            br()
            +"This summary will be the ONLY context available for continuing this conversation, along with the system message."
            +"Ensure it contains ALL essential information needed to proceed effectively."
        }.build())
    }
}
