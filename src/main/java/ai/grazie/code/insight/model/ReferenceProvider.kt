package ai.grazie.code.insight.model

import kotlinx.coroutines.flow.Flow

/**
 * Finds the references a file makes to names declared elsewhere.
 */
interface ReferenceProvider<Path, Reference> {
    fun references(path: Path): Flow<Reference>

    /**
     * The name the reference refers to, e.g. the class name.
     */
    fun name(reference: Reference): String
}

/**
 * Finds where a reference's name is declared.
 */
interface ResolveProvider<Path, Reference> {
    /**
     * The declarations the reference may mean; none when it can not be resolved.
     */
    fun resolve(reference: Reference): Flow<SourcePosition<Path>>
}
