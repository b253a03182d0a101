/*
 * Builds a completion context strategy that gets paths from JavaCurrentPackagePathCollector and
 * uses JavaDeclarationsContextExtractor, via the declarations provider, to pull context from each
 * path. The builder puts these two into a PathContextCollector, adds no scorers and a single
 * picker from allContextPicker, and passes on only the common part of its configuration. The
 * legacy variant keeps no strategy of its own. It hands LegacyContextCollectionStrategyDelegate a
 * lambda that calls the builder, together with a fixed name, a description, preScoreLimit and
 * softTimeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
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
 * The file-system, search, workspace and package providers and packageCache go only to the path
 * collector. documentProvider goes to the strategy and to the default cache. Kotlin evaluates the
 * packageCache and cache defaults on every call that omits them, so two calls without a
 * packageCache get separate caches. Pass one instance if cached package lookups should be shared
 * across strategies.
 */
fun <Path> javaPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: JavaPackageDeclarationsStrategyConfiguration,
    // Optional; defaults to a CurrentLineCache over the document provider.
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider),
): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy(
        contextCollector = PathContextCollector(
            pathCollector = JavaCurrentPackagePathCollector(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                workspaceProvider,
                fileSearch,
                packageProvider,
                packageCache,
            ),
            contextExtractor = JavaDeclarationsContextExtractor(declarationsProvider)
        ),
        contextScorers = emptyList(),
        contextPickers = listOf(allContextPicker()),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
        cache = cache,
    )

/**
 * Takes the same inputs as javaPackageDeclarationsStrategy except cache, plus preScoreLimit and
 * softTimeout, which go only to the delegate. The name "PackagePublicDeclarations" and the
 * description string are the labels this strategy carries in the delegate.
 */
fun <Path> legacyJavaPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: JavaPackageDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> =
    LegacyContextCollectionStrategyDelegate(
        "PackagePublicDeclarations",
        "Java declarations from the current package",
        {
            // Arguments are positional and follow the builder's parameter order up to
            // configuration. The packageCache captured here is the single instance resolved for
            // this legacy call, so every run of the lambda reuses it. cache is omitted, so each
            // run builds a new CurrentLineCache over documentProvider.
            javaPackageDeclarationsStrategy(
                languageProvider,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                workspaceProvider,
                fileSearch,
                documentProvider,
                declarationsProvider,
                packageProvider,
                packageCache,
                configuration,
            )
        },
        preScoreLimit,
        softTimeout,
    )
