/*
 * Forwards to the downstream collector the select.parent result of each emitted value instead of
 * the value itself.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.FlowCollector

class FindPackageDirsByPackageDirectiveTextSearchCollector<in T>(
    private val downstream: FlowCollector<T>,
    private val select: FileSystemProvider.Select<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null parent drops the value.
        val node = select.parent(value) ?: return

        return downstream.emit(node)
    }
}
