/*
 * Assembles a Java completion-context strategy from two parts joined in a PathContextCollector. A
 * JavaImportedPathCollector picks candidate file paths using the package and imports providers,
 * plain and regex text search, file search and a package cache. A JavaDeclarationsContextExtractor
 * then reads declarations from those paths. A legacy builder wraps the same assembly in a
 * LegacyContextCollectionStrategyDelegate, adding a name, a description, a pre-score limit and a
 * soft timeout.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentLineCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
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
 * Kotlin evaluates default arguments on each call that omits them, so every such call gets new
 * regex package and imports providers, a new package cache and a new CurrentLineCache. Pass shared
 * instances to keep cached package lookups across strategies. The configuration has no default,
 * and its two sub-configurations are split: one goes to the path collector and the other to the
 * strategy.
 */
public fun <Path : Any, Document : Any> javaImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    configuration: JavaImportedDeclarationsStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentLineCache(documentProvider)
): ContextCollectionStrategy<Path> {
    // Only the path-collector part of the configuration reaches this collector, and it is not
    // given the workspace, document or declarations providers. Its package and imports providers
    // default to regex readers over documentProvider unless the caller supplies others.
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
        configuration = configuration.pathCollectorConfiguration
    )

    // The extractor depends only on the declarations provider, so how declarations are read from
    // the collected paths can change without touching how the paths are chosen.
    val javaDeclarationsContextExtractor = JavaDeclarationsContextExtractor(declarationsProvider = declarationsProvider)

    // The arguments are positional, so their order must match the ContextCollectionStrategy
    // constructor: the collector, an empty second list, a single allContextPicker, the workspace
    // and document providers, the common configuration and the cache.
    return ContextCollectionStrategy(
        PathContextCollector(javaImportedPathCollector, javaDeclarationsContextExtractor),
        emptyList(),
        listOf(allContextPicker()),
        workspaceProvider,
        documentProvider,
        configuration.commonStrategyConfiguration,
        cache,
    )
}

/**
 * Builds a [LegacyContextCollectionStrategy] according to [javaImportedDeclarationsStrategy].
 */
public fun <Path : Any, Document : Any> legacyJavaImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    preScoreLimit: Int,
    softTimeout: Duration,
    configuration: JavaImportedDeclarationsStrategyConfiguration
): LegacyContextCollectionStrategy<Path> {

    // The strategy is passed as a lambda rather than built here, so it is constructed whenever the
    // delegate invokes that lambda. The lambda forwards no cache, so each strategy it builds gets
    // its own default CurrentLineCache. The packageCache and providers, however, are captured once
    // from this call and shared by every strategy the lambda builds.
    return LegacyContextCollectionStrategyDelegate(
        name = "ImportedDeclarations",
        description = "Java declarations from files containing imported items",
        strategy = {
            javaImportedDeclarationsStrategy(
                languageProvider = languageProvider,
                fileSystemProviderSelect = fileSystemProviderSelect,
                fileSystemProviderRead = fileSystemProviderRead,
                workspaceProvider = workspaceProvider,
                documentProvider = documentProvider,
                textSearchProviderPlain = textSearchProviderPlain,
                textSearchProviderRegex = textSearchProviderRegex,
                fileSearch = fileSearch,
                declarationsProvider = declarationsProvider,
                packageProvider = packageProvider,
                importsProvider = importsProvider,
                packageCache = packageCache,
                configuration = configuration,
            )
        },
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}
