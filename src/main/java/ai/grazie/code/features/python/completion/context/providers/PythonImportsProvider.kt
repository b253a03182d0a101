/*
 * Declares a per-path source of the qualified names that a Python file imports, emitted as a flow.
 */
package ai.grazie.code.features.python.completion.context.providers

import ai.grazie.code.features.common.ImportedQualifiedName

import kotlinx.coroutines.flow.Flow

interface PythonImportsProvider<Path: Any> {
    suspend fun collectImports(file: Path): Flow<ImportedQualifiedName>
}
