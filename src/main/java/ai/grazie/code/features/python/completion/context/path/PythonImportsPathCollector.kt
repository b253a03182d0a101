package ai.grazie.code.features.python.completion.context.path

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.emitSourceFiles
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

/**
 * The Python files of the modules and packages the origin imports, in import order.
 */
class PythonImportsPathCollector<Path : Any>(
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val importsProvider: PythonImportsProvider<Path>,
    private val searchCache: SuspendableCache<ImportedQualifiedName, List<Path>>,
    private val configuration: PathCollector.Configuration,
) : PathCollector<Path> {
    override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
        val files = importsProvider.collectImports(origin).flatMapConcat { name ->
            // A relative name resolves in the origin's folder, one level up for each further dot.
            val dots = name.name.takeWhile { it == '.' }.length
            if (dots == 0) searchCache.getOrPut(name) { resolve(name) }.asFlow()
            else {
                var packageDir = fileSystemProviderSelect.parent(origin)
                repeat(dots - 1) { packageDir = packageDir?.let { fileSystemProviderSelect.parent(it) } }
                packageDir?.let { resolve(name, it) }.orEmpty().asFlow()
            }
        }
        emitSourceFiles(origin, files, "Imported", PYTHON, languageProvider, fileSystemProviderRead, workspaceProvider, configuration.fileSizeLimit)
    }

    /**
     * The files of the longest leading part of the name that is a module (a/b/c.py) or a package
     * (a/b/c/__init__.py): `from a.b import c` gives module c of package a.b if there is one, else
     * module a.b itself. Empty when no part resolves (e.g. a library outside the workspace). With
     * packageDir the parts are looked up in that folder alone, else anywhere in the workspace.
     */
    internal suspend fun resolve(name: ImportedQualifiedName, packageDir: Path? = null): List<Path> {
        for (length in name.source.size downTo 1) {
            val parts = name.source.take(length)
            val files = flow {
                emitAll(parts.dropLast(1) + (parts.last() + ".py"), packageDir)
                emitAll(parts + "__init__.py", packageDir)
            }.toList()
            if (files.isNotEmpty()) return files
        }
        return emptyList()
    }

    private suspend fun FlowCollector<Path>.emitAll(components: List<String>, packageDir: Path?) =
        if (packageDir != null) fileSystemProviderSelect.fromRelativeString(packageDir, components.joinToString("/")).let { if (fileSystemProviderSelect.exists(it)) emit(it) }
        else fileSearch.searchFiles(components, FileSearchProvider.Type.FilesAndDirectories, configuration.searchEverywhereLimit)
            .collect { emit(it) }

    private companion object {
        val PYTHON = LanguageSet(setOf(Language.Python))
    }
}
