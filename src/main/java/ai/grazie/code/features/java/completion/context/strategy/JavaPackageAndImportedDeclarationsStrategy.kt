/*
 * Builds context-collection strategies for Java code completion that gather declarations from
 * files in the current file's package and from files it imports. The core function wires two path
 * collectors that share one package cache and the same package provider. Their combined paths go
 * through a declarations extractor into a strategy that keeps every collected context item. The
 * legacy function forwards the same arguments into a delegate, together with a pre-score limit and
 * a soft timeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration

/**
 * Returns a strategy whose context comes from two sources: paths found by the current-package
 * collector and paths found by the imported-files collector, listed in that order. Defaults are
 * evaluated on each call, so a caller that omits packageCache gets a fresh cache each time.
 * Because configuration has no default but follows defaulted parameters, callers must pass it by
 * name or pass every earlier argument.
 */
fun <Path : Any, Document> javaPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: JavaPackageAndImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> {
    // The current-package collector receives packageCache, the same instance the imported
    // collector receives below. Lookups made by one collector can therefore be cached for the
    // other, so the two must agree on what the String keys and List<Path> values mean.
    val javaCurrentPackagePathCollector = JavaCurrentPackagePathCollector(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        textSearchProviderPlain = textSearchProviderPlain,
        workspaceProvider = workspaceProvider,
        fileSearch = fileSearch,
        packageProvider = packageProvider,
        packageCache = packageCache
    )

    // Unlike the current-package collector, this one also takes the regex text search and the
    // imports provider, and it reads only the path-collector part of the configuration.
    val javaImportedPathCollector = JavaImportedPathCollector(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        textSearchProviderPlain = textSearchProviderPlain,
        textSearchProviderRegex = textSearchProviderRegex,
        fileSearch = fileSearch,
        packageProvider = packageProvider,
        importsProvider = importsProvider,
        packageCache = packageCache,
        configuration = configuration.pathCollectorConfiguration,
    )

    // PathContextCollector sends the aggregated paths through JavaDeclarationsContextExtractor, so
    // the context holds declarations rather than whole files. The picker list holds only
    // allContextPicker. The common part of the configuration and the current-line cache are passed
    // by name.
    return ContextCollectionStrategy(
        PathContextCollector(
            AggregatedPathCollector(
                listOf(
                    javaCurrentPackagePathCollector,
                    javaImportedPathCollector,
                )
            ),
            JavaDeclarationsContextExtractor(
                declarationsProvider = declarationsProvider
            )
        ),
        emptyList(),
        listOf(
            allContextPicker()
        ),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache
    )
}

/**
 * The argument defaults here are evaluated once per call of this function, before the lambda is
 * created. Every strategy the lambda builds therefore reuses the same package cache and the same
 * package and imports providers. The positional call inside the lambda depends on the parameter
 * order of javaPackageAndImportedDeclarationsStrategy: its thirteenth parameter is configuration.
 * The cache argument is left out, so each built strategy gets its own CurrentLineCache.
 */
fun <Path : Any, Document> legacyJavaPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: JavaPackageAndImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = "PackagePublicAndImportedDeclarations",
    description = "PackagePublicDeclarations, then ImportedDeclarations",
    strategy = {
        javaPackageAndImportedDeclarationsStrategy(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            documentProvider,
            textSearchProviderPlain,
            textSearchProviderRegex,
            workspaceProvider,
            fileSearch,
            declarationsProvider,
            packageProvider,
            importsProvider,
            packageCache,
            configuration
        )
    },
    preScoreLimit,
    softTimeout
)
