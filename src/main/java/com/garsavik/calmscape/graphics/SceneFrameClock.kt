/*
 * Supplies frame time in milliseconds, which at can pin to a fixed value for the current thread
 * while a draw block runs. Elapsed seconds are never negative, and they are capped at limit only
 * when no time is pinned.
 */
package com.garsavik.calmscape.graphics

import android.os.SystemClock
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object SceneFrameClock {
    private val frame = ThreadLocal<Long?>()

    fun nowMillis(): Long = frame.get() ?: SystemClock.uptimeMillis()
    val sampling: Boolean get() = frame.get() != null

    fun elapsed(now: Long, previous: Long, limit: Float): Float {
        val elapsed = ((now - previous) / 1000f).coerceAtLeast(0f)
        return if (sampling) elapsed else elapsed.coerceAtMost(limit)
    }

    fun <T> at(time: Long, draw: () -> T): T {
        val previous = frame.get()
        frame.set(time)
        return try {
            draw()
        } finally {
            // Restoring the earlier value lets calls to at nest.
            if (previous == null) frame.remove() else frame.set(previous)
        }
    }
}
