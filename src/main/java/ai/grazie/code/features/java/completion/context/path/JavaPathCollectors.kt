package ai.grazie.code.features.java.completion.context.path

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.SourceFilesPathCollector
import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache

/**
 * The Java files of the origin's package: its own directory first, then the package's other
 * directories.
 */
class JavaCurrentPackagePathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : SourceFilesPathCollector<Path>(
    "CurrentPackage", LanguageSet.Completion.Jet.java, languageProvider, fileSystemProviderRead, workspaceProvider, configuration.fileSizeLimit, { origin ->
        JavaAiCompletionUtils.collectNearbyFiles(
            origin, false, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
            fileSearch, packageProvider, packageCache,
        )
    }
)

/**
 * The Java files of the package directories and of every directory around them, nearest first.
 */
class JavaPackageDistancePathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : SourceFilesPathCollector<Path>(
    "PackageDistance", LanguageSet.Completion.Jet.java, languageProvider, fileSystemProviderRead, workspaceProvider, configuration.fileSizeLimit, { origin ->
        JavaAiCompletionUtils.collectNearbyFiles(
            origin, true, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
            fileSearch, packageProvider, packageCache,
        )
    }
)

/**
 * The Java files of the packages the origin imports from, other than its own package.
 */
class JavaImportedPathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: JavaPackageProvider<Path>,
    importsProvider: JavaImportsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration,
) : SourceFilesPathCollector<Path>(
    "Imported", LanguageSet.Completion.Jet.java, languageProvider, fileSystemProviderRead, null, configuration.fileSizeLimit, { origin ->
        JavaAiCompletionUtils.collectImportedFiles(
            origin, packageProvider.getPackageName(origin), fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain,
            textSearchProviderRegex, fileSearch, packageProvider, importsProvider,
            configuration.searchEverywhereLimit, configuration.searchEverywhereTimeout, packageCache,
        )
    }
)
