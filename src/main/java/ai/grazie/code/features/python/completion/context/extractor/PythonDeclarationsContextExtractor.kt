/*
 * Binds a Python declarations provider and fixed options to the shared declarations extractor,
 * which receives each path's declarations under the PythonDeclarations context type.
 */
package ai.grazie.code.features.python.completion.context.extractor

import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.extractor.DeclarationsContextExtractor
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider

class PythonDeclarationsContextExtractor<Path : Any>(
    declarationsProvider: PythonDeclarationsProvider<Path>,
    options: PythonDeclarationsProvider.Options,
) : DeclarationsContextExtractor<Path>(contextType, { declarationsProvider.collectDeclarations(it, options) }) {
    companion object {
        /**
         * A companion value can be passed to the superclass constructor, where instance members
         * cannot yet be used.
         */
        val contextType = ContextType("PythonDeclarations")
    }
}
