/*
 * Holds a token's text plus an optional dep and head, both null by default.
 */
package ai.grazie.tree.local.metrics

data class TreeTestToken(
    val text: String,
    val dep: String? = null,
    val head: String? = null
)
