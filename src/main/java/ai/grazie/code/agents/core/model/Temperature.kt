/*
 * Wraps a Double that its init check keeps within 0.0 to 1.0; outside code can reach only the MIN
 * and MAX instances.
 */
package ai.grazie.code.agents.core.model

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class Temperature private constructor(public val value: Double) {
    init {
        // The range is closed, so 0.0 and 1.0 pass, while 1.01 throws IllegalArgumentException.
        require(value in MIN_VALUE..MAX_VALUE) { "Temperature must be between 0 and 1!" }
    }

    public companion object {
        private const val MIN_VALUE: Double = 0.0
        private const val MAX_VALUE: Double = 1.0

        public val MIN: Temperature = Temperature(MIN_VALUE)
        public val MAX: Temperature = Temperature(MAX_VALUE)
    }
}
