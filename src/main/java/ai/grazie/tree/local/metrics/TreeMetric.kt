/*
 * Base for metrics that are fed one target/prediction tree pair per update.
 */
package ai.grazie.tree.local.metrics

import ai.grazie.tree.model.SentenceWithTreeDependencies

abstract class TreeMetric {
    abstract fun update(target: SentenceWithTreeDependencies, prediction: SentenceWithTreeDependencies)
}
