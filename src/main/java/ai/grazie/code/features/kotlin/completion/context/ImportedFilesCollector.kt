/*
 * Finds the files that declare given names in a given Kotlin package, leaving out the current
 * file. The collector is called with one package path and its declaration names. It builds a regex
 * for a class, interface, object or typealias declaring any of those names and gets candidate
 * directories from KotlinAiCompletionUtils.findPackageDirs. It then searches those directories
 * concurrently through importedFilesTransform, drops duplicate paths and keeps only files whose
 * own package name matches.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapMerge
import kotlin.time.Duration

internal class ImportedFilesCollector<Path>(
    private val fileAddress: Path,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>>,
    private val searchEverywhereLimit: Int,
    private val searchEverywhereTimeout: Duration,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
) {
    suspend operator fun invoke(entry: Map.Entry<String, List<String>>): Flow<Path> {
        val (packagePath, declarationNames) = entry
        // A single name is used as is, while several become a non-capturing alternation: ["Foo",
        // "Bar"] gives "(?:Foo|Bar)", so the pattern is
        // "\b(?:class|interface|object|typealias)\s+(?:Foo|Bar)\b".
        val declarationNamesPattern = if (declarationNames.size == 1) declarationNames.single()
        else declarationNames.joinToString("|", "(?:", ")")
        val anyDeclarationPattern = Regex("\\b(?:class|interface|object|typealias)\\s+$declarationNamesPattern\\b")

        val packageDirs =
            KotlinAiCompletionUtils.findPackageDirs(
                fileAddress,
                packagePath,
                fileSystemProviderSelect = fileSystemProviderSelect,
                fileSystemProviderRead = fileSystemProviderRead,
                textSearchProviderPlain = textSearchProviderPlain,
                fileSearch = fileSearch,
                packageProvider = packageProvider,
                packageCache = packageCache,
                searchEverywhereLimit = searchEverywhereLimit,
                searchEverywhereTimeout = searchEverywhereTimeout,
            )

        // The with block brings distinctPaths into scope, and flatMapMerge lets results from
        // several directories interleave. The later filters drop the file being completed and any
        // match whose declared package differs from packagePath, since a directory may hold files
        // of other packages.
        return with(TextSearchProvider) {
            packageDirs
                .flatMapMerge(transform = importedFilesTransform(textSearchProviderRegex, anyDeclarationPattern))
                .distinctPaths()
        }
            .filter { it != fileAddress }
            .filter { packageProvider.getPackageName(it) == packagePath }
    }
}
