/*
 * Filters path values, forwarding only those whose trailing components equal the target directory
 * components; others are dropped silently.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import kotlinx.coroutines.flow.FlowCollector

internal class FindPackageDirsByFilePathSearchFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Any?>,
    private val targetDirComponents: List<String>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val parts = value.components(fileSystemProviderSelect)
        // Passes the path on only if its trailing components match the target directory components
        val matches = parts.asReversed().zip(targetDirComponents.asReversed()).all { it.first == it.second }
        if (matches) {
            downstream.emit(value)
        }
    }
}
