/*
 * Cold flow wrapper: each collect runs the source once through a fresh PackageDirFilePathFilter,
 * so only paths ending in the target directory components reach the collector.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PackageDirFilePathFlow<T>(
    private val source: Flow<T>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<T>,
    private val targetDirComponents: List<Any>,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(PackageDirFilePathFilter(collector, fileSystemProviderSelect, targetDirComponents))
    }
}
