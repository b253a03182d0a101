/*
 * Holds the common strategy settings, one path collector's settings and the declaration options;
 * by default the options leave out underscore names other than dunder names such as __init__.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider

data class PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration = ContextCollectionStrategy.Configuration(),
    val pathCollectorConfiguration: PathCollector.Configuration = PathCollector.Configuration(),
    val declarationOptions: PythonDeclarationsProvider.Options = PythonDeclarationsProvider.Options(),
)
