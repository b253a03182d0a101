package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.textOf
import ai.grazie.code.files.model.DocumentProvider

/**
 * Gives a context item a metric under key, measured against the text of the current file.
 */
interface ContextScorer<in Path> {
    val key: MetricKey

    suspend fun score(currentText: String, context: ContextItem<Path>): Double
}

object FileLinesIOUKey : MetricKey("FileLinesIOU")

/**
 * Intersection over union of the sets of non-blank lines (trimmed) of the current file and of the
 * context; with wholeFile, of the whole file the context was taken from. 0 when both are empty.
 */
class FileLinesIOUContextScorer<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val wholeFile: Boolean = false,
) : ContextScorer<Path> {
    override val key: MetricKey get() = FileLinesIOUKey

    override suspend fun score(currentText: String, context: ContextItem<Path>): Double {
        val contextText = if (wholeFile) documentProvider.textOf(context.path) ?: context.text else context.text
        val current = lines(currentText)
        val other = lines(contextText)
        val union = (current + other).size
        return if (union == 0) 0.0 else current.intersect(other).size.toDouble() / union
    }

    private fun lines(text: String): Set<String> = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
