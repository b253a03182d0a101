/*
 * Builds the shared declarations extractor for Kotlin: each file goes to the Kotlin declarations
 * provider, and the extractor carries the KotlinDeclarations context type.
 */
package ai.grazie.code.features.kotlin.completion.context.extractor

import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.extractor.DeclarationsContextExtractor
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider

class KotlinDeclarationsContextExtractor<Path>(declarationsProvider: KotlinDeclarationsProvider<Path>) :
    DeclarationsContextExtractor<Path>(contextType, { declarationsProvider.collectDeclarations(it) }) {
    companion object {
        /**
         * One value for every instance, reachable without an instance, so a ByContextTypePicker
         * can be given it.
         */
        val contextType = ContextType("KotlinDeclarations")
    }
}
