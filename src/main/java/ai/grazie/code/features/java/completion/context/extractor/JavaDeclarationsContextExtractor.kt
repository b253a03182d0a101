/*
 * Builds the shared declarations extractor for Java: each file goes to the Java declarations
 * provider, and the extractor carries the JavaDeclarations context type.
 */
package ai.grazie.code.features.java.completion.context.extractor

import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.extractor.DeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider

class JavaDeclarationsContextExtractor<Path>(declarationsProvider: JavaDeclarationsProvider<Path>) :
    DeclarationsContextExtractor<Path>(contextType, { declarationsProvider.collectDeclarations(it) }) {
    companion object {
        /**
         * One value for every instance, reachable without an instance, so a ByContextTypePicker
         * can be given it.
         */
        val contextType = ContextType("JavaDeclarations")
    }
}
