package ai.grazie.code.features.common.completion.context.picker

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.MetricKey

/**
 * Chooses, from the scored items, those to hand on, in the order to hand them on.
 */
interface ContextPicker<in Path> {
    fun <C : ContextItem<Path>> pick(contexts: List<C>): List<C>
}

/**
 * Every item, as collected.
 */
fun allContextPicker(): ContextPicker<Any?> = object : ContextPicker<Any?> {
    override fun <C : ContextItem<Any?>> pick(contexts: List<C>): List<C> = contexts
}

/**
 * The items of one context type.
 */
class ByContextTypePicker(private val type: ContextType) : ContextPicker<Any?> {
    override fun <C : ContextItem<Any?>> pick(contexts: List<C>): List<C> = contexts.filter { it.type == type }
}

/**
 * The items scored by metricKey at filterThreshold or above: the first preSortLimit of them as
 * collected, sorted by the metric, highest first, and cut to postSortLimit.
 */
class MetricFilteringSortingPicker(
    private val metricKey: MetricKey,
    private val filterThreshold: Double = 0.0,
    private val preSortLimit: Int = Int.MAX_VALUE,
    private val postSortLimit: Int = Int.MAX_VALUE,
) : ContextPicker<Any?> {
    override fun <C : ContextItem<Any?>> pick(contexts: List<C>): List<C> = contexts
        .filter { (it.metrics[metricKey] ?: return@filter false) >= filterThreshold }
        .take(preSortLimit)
        .sortedByDescending { it.metrics.getValue(metricKey) }
        .take(postSortLimit)
}
