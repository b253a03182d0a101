/*
 * Builds a Kotlin completion context strategy that takes source paths from the current package and
 * from imported declarations, then turns those paths into declaration contexts. The two path
 * collectors are merged by an AggregatedPathCollector and read through a PathContextCollector,
 * which hands each path to a KotlinDeclarationsContextExtractor. Both collectors get the same
 * packageCache instance, so package-to-paths lookups stored by one can be read by the other. The
 * legacy variant does not build the strategy at once: it hands a factory lambda, a name, a
 * description and its limits to LegacyContextCollectionStrategyDelegate.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.kotlin.completion.context.extractor.KotlinDeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.path.KotlinCurrentPackagePathCollector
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
 * Assembles the strategy from caller-supplied providers and only adds wiring. Every filesystem,
 * search, package, import and declaration lookup is done by the providers and collectors it is
 * given. The configuration object is split three ways: one part for each path collector and
 * commonStrategyConfiguration for the strategy itself. The packageCache default is evaluated on
 * each call that omits it, so two strategies built separately keep separate package caches unless
 * the caller passes one in. The cache default is a CurrentLineCache tied to the same
 * documentProvider the strategy receives.
 */
fun <Path> kotlinPackageAndImportedDeclarationsStrategy(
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
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: KotlinPackageAndImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider)
): ContextCollectionStrategy<Path> {
    // No scorers are applied and allContextPicker is the only picker, so every context the
    // extractor produces from the collected paths is passed on. The current-package collector is
    // listed before the imported one, matching the order named in the legacy description below;
    // keep the two in step if the order changes.
    return ContextCollectionStrategy(

        // collector
        contextCollector = PathContextCollector(

            pathCollector = AggregatedPathCollector(
                listOf(

                    /* Add all declarations of the current package */
                    KotlinCurrentPackagePathCollector(
                        languageProvider,
                        fileSystemProviderSelect,
                        fileSystemProviderRead,
                        textSearchProviderPlain,
                        workspaceProvider,
                        fileSearch,
                        packageProvider,
                        packageCache,
                        configuration = configuration.currentPackagePathCollectorConfiguration
                    ),

                    /* Add all imported declarations */
                    KotlinImportedPathCollector(
                        languageProvider,
                        fileSystemProviderSelect,
                        fileSystemProviderRead,
                        textSearchProviderPlain,
                        textSearchProviderRegex,
                        fileSearch,
                        packageProvider,
                        importsProvider,
                        packageCache,
                        configuration = configuration.importedPathCollectorConfiguration
                    )
                )
            ),

            contextExtractor = KotlinDeclarationsContextExtractor(declarationsProvider),
        ),

        // scorer
        contextScorers = listOf(),

        // picker
        contextPickers = listOf(
            allContextPicker()
        ),

        // other
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache
    )
}

/**
 * Takes the same providers as the non-legacy builder, plus preScoreLimit and softTimeout, and no
 * cache parameter. Its packageCache argument or default is evaluated once, here, and the lambda
 * captures it. If the delegate calls the lambda more than once, every strategy it gets shares that
 * one package cache, while each receives a fresh CurrentLineCache from the default. Arguments are
 * passed by position, so the order must match the non-legacy function's parameter list through
 * configuration. Moving a parameter of the same type there would pass the wrong value without a
 * compile error.
 */
fun <Path> legacyKotlinPackageAndImportedDeclarationsStrategy(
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
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: KotlinPackageAndImportedDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> {
    // the strategy is built lazily by the delegate
    val strategy = {
        kotlinPackageAndImportedDeclarationsStrategy(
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
    // The first string is the strategy name and the second its description, and the description
    // names the collectors in the same order the non-legacy builder lists them. preScoreLimit and
    // softTimeout are used nowhere in this code except to be passed to the delegate, and the
    // non-legacy builder takes neither.
    return LegacyContextCollectionStrategyDelegate(
        "PackagePublicAndImportedDeclarations",
        "PackagePublicDeclarations, then ImportedDeclarations",
        strategy,
        preScoreLimit,
        softTimeout
    )
}
