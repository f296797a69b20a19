package com.garsavik.calmscape.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Removes the pending hide callback from [view] when disposed. */
internal class ImmersiveHideDisposable(private val view: View, private val hide: Runnable) : DisposableEffectResult {
  /**
   * Drops any pending hide so it cannot run on the view after disposal.
   */
  override fun dispose() {
    view.removeCallbacks(hide)
  }
}
