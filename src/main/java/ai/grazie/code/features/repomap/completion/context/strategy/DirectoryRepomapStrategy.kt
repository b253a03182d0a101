/*
 * Builds a context collection strategy whose collector finds paths with a directory repomap path
 * collector and turns each path into context through a full-file extractor. The result is passed
 * to a picker list holding only allContextPicker(). The providers feed both the collector and the
 * strategy: workspaceProvider goes to the path collector and to the strategy, and documentProvider
 * goes to the extractor and to the strategy. One DirectoryRepomapStrategyConfiguration is split
 * into its path-collector part and its common-strategy part.
 */
package ai.grazie.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentFileCache
import ai.grazie.code.features.repomap.completion.context.path.DirectoryRepomapPathCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * The default cache is a new CurrentFileCache on each call, so two strategies share cached state
 * only when the caller passes the same cache to both. The second argument to
 * ContextCollectionStrategy is always an empty list.
 */
fun <Path : Any, Document, Reference> directoryRepomapStrategy(
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    referenceProvider: ReferenceProvider<Path, Reference>,
    resolveProvider: ResolveProvider<Path, Reference>,
    documentProvider: DocumentProvider<Path, Document>,
    configuration: DirectoryRepomapStrategyConfiguration,
    cache: ContextCollectionStrategy.Cache<Path> = CurrentFileCache(),
): ContextCollectionStrategy<Path> = ContextCollectionStrategy(
    contextCollector = PathContextCollector(
        pathCollector = DirectoryRepomapPathCollector(
            fileSystemProviderSelect,
            fileSystemProviderRead,
            workspaceProvider,
            referenceProvider,
            resolveProvider,
            configuration.pathCollectorConfiguration,
        ),
        contextExtractor = FullFileExtractor(
            documentProvider,
        )
    ),
    emptyList(),
    contextPickers = listOf(allContextPicker()),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
    cache = cache
)
