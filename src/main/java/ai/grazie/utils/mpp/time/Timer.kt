/*
 * Takes a monotonic time mark in start() and reports the time since then, unaffected by changes to
 * the wall clock.
 */
package ai.grazie.utils.mpp.time

import kotlin.time.Duration
import kotlin.time.TimeSource

/** Measures the time since [start]. */
class Timer private constructor(private val mark: TimeSource.Monotonic.ValueTimeMark) {
    fun elapsed(): Elapsed = Elapsed(mark.elapsedNow())

    class Elapsed(val duration: Duration) {
        val millis: Long
            get() = duration.inWholeMilliseconds
    }

    companion object {
        fun start(): Timer = Timer(TimeSource.Monotonic.markNow())
    }
}
