package com.garsavik.calmscape.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer and marks the scene view inactive when disposed. */
internal class SceneSurfaceDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val viewRef: MutableState<View?>,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    // Runs even when viewRef holds null, since setSceneActive takes a nullable View receiver.
    viewRef.value.setSceneActive(false)
  }
}
