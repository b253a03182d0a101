/*
 * Maps each emitted value to its parent as reported by the file system provider, forwarding that
 * parent and skipping values whose parent is null.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.FlowCollector

internal class FindPackageDirsByPackageDirectiveTextSearchMapCollector(
    private val downstream: FlowCollector<Any?>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        fileSystemProviderSelect.parent(value)?.let { downstream.emit(it) }
    }
}
