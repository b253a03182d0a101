package ai.grazie.code.features.common.completion.context

/**
 * One piece of context for completion: text taken from the file at path, of a type telling how
 * it was taken, with the reason the file was chosen and the metrics the scorers gave it.
 */
data class ContextItem<out Path>(
    val path: Path,
    val type: ContextType,
    val text: String,
    val reason: String,
    val metrics: Map<MetricKey, Double> = emptyMap(),
)

data class ContextType(val name: String)

open class MetricKey(val name: String) {
    override fun toString(): String = name
}
