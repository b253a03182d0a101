/*
 * Collects Java source files related to a given file as completion context: files in the
 * directories of its own package, and files of the packages it imports. Both paths turn a package
 * name into directories through findPackageDirs. That function first matches directory paths
 * against the package's trailing components. If no path search can be built, it falls back to a
 * plain text search for the package directive. Results are cached under the package name in the
 * cache passed in. All providers arrive as arguments on each call, so the object keeps no state of
 * its own.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.common.completion.path.traverseAllProjectDirectoriesFrom
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.components
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlin.time.Duration

object JavaAiCompletionUtils {
    suspend fun <Path> collectNearbyFiles(
        fileAddress: Path,
        walkDirsHierarchy: Boolean,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        workspaceProvider: WorkspaceProvider<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: JavaPackageProvider<Path>,
        packageCache: SuspendableCache<String, List<Path>>,
    ): Flow<Path> {
        // A file without a parent directory yields an empty flow, so no search is run.
        val parentDir = fileSystemProviderSelect.parent(fileAddress)
            ?: return emptyFlow()

        // With no package name, only the file's own directory is used, and no package lookup is
        // made.
        val originalPackage = packageProvider.getPackageName(fileAddress)

        // The file's own directory comes first, followed by other directories of the same package
        val samePackageDirs = if (originalPackage == null)
            flowOf(parentDir)
        else
            findPackageDirs(
                fileAddress,
                originalPackage,
                fileSystemProviderSelect,
                fileSystemProviderRead,
                textSearchProviderPlain,
                fileSearch,
                packageProvider,
                packageCache,
            )
                .filter { it != parentDir }
                .onStart { emit(parentDir) }

        // When walking, the package directories are first fully collected with toList and used as
        // starting points for the project traversal. In either case each directory's children are
        // kept only if they are in the workspace and are not the file itself.
        return (if (walkDirsHierarchy)
            traverseAllProjectDirectoriesFrom(samePackageDirs.toList(), fileSystemProviderSelect, workspaceProvider)
        else
            samePackageDirs)
            .flatMapConcat { dir -> fileSystemProviderSelect.children(dir) }
            .filter { workspaceProvider.isInWorkspace(it) }
            .filter { it != fileAddress }
    }

    /**
     * Imports are grouped by package, and files are gathered for each package except
     * excludingPackage. A package whose directories give no files falls back to a bounded regex
     * search over the whole workspace.
     */
    suspend fun <Path> collectImportedFiles(
        fileAddress: Path,
        excludingPackage: String? = null,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        textSearchProviderRegex: TextSearchProvider.Regex<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: JavaPackageProvider<Path>,
        importsProvider: JavaImportsProvider<Path>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
        packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
    ): Flow<Path> {
        val importDirectives = importsProvider.collectImports(fileAddress)
        // Only the package names, the map keys, are used below; the simple names in the values are
        // ignored here.
        val imports = groupImportsByPackage(importDirectives).entries.asFlow()
        // flatMapMerge runs the package lookups concurrently, so files from different packages may
        // arrive interleaved.
        return imports
            .filter { (packageName, _) -> packageName != excludingPackage }
            .flatMapMerge { (packageName, _) ->
                findPackageDirs(
                    fileAddress,
                    packageName,
                    fileSystemProviderSelect,
                    fileSystemProviderRead,
                    textSearchProviderPlain,
                    fileSearch,
                    packageProvider,
                    packageCache,
                )
                    .flatMapConcat { packageDir -> fileSystemProviderSelect.children(packageDir) }
                    .onEmpty {
                        // This runs when no package directory yielded any children, including when
                        // no directory was found. It emits the files whose text declares the
                        // package, with the package name matched literally and any whitespace
                        // allowed around it, and it stops at the given limit and timeout.
                        emitAll(
                            TextSearchProvider.distinctPaths(
                                textSearchProviderRegex.searchEverywhere(
                                    "package\\s+${Regex.escape(packageName)}\\s*;",
                                    searchEverywhereLimit,
                                    searchEverywhereTimeout,
                                )
                            )
                        )
                    }
            }
    }

    /**
     * The path search is tried first with at most 50 results. The text search is used only when
     * the path search returns null, not when it returns an empty flow.
     */
    private suspend fun <Path> findPackageDirs(
        currentAddress: Path,
        packageName: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: JavaPackageProvider<Path>,
        packageCache: SuspendableCache<String, List<Path>>,
    ): Flow<Path> = (findPackageDirsByFilePathSearch(
        currentAddress,
        packageName,
        50,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        fileSearch,
        packageProvider,
    )
        ?: findPackageDirsByPackageDirectiveTextSearch(
            packageName,
            fileSystemProviderSelect,
            textSearchProviderPlain,
        ))
        .cachedIn(packageCache, packageName)

    internal suspend fun <Path> findPackageDirsByFilePathSearch(
        currentAddress: Path,
        packageName: String,
        limit: Int,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        fileSearch: FileSearchProvider<Path>,
        packageProvider: JavaPackageProvider<Path>,
    ): Flow<Path>? {
        val currentDirAddress = fileSystemProviderSelect.parent(currentAddress)
            ?: return null
        val currentPackageComponents = (packageProvider.getPackageName(currentAddress)?.split('.') ?: emptyList())
        // This counts the leading package components that have no matching directory. Example: the
        // current package com.acme.util sits in .../src/acme/util. The reversed lists [util, acme,
        // com] and [util, acme, src, ...] agree on 2 entries, so the count is 3 - 2 = 1. A file
        // without a package gives 0.
        val numberOfImaginaryPackages = currentPackageComponents.size - (
                currentPackageComponents
                    .asReversed() // We care about the end of packages
                    .zip(
                        currentDirAddress.components(fileSystemProviderSelect)
                            .asReversed()
                    )
                    .takeWhile { (packageComponent, dirComponent) -> packageComponent == dirComponent }
                    .size
                )
        // Continuing the example, an import of com.acme.io becomes [acme, io]. If the drop removes
        // every component, null is returned and the caller uses the text search.
        val targetDirComponents = packageName
            .split('.')
            .drop(numberOfImaginaryPackages) // Leading packages without matching directories are skipped
            .takeIf { it.isNotEmpty() }
            ?: return null
        // Whatever the search returns, only directories whose last components exactly equal the
        // target list are kept. For [acme, io], a directory .../src/acme/io passes, and .../src/io
        // does not.
        return fileSearch.searchFiles(targetDirComponents, FileSearchProvider.Type.Directories, limit)
            .filter { dir ->
                dir.components(fileSystemProviderSelect).takeLast(targetDirComponents.size) == targetDirComponents
            }
            .distinct()
    }

    /**
     * This matches the exact text "package X;" with a single space. Each matching file is mapped
     * to its parent directory, and files without a parent are dropped.
     */
    internal suspend fun <Path> findPackageDirsByPackageDirectiveTextSearch(
        packageName: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    ): Flow<Path> = TextSearchProvider.distinctPaths(
        textSearchProviderPlain.searchEverywhere("package $packageName;"),
    ).mapNotNull { fileSystemProviderSelect.parent(it) }

    internal suspend fun groupImportsByPackage(importDirectives: Flow<ImportedQualifiedName>): Map<String, List<String>> {
        // Splits each qualified name into its package and the declaration name
        val imports = importDirectives.mapNotNull { directive ->
            val qualifiedName = directive.name
            // For java.util.List the split gives "java.util" to "List". A name without a dot has
            // no package and is skipped.
            val separatorIndex = qualifiedName.lastIndexOf('.')
            if (separatorIndex < 0) null
            else qualifiedName.substring(0, separatorIndex) to qualifiedName.substring(separatorIndex + 1)
        }.toList()
        // Each package maps to its simple names in first-seen order, with duplicates removed
        // afterwards by distinct.
        return buildMap {
            imports.forEach { (packageName, simpleName) ->
                computeIfAbsent(packageName) { mutableListOf() }.add(simpleName)
            }
        }.mapValues { (_, imports) -> imports.distinct() }
    }
}
