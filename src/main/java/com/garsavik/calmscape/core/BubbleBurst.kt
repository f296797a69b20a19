/*
 * Groups a bubble's compression, shell and burst alphas, burst progress and rebirth value.
 */
package com.garsavik.calmscape.core

data class BubbleBurst(
    val compression: Float,
    val shellAlpha: Float,
    val burst: Float,
    val burstAlpha: Float,
    val rebirth: Float,
)
