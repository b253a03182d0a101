package ai.grazie.code.insight.text

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A use of a name at a place in a file.
 */
data class NameReference<Path>(val name: String, val position: SourcePosition<Path>)

/**
 * Takes every capitalised identifier of a file as a reference to a type, once per name, at its
 * first place; comments and strings are not told apart.
 */
class RegexTypeReferenceProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : ReferenceProvider<Path, NameReference<Path>> {
    override fun references(path: Path): Flow<NameReference<Path>> = flow {
        val document = documentProvider.document(path) ?: return@flow
        val seen = HashSet<String>()
        documentProvider.text(document).lineSequence().forEachIndexed { line, text ->
            for (match in TYPE_NAME.findAll(text)) {
                if (seen.add(match.value)) emit(NameReference(match.value, SourcePosition(path, line, match.range.first)))
            }
        }
    }

    override fun name(reference: NameReference<Path>): String = reference.name

    private companion object {
        val TYPE_NAME = Regex("\\b[A-Z][A-Za-z0-9_]*\\b")
    }
}

/**
 * Resolves a name to the classes, interfaces, objects, enums, records, type aliases and Python
 * functions declared under it anywhere in the searched files.
 */
class DeclarationSearchResolveProvider<Path>(
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val limit: Int = 10,
    private val timeout: Duration = 5.seconds,
) : ResolveProvider<Path, NameReference<Path>> {
    override fun resolve(reference: NameReference<Path>): Flow<SourcePosition<Path>> =
        textSearchProviderRegex.searchEverywhere(
            "\\b(?:class|interface|object|enum|record|typealias|def)\\s+${Regex.escape(reference.name)}\\b",
            limit,
            timeout,
        ).map { SourcePosition(it.path, it.lineNumber - 1, it.start) }
}
