/*
 * Flow collector that passes a path downstream only when its last components equal the target
 * directory components, and silently drops it otherwise.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import kotlinx.coroutines.flow.FlowCollector

class PackageDirFilePathFilter<T>(private val collector: FlowCollector<T>,
                                  private val fileSystemProviderSelect: FileSystemProvider.Select<T>,
                                  private val targetDirComponents: List<Any>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val pathComponents = value.components(fileSystemProviderSelect)
        // Passes paths whose trailing components match the target directory's components
        val matches = pathComponents.asReversed().zip(targetDirComponents.asReversed()).all { (actual, expected) -> actual == expected }
        if (matches)
            collector.emit(value)
    }
}
