package ai.grazie.code.features.kotlin.completion.context.path

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.SourceFilesPathCollector
import ai.grazie.code.features.kotlin.completion.context.KotlinAiCompletionUtils
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache

/**
 * The Kotlin files near the origin: with walkDirsHierarchy, those of every directory around the
 * package's directories too, nearest first.
 */
open class KotlinNearbyPathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration,
    walkDirsHierarchy: Boolean,
    reason: String,
) : SourceFilesPathCollector<Path>(
    reason, LanguageSet.Completion.Jet.kotlin, languageProvider, fileSystemProviderRead, workspaceProvider, configuration.fileSizeLimit, { origin ->
        KotlinAiCompletionUtils.collectNearbyFiles(
            origin, walkDirsHierarchy, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
            fileSearch, packageProvider, packageCache, configuration.searchEverywhereLimit, configuration.searchEverywhereTimeout,
        )
    }
)

/**
 * The Kotlin files of the origin's package: its own directory first, then the package's other
 * directories.
 */
class KotlinCurrentPackagePathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration,
) : KotlinNearbyPathCollector<Path>(
    languageProvider, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
    fileSearch, packageProvider, packageCache, configuration, false, "CurrentPackage",
)

/**
 * The Kotlin files of the package's directories and of every directory around them, nearest
 * first.
 */
class KotlinPackageDistancePathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration,
) : KotlinNearbyPathCollector<Path>(
    languageProvider, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, workspaceProvider,
    fileSearch, packageProvider, packageCache, configuration, true, "PackageDistance",
)

/**
 * The Kotlin files declaring what the origin imports from other packages.
 */
class KotlinImportedPathCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: PathCollector.Configuration,
) : SourceFilesPathCollector<Path>(
    "Imported", LanguageSet.Completion.Jet.kotlin, languageProvider, fileSystemProviderRead, null, configuration.fileSizeLimit, { origin ->
        KotlinAiCompletionUtils.collectImportedFiles(
            origin, packageProvider.getPackageName(origin), fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain,
            textSearchProviderRegex, fileSearch, packageProvider, importsProvider,
            configuration.searchEverywhereLimit, configuration.searchEverywhereTimeout, packageCache,
        )
    }
)
