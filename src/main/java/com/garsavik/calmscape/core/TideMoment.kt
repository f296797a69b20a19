/*
 * Breath phases, each with a full and a short cue string resource; tideBreathPhase moves through
 * them in the order listed.
 */
package com.garsavik.calmscape.core

import androidx.annotation.StringRes
import com.garsavik.calmscape.R

enum class TideMoment(
    @StringRes val cueRes: Int,
    @StringRes val shortCueRes: Int
) {
    INHALE(R.string.tide_inhale, R.string.tide_inhale_short),
    CREST(R.string.tide_hold, R.string.tide_hold_short),
    EXHALE(R.string.tide_exhale, R.string.tide_exhale_short),
    REST(R.string.tide_rest, R.string.tide_rest_short)
}
