/*
 * Builds a Python completion context strategy whose context is the declarations found in the
 * modules and packages the current file imports, plus a legacy wrapper around it. Import-based
 * path discovery feeds a declarations extractor, and the results are then scored and picked by
 * line-based IOU. The path search results are memoised in searchCache, keyed by imported qualified
 * name. The legacy factory rebuilds the same strategy inside a lambda. It adds only a name, a
 * description, a pre-score limit and a soft timeout.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.extractor.PythonDeclarationsContextExtractor
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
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
 * Collects declarations from the imported modules and packages.
 *
 * Picking and scoring policies are both based on the Intersection over Union metric
 * between the current file and the given file on the line basis.
 */
fun <Path: Any, Document: Any> pythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    configuration: PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider)
): ContextCollectionStrategy<Path> {
    // Paths come from the imports reported by importsProvider, resolved through file search and
    // the workspace and limited by pathCollectorConfiguration. Each path is then reduced to its
    // declarations by the extractor under declarationOptions, rather than included as a whole
    // file.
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
        contextExtractor = PythonDeclarationsContextExtractor(
            declarationsProvider,
            configuration.declarationOptions
        )
    )
    // Scorers and pickers are passed as separate lists, and each list here holds one element. The
    // picker filters and sorts on FileLinesIOUKey, the same line-IOU metric the scorer is named
    // for. The result cache defaults to a CurrentLineCache built over the same documentProvider.
    return ContextCollectionStrategy(
        collector,
        listOf(
            FileLinesIOUContextScorer(
                documentProvider,
                true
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
 * Wraps the declarations strategy for callers that use the LegacyContextCollectionStrategy
 * interface. preScoreLimit and softTimeout go only to the delegate and never reach the inner
 * strategy's configuration. The searchCache default is evaluated once per call of this function.
 * Every strategy the lambda builds therefore shares that one cache instance.
 */
fun <Path: Any, Document: Any> legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchAPI: FileSearchProvider<Path>,
    importsProvider: PythonImportsProvider<Path>,
    declarationsProvider: PythonDeclarationsProvider<Path>,
    searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "ImportedModulesAndPackagesDeclarations",
    "Python declarations from the imported modules and packages",
    {
        // No cache argument is passed here. Each run of this lambda therefore gets a new
        // CurrentLineCache from the default parameter, while searchCache is the captured, shared
        // instance.
        pythonImportedModulesAndPackagesDeclarationsStrategy(
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            documentProvider = documentProvider,
            workspaceProvider = workspaceProvider,
            fileSearchAPI = fileSearchAPI,
            importsProvider = importsProvider,
            declarationsProvider = declarationsProvider,
            searchCache = searchCache,
            configuration = configuration
        )
    },
    preScoreLimit,
    softTimeout
)
