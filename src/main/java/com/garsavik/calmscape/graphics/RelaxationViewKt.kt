package com.garsavik.calmscape.graphics

import com.garsavik.calmscape.core.SceneId

/**
 * Four colors per scene, stored as signed ARGB ints, so negative values have full alpha. Unlisted
 * scenes share the last set.
 */
fun relaxationPalettes(scene: SceneId): IntArray = when (scene) {
    SceneId.OCEAN -> intArrayOf(-8869209, -7558465, -6312043, -5858130)
    SceneId.FIRE -> intArrayOf(-3500953, -3890057, -4749702, -5467768)
    SceneId.SAND -> intArrayOf(-2833765, -3624288, -3815506, -4404790)
    SceneId.HOURGLASS -> intArrayOf(-3035277, -3761528, -6574439, -5984310)
    SceneId.CHIMES -> intArrayOf(-7494004, -6376006, -4018811, -5268306)
    SceneId.SNOW -> intArrayOf(-5849915, -5391958, -4410684, -3621976)
    SceneId.SLIME -> intArrayOf(-3104594, -5980243, -6309426, -4807224)
    else -> intArrayOf(-5004345, -6900052, -3492987, -6309941)
}
