/*
 * Lists the chime styles, each tied to the string resource that labels it.
 */
package com.garsavik.calmscape.core

import androidx.annotation.StringRes
import com.garsavik.calmscape.R

enum class ChimeStyle(@param:StringRes val labelRes: Int) {
    BELL(R.string.chime_bell),
    GLASS(R.string.chime_glass),
    BAMBOO(R.string.chime_bamboo),
    TUBES(R.string.chime_tubes),
}
