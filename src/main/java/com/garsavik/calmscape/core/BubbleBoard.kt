/*
 * Records when each bubble index was first popped; pop ignores repeats, and reset clears the
 * record and bumps generation. In water mode, advance drops pops older than 1.5 s; otherwise it
 * resets once count bubbles are popped and the newest pop is over 1.2 s old.
 */
package com.garsavik.calmscape.core

/** Stable bubble identities and the times they were popped. */
internal class BubbleBoard {
    private val popped = LinkedHashMap<Int, Long>()
    var generation = 0
        private set

    fun isPopped(index: Int) = index in popped
    fun poppedAt(index: Int) = popped[index]

    fun pop(index: Int, now: Long): Boolean {
        if (index in popped) return false
        popped[index] = now
        return true
    }

    fun advance(now: Long, water: Boolean, count: Int) {
        if (water) {
            popped.entries.removeAll { now - it.value > 1_500L }
            return
        }
        // Example: count 5, five pops, newest at 10_000, now 11_300 gives a reset.
        if (count <= 0 || popped.size < count) return
        val latest = popped.values.maxOrNull() ?: now
        if (now - latest > 1_200L) reset()
    }

    fun reset() {
        popped.clear()
        generation += 1
    }
}
