/*
 * Maps each imported qualified name to a pair of its package and its first capitalized class
 * segment, forwarding the pair downstream and skipping imports that lack either.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.ImportedQualifiedName
import kotlinx.coroutines.flow.FlowCollector

class GroupImportsByPackageCollector<in T>(
    private val downstream: FlowCollector<Pair<String, String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val imported = value as ImportedQualifiedName

        // The package is the leading run of segments starting with a lowercase letter, so source
        // [com, foo, Bar] gives com.foo, while a capitalized first segment leaves none and skips
        // the import.
        val packageSegments = imported.source.takeWhile { it.first().isLowerCase() }
            .takeIf { it.isNotEmpty() } ?: return

        val packageName = packageSegments.joinToString(separator = ".")

        val classSegments = imported.source.drop(packageSegments.size)
        val className = imported.name

        // First capitalized segment after the package, otherwise the imported name itself if capitalized
        val firstUpperClassSegment = classSegments.firstOrNull { it.first().isUpperCase() }
            ?: className.takeIf { it.isNotEmpty() && it.first().isUpperCase() }
            ?: return

        return downstream.emit(packageName to firstUpperClassSegment)
    }
}
