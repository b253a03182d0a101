/*
 * Builds a Python completion context strategy whose context is the full text of files reached
 * through the current file's imports, plus a legacy wrapper around it. Import-based path
 * discovery, memoised per imported qualified name in searchCache, feeds a whole-file extractor.
 * The resulting contexts are scored and picked by line-based IOU against the current file. The
 * legacy factory rebuilds this strategy inside a lambda and adds a name, a description, a
 * pre-score limit and a soft timeout.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration

/**
 * Creates context collection strategy for Python.
 *
 * Collects files from the imported modules and packages.
 *
 * The whole file is included into the context.
 *
 * Picking and scoring policies are both based on the Intersection over Union metric
 * between the current file and the given file on the line basis.
 *
 * @see FileLinesIOUContextScorer
 * @see MetricFilteringSortingPicker
 */
fun <Path: Any, Document: Any> pythonImportedModulesAndPackagesStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    configuration: PythonImportedModulesAndPackagesStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider)
): ContextCollectionStrategy<Path> {
    // Path discovery is set up the same way as in the declarations strategy and is limited by
    // pathCollectorConfiguration. The extractor reads each found path through documentProvider and
    // keeps the whole file, so context size grows with the size of the imported files.
    val collector = PathContextCollector(
        pathCollector = PythonImportsPathCollector(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            workspaceProvider,
            fileSearchAPI,
            importsProvider,
            searchCache,
            configuration.pathCollectorConfiguration
        ),
        contextExtractor = FullFileExtractor(
            documentProvider
        )
    )
    // The single scorer is built from documentProvider alone, and the single picker filters and
    // sorts on FileLinesIOUKey. The result cache defaults to a CurrentLineCache over the same
    // documentProvider unless the caller supplies one.
    return ContextCollectionStrategy(
        collector,
        listOf(
            FileLinesIOUContextScorer(
                documentProvider
            )
        ),
        listOf(
            MetricFilteringSortingPicker(
                FileLinesIOUKey
            )
        ),
        workspaceProvider,
        documentProvider,
        configuration.commonStrategyConfiguration,
        cache
    )
}
/**
 * Exposes the whole-file strategy through the LegacyContextCollectionStrategy interface.
 * preScoreLimit and softTimeout are consumed by the delegate only. The searchCache default is
 * created once per call of this function and captured by the lambda. Every strategy it produces
 * reuses those cached search results.
 */
fun <Path: Any, Document: Any> legacyPythonImportedModulesAndPackagesStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: PythonImportedModulesAndPackagesStrategyConfiguration
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "ImportedModulesAndPackages",
    "Python files from the imported modules and packages",
    {
        // Omitting cache means each run of the lambda starts with a new CurrentLineCache. The
        // captured searchCache carries over between runs.
        pythonImportedModulesAndPackagesStrategy(
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            documentProvider = documentProvider,
            workspaceProvider = workspaceProvider,
            fileSearchAPI = fileSearchAPI,
            importsProvider = importsProvider,
            searchCache = searchCache,
            configuration = configuration
        )
    },
    preScoreLimit,
    softTimeout
)
