package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.files.model.DocumentProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/**
 * Turns a chosen file into a context item of contextType; null when the file gives none.
 */
interface ContextExtractor<Path> {
    val contextType: ContextType

    suspend fun extract(path: ContextPath<Path>): ContextItem<Path>?
}

/**
 * The whole text of the file.
 */
class FullFileExtractor<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : ContextExtractor<Path> {
    override val contextType: ContextType get() = Companion.contextType

    override suspend fun extract(path: ContextPath<Path>): ContextItem<Path>? {
        val text = documentProvider.textOf(path.path)?.takeIf { it.isNotBlank() } ?: return null
        return ContextItem(path.path, contextType, text, path.reason)
    }

    companion object {
        val contextType = ContextType("FullFile")
    }
}

/**
 * The declarations of the file, one a line; none when it declares nothing.
 */
open class DeclarationsContextExtractor<Path>(
    override val contextType: ContextType,
    private val declarations: suspend (Path) -> Flow<String>,
) : ContextExtractor<Path> {
    override suspend fun extract(path: ContextPath<Path>): ContextItem<Path>? {
        val text = declarations(path.path).toList().ifEmpty { return null }.joinToString("\n")
        return ContextItem(path.path, contextType, text, path.reason)
    }
}
