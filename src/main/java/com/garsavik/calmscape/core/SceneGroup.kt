/*
 * Categories of scenes, each carrying the string resource id of its label.
 */
package com.garsavik.calmscape.core

import androidx.annotation.StringRes
import com.garsavik.calmscape.R

enum class SceneGroup(@param:StringRes val labelRes: Int) {
    NATURE(R.string.group_nature),
    TOUCH(R.string.group_touch),
    RHYTHM(R.string.group_rhythm),
}
