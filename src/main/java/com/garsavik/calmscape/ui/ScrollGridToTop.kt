/*
 * Suspends until the grid jumps, without animation, to its first item.
 */
package com.garsavik.calmscape.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun LazyGridState.scrollToTop() = scrollToItem(0)
