package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.common.completion.path.traverseAllProjectDirectoriesFrom
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Finds the files of a Kotlin file's package and of the packages it imports from. Kotlin does not
 * tie packages to directories, so a file found in a package directory counts only when it
 * declares that package.
 */
object KotlinAiCompletionUtils {
    /**
     * The files of the file's own directory and of the package's other directories; with
     * walkDirsHierarchy, also those of every directory around them, nearest first.
     */
    suspend fun <Path> collectNearbyFiles(
        fileAddress: Path,
        walkDirsHierarchy: Boolean,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        workspaceProvider: WorkspaceProvider<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: KotlinPackageProvider<Path>,
        packageCache: SuspendableCache<String, List<Path>>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
    ): Flow<Path> {
        val parentDir = fileSystemProviderSelect.parent(fileAddress) ?: return emptyFlow()
        val originalPackage = packageProvider.getPackageName(fileAddress)
        val samePackageDirs = if (originalPackage == null)
            flowOf(parentDir)
        else
            findPackageDirs(
                fileAddress, originalPackage, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain,
                fileSearch, packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout,
            )
                .filter { it != parentDir }
                .onStart { emit(parentDir) }
        val nearbyFiles = NearbyFilesCollector(fileSystemProviderSelect)
        return (if (walkDirsHierarchy)
            traverseAllProjectDirectoriesFrom(samePackageDirs.toList(), fileSystemProviderSelect, workspaceProvider)
        else
            samePackageDirs)
            .flatMapConcat { dir -> nearbyFiles(dir) }
            .filter { workspaceProvider.isInWorkspace(it) }
            .filter { it != fileAddress }
    }

    /**
     * The files declaring the classes, interfaces, objects and type aliases the file imports,
     * package by package, other than those of excludingPackage.
     */
    suspend fun <Path> collectImportedFiles(
        fileAddress: Path,
        excludingPackage: String?,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        textSearchProviderRegex: TextSearchProvider.Regex<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: KotlinPackageProvider<Path>,
        importsProvider: KotlinImportsProvider<Path>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
        packageCache: SuspendableCache<String, List<Path>>,
    ): Flow<Path> {
        val imports = LinkedHashMap<String, MutableList<String>>()
        importsProvider.collectImports(fileAddress).collect(GroupImportsByPackageCollector { (packageName, name) ->
            imports.getOrPut(packageName) { mutableListOf() }.let { if (name !in it) it += name }
        })
        val importedFiles = ImportedFilesCollector(
            fileAddress, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, fileSearch,
            packageProvider, packageCache, searchEverywhereLimit, searchEverywhereTimeout, textSearchProviderRegex,
        )
        return imports.entries.asFlow()
            .filter { it.key != excludingPackage }
            .flatMapMerge { importedFiles(it) }
    }

    /**
     * The directories of the package: those whose path ends as the package does (once the
     * leading packages that have no directory of their own are left out), else the directories of
     * the files found declaring the package. Cached under the package name.
     */
    suspend fun <Path> findPackageDirs(
        fileAddress: Path,
        packagePath: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: KotlinPackageProvider<Path>,
        packageCache: SuspendableCache<String, List<Path>>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
    ): Flow<Path> = flow {
        emitAll(packageCache.getOrPut(packagePath) {
            findPackageDirsByFilePathSearch(fileAddress, packagePath, fileSystemProviderSelect, fileSearch, packageProvider)
                ?.toList()
                ?.ifEmpty { null }
                ?: findPackageDirsByPackageDirectiveTextSearch(
                    packagePath, fileSystemProviderSelect, textSearchProviderPlain, packageProvider, searchEverywhereLimit, searchEverywhereTimeout,
                )
        }.asFlow())
    }

    /**
     * Null when the file has no directory or no package component is left to look for.
     */
    private suspend fun <Path> findPackageDirsByFilePathSearch(
        fileAddress: Path,
        packagePath: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: KotlinPackageProvider<Path>,
    ): Flow<Path>? {
        val currentDir = fileSystemProviderSelect.parent(fileAddress) ?: return null
        val currentPackageComponents = packageProvider.getPackageName(fileAddress)?.split('.') ?: emptyList()
        // Leading package components without a directory of their own in the file's path
        val imaginaryPackages = currentPackageComponents.size - currentPackageComponents.asReversed()
            .zip(currentDir.components(fileSystemProviderSelect).asReversed())
            .takeWhile { (packageComponent, dirComponent) -> packageComponent == dirComponent }
            .size
        val targetDirComponents = packagePath.split('.').drop(imaginaryPackages).takeIf { it.isNotEmpty() } ?: return null
        return PackageDirFilePathFlow(
            fileSearch.searchFiles(targetDirComponents, FileSearchProvider.Type.Directories, 50),
            fileSystemProviderSelect,
            targetDirComponents,
        ).distinct()
    }

    /**
     * The directories of the files whose package directive names exactly the package, from at
     * most searchEverywhereLimit matches found within searchEverywhereTimeout.
     */
    private suspend fun <Path> findPackageDirsByPackageDirectiveTextSearch(
        packagePath: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        packageProvider: KotlinPackageProvider<Path>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
    ): List<Path> {
        val dirs = LinkedHashSet<Path>()
        val toDirs = FindPackageDirsByPackageDirectiveTextSearchCollector<Path>({ dirs += it }, fileSystemProviderSelect)
        withTimeoutOrNull(searchEverywhereTimeout) {
            TextSearchProvider.distinctPaths(textSearchProviderPlain.searchEverywhere("package $packagePath").take(searchEverywhereLimit))
                .collect(PackageDirectiveFilter(toDirs, packageProvider, packagePath))
        }
        return dirs.toList()
    }
}
