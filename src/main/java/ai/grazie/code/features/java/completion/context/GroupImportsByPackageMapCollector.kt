/*
 * Splits each imported qualified name into its package path and declaration name and emits them as
 * a pair; names lacking either part are dropped.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.ImportedQualifiedName
import kotlinx.coroutines.flow.FlowCollector

internal class GroupImportsByPackageMapCollector(
    private val downstream: FlowCollector<Pair<String, String>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        value as ImportedQualifiedName

        val packageSegments = value.source.takeWhile { it.first().isLowerCase() }

        if (packageSegments.isEmpty()) {
            return
        }

        val packagePath = packageSegments.joinToString(".")
        val remainingSegments = value.source.drop(packageSegments.size)
        val name = value.name
        // For source [java, util, Map] and name Entry this yields java.util to Map; for [java,
        // util] with name List it yields java.util to List.
        val declarationName = remainingSegments.firstOrNull { it.first().isUpperCase() }
            ?: name.takeIf { it.isNotEmpty() && it.first().isUpperCase() }
            ?: return

        downstream.emit(packagePath to declarationName)
    }
}
