/*
 * Builds a Kotlin completion context strategy that picks paths with
 * KotlinPackageDistancePathCollector and reads each one whole with FullFileExtractor, plus a
 * legacy wrapper around it. The collector and the extractor are joined in a PathContextCollector.
 * That collector is passed to ContextCollectionStrategy together with an empty list,
 * allContextPicker as the only picker, the providers, the common configuration and a cache. The
 * Document type parameter ties the extractor, the strategy and the default cache to one
 * DocumentProvider type.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.kotlin.completion.context.path.KotlinPackageDistancePathCollector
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
 * Here documentProvider serves three roles: FullFileExtractor, the strategy, and the default
 * CurrentLineCache. packageCache and cache get new defaults on each call unless the caller
 * supplies them. Passing one packageCache to several builders is the only way they share its
 * entries.
 */
fun <Path, Document> kotlinPackageDistanceStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: KotlinPackageDistanceStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    PathContextCollector(
        KotlinPackageDistancePathCollector(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            workspaceProvider,
            fileSearch,
            packageProvider,
            packageCache,
            configuration.pathCollectorConfiguration
        ),
        FullFileExtractor(documentProvider)
    ),
    listOf(),
    listOf(allContextPicker()),
    workspaceProvider,
    documentProvider,
    configuration.commonStrategyConfiguration,
    cache
)

/**
 * The identifier and description strings are constants given to the delegate. preScoreLimit and
 * softTimeout are used only by the delegate, not by the strategy built inside the lambda.
 */
fun <Path, Document> legacyKotlinPackageDistanceStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: KotlinPackageDistanceStrategyConfiguration
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "PackageDistance",
    "Kotlin files from the current and nearby packages",
    {
        // documentProvider sits fourth here, just as in the inner builder's signature, because all
        // arguments are positional. With cache omitted, every run of the lambda makes its own
        // CurrentLineCache. The captured packageCache is reused across runs.
        kotlinPackageDistanceStrategy(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            documentProvider,
            textSearchProviderPlain,
            workspaceProvider,
            fileSearch,
            packageProvider,
            packageCache,
            configuration
        )
    },
    preScoreLimit,
    softTimeout
)
