/*
 * Builds a Kotlin code-completion context strategy out of injected providers. Three path
 * collectors (nearby files by path distance, files of the current package, imported files) feed
 * two extractors: one turns package and imported files into declaration contexts, and the other
 * turns files from all three collectors into whole-file contexts. The gathered contexts go through
 * a file-lines IoU scorer and then two pickers inside a ContextCollectionStrategy. The package and
 * import collectors share one packageCache. A legacy entry point wraps the same builder in
 * LegacyContextCollectionStrategyDelegate with a name, a description, a pre-score limit and a soft
 * timeout.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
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
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration

/**
 * The packageCache default expression runs on every call that omits it, so a caller must pass one
 * cache instance to reuse lookups across calls. The cache argument defaults to a CurrentLineCache
 * over the same documentProvider the extractors and scorer use. configuration supplies each
 * collector's settings, the IoU threshold, both sort limits and the common strategy settings.
 */
fun <Path, Document> kotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    configuration: KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider)
): ContextCollectionStrategy<Path> {
    // This collector is bound to the Kotlin completion language set and appears only in the
    // whole-file collector below, so files found by path distance never yield declaration
    // contexts.
    val nearbyPaths = PathDistancePathCollector(
        LanguageSet.Completion.Jet.kotlin,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        configuration.pathDistanceCollectorConfiguration
    )

    // This single instance is placed in both aggregated path collectors below. It shares
    // packageCache with importedPaths, so a package lookup cached by one collector is visible to
    // the other.
    val packagePaths = KotlinCurrentPackagePathCollector(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        textSearchProviderPlain,
        workspaceProvider,
        fileSearch,
        packageProvider,
        packageCache,
        configuration.currentPackagePathCollectorConfiguration
    )

    // Unlike packagePaths, this collector takes a regex text search and the imports provider but
    // no workspace provider.
    val importedPaths = KotlinImportedPathCollector(
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        textSearchProviderPlain,
        textSearchProviderRegex,
        fileSearch,
        packageProvider,
        importsProvider,
        packageCache,
        configuration.importedPathCollectorConfiguration
    )

    // Package and imported files go to both PathContextCollectors, so one such file can produce a
    // declarations context and also a whole-file context. A file found only through nearbyPaths
    // produces just a whole-file context.
    val collector = AggregatedContextCollector(
        contextCollectors = listOf(
            PathContextCollector(
                AggregatedPathCollector(
                    pathCollectors = listOf(packagePaths, importedPaths)
                ),
                KotlinDeclarationsContextExtractor(
                    declarationsProvider = declarationsProvider
                )
            ),
            PathContextCollector(
                AggregatedPathCollector(
                    pathCollectors = listOf(nearbyPaths, packagePaths, importedPaths)
                ),
                FullFileExtractor(
                    documentProvider = documentProvider
                )
            )
        )
    )

    // The only scorer. It reads documents through the same documentProvider, and the metric it
    // records under FileLinesIOUKey is the key the first picker is given.
    val scorers = listOf(
        FileLinesIOUContextScorer(
            documentProvider = documentProvider
        )
    )

    // Picker order is kept as listed. The first picker is handed the FileLinesIOUKey metric
    // together with the configured threshold and the pre-sort and post-sort limits. The second
    // picker is keyed to the context type of the declarations extractor.
    val pickers = listOf(
        MetricFilteringSortingPicker(
            metricKey = FileLinesIOUKey,
            filterThreshold = configuration.iouThreshold,
            preSortLimit = configuration.preSortLimit,
            postSortLimit = configuration.postSortLimit
        ),
        ByContextTypePicker(KotlinDeclarationsContextExtractor.contextType)
    )

    // The workspace and document providers are passed again here, alongside the collectors that
    // already hold them. The per-line cache and the shared settings come from the function's
    // arguments.
    return ContextCollectionStrategy(
        contextCollector = collector,
        contextScorers = scorers,
        contextPickers = pickers,
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache
    )
}

/**
 * This legacy entry point has no cache parameter, so the strategy it builds always uses the
 * default CurrentLineCache. preScoreLimit and softTimeout go to the delegate, not to the strategy.
 */
fun <Path, Document> legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> {
    // The strategy is passed as a lambda, so building it is deferred to the delegate. Each time
    // the lambda runs, it creates new collectors but reuses the packageCache captured from this
    // call.
    return LegacyContextCollectionStrategyDelegate(
        name = "IouFileAndPackagePublicAndImportedDeclarations",
        description = "One best Kotlin file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations",
        strategy = {
            kotlinIouFileAndPackageAndImportedDeclarationsStrategy(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                documentProvider,
                textSearchProviderPlain,
                textSearchProviderRegex,
                workspaceProvider,
                fileSearch,
                packageProvider,
                importsProvider,
                declarationsProvider,
                packageCache,
                configuration
            )
        },
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout
    )
}
