/*
 * Supplies retry-delay log text, reading the shared mutable delay only when invoked, so later
 * changes to it show up.
 */
package ai.grazie.code.agents.ideformer.daemon

import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class BackoffRetryDelayMessage(private val delayMillis: Ref.LongRef) : () -> String {
    override fun invoke(): String {
        // Seconds are truncated, so 2500 ms prints as 2 and 999 ms as 0.
        return "Retrying after ${delayMillis.element.toDuration(DurationUnit.MILLISECONDS).inWholeSeconds} seconds..."
    }
}
