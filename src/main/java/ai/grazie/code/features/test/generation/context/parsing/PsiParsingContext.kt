package ai.grazie.code.features.test.generation.context.parsing

import ai.grazie.code.features.test.generation.provider.CodeBlock
import ai.grazie.code.features.test.generation.provider.CodeBlockProvider
import ai.grazie.code.files.model.Language

/**
 * A language's parser together with the adapter that finds code blocks with it.
 */
class PsiParsingContext<Parser>(
    val parser: Parser,
    val providerAdapter: CodeBlockProvider<Parser>,
    val language: Language,
) {
    suspend fun codeBlocks(path: Any?): List<CodeBlock> = providerAdapter.codeBlocks(path, parser)
}
