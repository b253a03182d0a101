/*
 * Wraps a source flow so that each collection runs the source through a fresh filter collector,
 * which forwards to the given collector only paths ending in the target directory components.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FindPackageDirsByFilePathSearchFilterFlow(
    private val source: Flow<Any?>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Any?>,
    private val targetDirComponents: List<String>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(
            FindPackageDirsByFilePathSearchFilterCollector(
                collector,
                fileSystemProviderSelect,
                targetDirComponents
            )
        )
    }
}
