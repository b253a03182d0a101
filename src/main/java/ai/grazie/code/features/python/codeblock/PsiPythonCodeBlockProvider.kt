/*
 * Parses a document's whole text once and turns each parsed element, with its children, into a
 * block whose text is cut from that same string.
 */
package ai.grazie.code.features.python.codeblock

import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.features.test.generation.provider.CodeBlock
import ai.grazie.code.features.test.generation.provider.CodeBlockProvider
import ai.grazie.code.files.model.DocumentProvider
import fleet.com.jetbrains.python.PythonPsiParser

/**
 * The classes and functions of a Python document, nested as written.
 */
class PsiPythonCodeBlockProvider(private val documentProvider: DocumentProvider<*, *>) : CodeBlockProvider<PythonPsiParser> {
    override suspend fun codeBlocks(path: Any?, parser: PythonPsiParser): List<CodeBlock> {
        // The provider is star-projected, so textOf can take an Any? path only after this cast.
        @Suppress("UNCHECKED_CAST")
        val provider = documentProvider as DocumentProvider<Any?, Any?>
        // A document without text gives no blocks rather than an error.
        val text = provider.textOf(path) ?: return emptyList()
        return parser.parse(text).map { it.toCodeBlock(text) }
    }

    /**
     * Offsets are end-exclusive indices into text, e.g. 4 and 10 give substring(4, 10) and range 4
     * until 10.
     */
    private fun PythonPsiParser.Element.toCodeBlock(text: String): CodeBlock =
        CodeBlock(kind, name, text.substring(startOffset, endOffset), startOffset until endOffset, children.map { it.toCodeBlock(text) })
}
