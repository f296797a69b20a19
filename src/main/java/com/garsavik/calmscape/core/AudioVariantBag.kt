/*
 * Hands out indices 0 until size in shuffled rounds, each index once per round, and swaps a new
 * round's first two picks if the first would repeat the previous pick.
 */
package com.garsavik.calmscape.core

import kotlin.collections.ArrayDeque
import kotlin.random.Random

/** Exhaustive no-repeat picking: every sampled variant appears once before any repeats. */
internal class AudioVariantBag(
    private val size: Int,
    private val random: Random = Random.Default,
) {
    private val bag = ArrayDeque<Int>()
    private var last = -1

    /**
     * Needing two or more indices means fresh[1] always exists for the swap.
     */
    init { require(size >= 2) }

    fun next(): Int {
        if (bag.isEmpty()) {
            val fresh = (0 until size).shuffled(random).toMutableList()
            if (fresh.first() == last) {
                fresh[0] = fresh[1].also { fresh[1] = fresh[0] }
            }
            bag.addAll(fresh)
        }
        return bag.removeFirst().also { last = it }
    }
}
