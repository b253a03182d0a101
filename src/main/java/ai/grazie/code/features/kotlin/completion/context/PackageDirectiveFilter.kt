/*
 * Decorates a downstream FlowCollector so that each emitted value is checked against packageName
 * and is either forwarded unchanged or silently dropped, which filters a flow while it is being
 * collected.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import kotlinx.coroutines.flow.FlowCollector

class PackageDirectiveFilter<T>(private val collector: FlowCollector<T>,
                                private val packageProvider: KotlinPackageProvider<T>,
                                private val packageName: String) : FlowCollector<T> {
    /**
     * Forwards only values whose package equals packageName exactly; files in subpackages are
     * dropped.
     */
    override suspend fun emit(value: T) {
        // The provider is queried once for every emitted value, with no caching in this class.
        val packageNameOfValue = packageProvider.getPackageName(value)
        if (packageNameOfValue == packageName)
            collector.emit(value)
    }
}
