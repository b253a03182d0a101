/*
 * Builds a Kotlin completion context strategy that finds paths through
 * KotlinCurrentPackagePathCollector and reads them with KotlinDeclarationsContextExtractor, plus a
 * legacy wrapper around the same strategy. The plain builder joins the path collector and the
 * extractor in a PathContextCollector. It hands that to ContextCollectionStrategy with an empty
 * list, allContextPicker as the only picker, the workspace and document providers, and a cache.
 * The configuration is split in two: its path collector part goes to the path collector and its
 * common part goes to the strategy.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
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
 * Each call creates new collector, extractor and strategy objects. The packageCache and cache
 * defaults are also new on each call unless the caller passes them, so several strategies share
 * cached String-to-paths entries only when one packageCache instance is passed to all of them. The
 * default cache is built from the same documentProvider that is also given to the strategy.
 */
fun <Path> kotlinPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: KotlinPackageDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    PathContextCollector(
        KotlinCurrentPackagePathCollector(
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
        KotlinDeclarationsContextExtractor(
            declarationsProvider
        )
    ),
    listOf(),
    listOf(allContextPicker()),
    workspaceProvider,
    documentProvider,
    configuration.commonStrategyConfiguration,
    cache
)

/**
 * The two strings are fixed values handed to the delegate for this strategy. preScoreLimit and
 * softTimeout go only to the delegate and never reach the inner strategy or its collectors.
 */
fun <Path> legacyKotlinPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    packageProvider: KotlinPackageProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: KotlinPackageDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    "PackagePublicDeclarations",
    "Kotlin declarations from the current package",
    {
        // Arguments are passed by position, so they must follow the inner builder's parameter
        // order. cache is left out, so every run of this lambda gets a new CurrentLineCache.
        // packageCache, by contrast, is captured from the outer call and is shared by every
        // strategy the lambda builds.
        kotlinPackageDeclarationsStrategy(
            languageProvider,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            textSearchProviderPlain,
            workspaceProvider,
            fileSearch,
            documentProvider,
            packageProvider,
            declarationsProvider,
            packageCache,
            configuration
        )
    },
    preScoreLimit,
    softTimeout
)
