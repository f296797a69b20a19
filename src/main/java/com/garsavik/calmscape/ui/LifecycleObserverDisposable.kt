/*
 * Serves as a DisposableEffect result that detaches a lifecycle observer, so it gets no events
 * once the effect leaves composition.
 */
package com.garsavik.calmscape.ui

import androidx.compose.runtime.DisposableEffectResult

/** Removes [observer] from [lifecycle] when disposed. */
internal class LifecycleObserverDisposable(
  private val lifecycle: androidx.lifecycle.Lifecycle,
  private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
