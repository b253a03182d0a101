/*
 * Builds a Java code-completion context strategy from candidate files: files near the current
 * path, files in the same package, and files reached through imports. Paths from these sources
 * become context items through a declarations extractor or a full-file extractor. The items are
 * then scored by file-lines IoU and narrowed by two pickers in sequence. The package and import
 * path collectors are wrapped as shared flows because both extractors consume them. The legacy
 * entry point wraps the same construction in a delegate that also carries a pre-score limit and a
 * soft timeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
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
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted

/**
 * Wires collectors, scorers and pickers into one ContextCollectionStrategy. The regex package and
 * import providers read through the given documentProvider. A single packageCache instance is
 * handed to both the package collector and the import collector, so entries stored by one are
 * visible to the other. The scope parameter hosts the coroutines started by the two shareIn calls
 * below.
 */
public fun <Path: Any, Document> javaIouFileAndPackageAndImportedDeclarationsStrategy(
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
    scope: CoroutineScope = CoroutineScope(EmptyCoroutineContext),
    configuration: JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> {
    // Nearby-path collection appears in only one collector list, so it is used directly and not
    // shared.
    val nearbyPaths = PathDistancePathCollector(
        LanguageSet.Completion.Jet.java, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, workspaceProvider,
        configuration.pathDistanceCollectorConfiguration
    )
    // shareIn with SharingStarted.WhileSubscribed starts the upstream search on the first
    // subscriber and stops it when the last one leaves. A replay of Int.MAX_VALUE keeps every
    // emitted path, so a collector that subscribes after emissions began still receives all of
    // them.
    val packagePaths: PathCollector<Path> = JavaCurrentPackagePathCollector(
        languageProvider, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
        fileSearch, packageProvider, packageCache
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)
    // Takes the same shared packageCache and packageProvider as the package collector, plus the
    // import provider and its own configuration section.
    val importedPaths: PathCollector<Path> = JavaImportedPathCollector(
        languageProvider, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, textSearchProviderRegex,
        fileSearch, packageProvider, importsProvider, packageCache, configuration.importedPathCollectorConfiguration
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)

    // The first collector turns package and imported files into declaration context. The second
    // collector turns nearby, package and imported files into whole-file context. Package and
    // imported paths therefore feed both collectors, which is why those two are shared flows.
    val collectors: List<ContextCollector<Path>> = listOf(
        PathContextCollector(
            AggregatedPathCollector(listOf(packagePaths, importedPaths)),
            JavaDeclarationsContextExtractor(declarationsProvider)
        ),
        PathContextCollector(
            AggregatedPathCollector(listOf(nearbyPaths, packagePaths, importedPaths)),
            FullFileExtractor(documentProvider)
        )
    )
    // Combines both collectors so the strategy sees a single stream of context items from either
    // extractor.
    val collector: ContextCollector<Path> = AggregatedContextCollector(collectors)

    // The IoU scorer stores its result under FileLinesIOUKey, which is the metric the first picker
    // reads, so the scorer and that picker must stay in agreement.
    val scorers = listOf(FileLinesIOUContextScorer(documentProvider))
    // Pickers run in list order. The first applies iouThreshold and the pre-sort and post-sort
    // limits to the FileLinesIOUKey metric. The second is given the declarations extractor's
    // context type.
    val pickers: List<ContextPicker<Path>> = listOf(
        MetricFilteringSortingPicker(FileLinesIOUKey, configuration.iouThreshold, configuration.preSortLimit, configuration.postSortLimit),
        ByContextTypePicker(JavaDeclarationsContextExtractor.contextType),
    )
    // The configured cache defaults to CurrentLineCache built on the same documentProvider.
    return ContextCollectionStrategy(
        contextCollector = collector,
        contextScorers = scorers,
        contextPickers = pickers,
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache,
    )
}
/**
 * The lambda passes arguments positionally up to packageCache and then switches to a named
 * configuration argument. As a result, scope and cache take their defaults, so every invocation of
 * the lambda builds a fresh CoroutineScope and CurrentLineCache. The delegate applies
 * preScoreLimit and softTimeout, which the inner strategy itself never receives.
 */
public fun <Path: Any, Document> legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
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
    configuration: JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> =
    LegacyContextCollectionStrategyDelegate(
        name = "IouFileAndPackagePublicAndImportedDeclarations",
        description = "One best Java file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations",
        strategy = {
            javaIouFileAndPackageAndImportedDeclarationsStrategy(
                languageProvider, fileSystemProviderSelect, fileSystemProviderRead, documentProvider, textSearchProviderPlain,
                textSearchProviderRegex, workspaceProvider, fileSearch, declarationsProvider, packageProvider,
                importsProvider, packageCache, configuration = configuration
            )
        },
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout
    )
