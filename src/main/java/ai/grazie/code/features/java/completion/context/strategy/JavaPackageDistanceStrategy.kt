/*
 * Builds a completion context strategy that takes Java files chosen by
 * JavaPackageDistancePathCollector and uses FullFileExtractor to turn each chosen path into
 * context read through the document provider. The builder puts these into a PathContextCollector
 * with no scorers and the single picker from allContextPicker, and passes on only the common part
 * of its configuration. The legacy variant wraps a call to the builder in a lambda. It gives that
 * lambda to LegacyContextCollectionStrategyDelegate with a fixed name, a description,
 * preScoreLimit and softTimeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.path.JavaPackageDistancePathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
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
 * The Document type parameter ties documentProvider to the default RegexJavaPackageProvider, which
 * is built over that same provider when no packageProvider is given. Unlike the declarations
 * strategy, this one takes no declarations provider; the extractor works from the document
 * provider alone. Each omitted default, including packageCache and cache, is a fresh instance per
 * call, so callers that want shared package lookups must pass one packageCache explicitly.
 */
fun <Path, Document> javaPackageDistanceStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: JavaPackageDistanceStrategyConfiguration,
    // Optional; defaults to a CurrentLineCache over the document provider.
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy(
        contextCollector = PathContextCollector(
            pathCollector = JavaPackageDistancePathCollector(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                workspaceProvider,
                fileSearch,
                packageProvider,
                packageCache,
            ),
            contextExtractor = FullFileExtractor(documentProvider)
        ),
        contextScorers = emptyList(),
        contextPickers = listOf(allContextPicker()),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache,
    )

/**
 * The packageProvider and packageCache defaults are resolved once per call of this function and
 * then captured by the lambda. Every run of the lambda therefore shares the same package provider
 * and cache. preScoreLimit and softTimeout reach only the delegate, and "PackageDistance" with its
 * description labels the strategy there.
 */
fun <Path, Document> legacyJavaPackageDistanceStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: JavaPackageDistanceStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> =
    LegacyContextCollectionStrategyDelegate(
        "PackageDistance",
        "Java files from the current and nearby packages",
        {
            // Positional arguments must follow the builder's order, where documentProvider comes
            // fourth, unlike in the declarations builder. cache is left out, so each run of the
            // lambda creates its own CurrentLineCache over documentProvider, while the captured
            // package provider and cache carry over between runs.
            javaPackageDistanceStrategy(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                documentProvider,
                textSearchProviderPlain,
                workspaceProvider,
                fileSearch,
                packageProvider,
                packageCache,
                configuration,
            )
        },
        preScoreLimit,
        softTimeout,
    )
