/*
 * Builds a Kotlin completion-context strategy that finds files reached through the current file's
 * imports and extracts their declarations as context. The path collector resolves candidate paths
 * using the package, import, file-search and text-search providers plus a package cache.
 * PathContextCollector then runs the declarations extractor over those paths, and
 * ContextCollectionStrategy picks every collected item with the all picker. The legacy variant
 * defers building that strategy to a lambda and wraps it in
 * LegacyContextCollectionStrategyDelegate with a name, a description, a pre-score limit and a soft
 * timeout.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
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
 * Collects Kotlin declarations from files containing imported items.
 *
 * Picker: all
 */
fun <Path> kotlinImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60 * 1000),
    configuration: KotlinImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> {
    // Only the path-collector part of the configuration goes here; the common part goes to the
    // strategy built below. packageCache is passed straight through, so callers that supply one
    // cache share package lookups across every strategy built with it.
    val pathCollector = KotlinImportedPathCollector(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        textSearchProviderPlain,
        textSearchProviderRegex,
        fileSearch,
        packageProvider,
        importsProvider,
        packageCache,
        configuration.pathCollectorConfiguration,
    )
    // Pairs the path source with the extractor: paths come from the imports-based collector, and
    // each one is turned into context by reading its declarations.
    val collector = PathContextCollector(
        pathCollector,
        KotlinDeclarationsContextExtractor(declarationsProvider)
    )
    // A single picker that keeps every collected item, matching the "Picker: all" note above.
    val contextPickers = listOf(allContextPicker())
    // The second argument is an empty list, and cache defaults to a CurrentLineCache built on the
    // same documentProvider that the strategy also receives.
    return ContextCollectionStrategy(
        collector,
        emptyList(),
        contextPickers,
        workspaceProvider,
        documentProvider,
        configuration.commonStrategyConfiguration,
        cache
    )
}

/**
 * Takes the same inputs as the factory above except cache, which cannot be supplied here. It adds
 * preScoreLimit and softTimeout, which only the legacy delegate consumes.
 */
fun <Path> legacyKotlinImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60 * 1000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: KotlinImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> {
    // The lambda omits cache, so each strategy it builds gets its own default CurrentLineCache.
    // packageCache is evaluated once, when this function is called, and captured, so every
    // strategy built by the lambda shares it.
    val provider = {
        kotlinImportedDeclarationsStrategy(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            textSearchProviderRegex,
            workspaceProvider,
            fileSearch,
            documentProvider,
            packageProvider,
            importsProvider,
            declarationsProvider,
            packageCache,
            configuration
        )
    }
    // "ImportedDeclarations" and the description string identify this strategy. The delegate
    // receives the lambda rather than an already built strategy.
    return LegacyContextCollectionStrategyDelegate(
        "ImportedDeclarations",
        "Kotlin declarations from files containing imported items",
        provider,
        preScoreLimit,
        softTimeout,
    )
}
