package ai.grazie.code.agents.core

public fun Int.isPositive(): Boolean = this > 0

public fun Double.isPositive(): Boolean = this > 0.0

/**
 * Throws IllegalArgumentException with the result of [lazyMessage] when [value] is zero or negative.
 */
public inline fun requirePositive(value: Int, lazyMessage: () -> Any) {
    require(value.isPositive(), lazyMessage)
}
