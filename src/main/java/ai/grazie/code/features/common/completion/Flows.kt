package ai.grazie.code.features.common.completion

import ai.grazie.code.features.common.ImportedQualifiedName
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList

/**
 * The elements of this flow, collected once per key and replayed from the cache while it keeps
 * them.
 */
fun <K : Any, T> Flow<T>.cachedIn(cache: SuspendableCache<K, List<T>>, key: K): Flow<T> = flow {
    emitAll(cache.getOrPut(key) { this@cachedIn.toList() }.asFlow())
}

/**
 * Each element once, in the order first seen.
 */
fun <T> Flow<T>.distinct(): Flow<T> = flow {
    val seen = HashSet<T>()
    collect { if (seen.add(it)) emit(it) }
}

/**
 * The text of the document at path, or null when there is none.
 */
suspend fun <Path, Document> DocumentProvider<Path, Document>.textOf(path: Path): String? =
    document(path)?.let { text(it).toString() }

/**
 * The first group of the first match of regex in the document at path.
 */
suspend fun <Path, Document> DocumentProvider<Path, Document>.firstGroupOf(path: Path, regex: Regex): String? =
    textOf(path)?.let { regex.find(it)?.groupValues?.get(1) }

/**
 * The qualified names the first matched groups of regex's matches in the document at path give, in
 * order.
 */
suspend fun <Path, Document> DocumentProvider<Path, Document>.qualifiedNamesOf(path: Path, regex: Regex): Flow<ImportedQualifiedName> {
    val text = textOf(path) ?: return emptyFlow()
    return regex.findAll(text).map { it.groupValues.drop(1).first(String::isNotEmpty) }.map { ImportedQualifiedName(it.split('.'), it) }.asFlow()
}

/**
 * The lines of the document at path that regex finds something in, each cut before its body or
 * initialiser.
 */
suspend fun <Path, Document> DocumentProvider<Path, Document>.declarationLinesOf(path: Path, regex: Regex): Flow<String> {
    val text = textOf(path) ?: return emptyFlow()
    return text.lineSequence()
        .filter { regex.containsMatchIn(it) }
        .map { it.substringBefore('{').substringBefore(" = ").trimEnd().removeSuffix(";") }
        .asFlow()
}
