package ai.grazie.code.features.python.completion.context.providers

import kotlinx.coroutines.flow.Flow

/**
 * The declarations of a Python file: the signatures of its classes and functions, indented as
 * written, without bodies.
 */
interface PythonDeclarationsProvider<Path : Any> {
    suspend fun collectDeclarations(file: Path, options: Options): Flow<String>

    /**
     * includePrivate: also names that start with an underscore (dunder names such as __init__
     * are always taken).
     */
    data class Options(val includePrivate: Boolean = false)
}
