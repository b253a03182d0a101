package ai.grazie.code.features.test.generation.provider

import ai.grazie.code.features.test.generation.context.parsing.PsiParsingContext
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language

/**
 * Gives the parsing context of one language for test generation.
 */
interface PsiParsingContextProvider {
    fun context(documentProvider: DocumentProvider<*, *>): PsiParsingContext<*>

    fun language(): Language
}

/**
 * A class or function of a source file: its kind ("class", "def"), name, text and place.
 */
data class CodeBlock(val kind: String, val name: String, val text: String, val range: IntRange, val children: List<CodeBlock>)

/**
 * Finds the code blocks of a file with a language's parser.
 */
interface CodeBlockProvider<Parser> {
    suspend fun codeBlocks(path: Any?, parser: Parser): List<CodeBlock>
}
