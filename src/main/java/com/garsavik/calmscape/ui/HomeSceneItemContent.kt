/*
 * Renders one home-grid cell: it casts the slot's item to a SceneId, looks up that scene's entry
 * in prefs.scenes, and shows the wide card when exactly one scene is visible, otherwise the normal
 * full-width card.
 */
package com.garsavik.calmscape.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneId

/** The card built per grid slot; a single visible scene gets the wide card. */
internal class HomeSceneItemContent(
  private val items: List<Any?>,
  private val visible: List<SceneId>,
  private val prefs: Preferences,
  private val foreground: Boolean,
  private val onChoose: (SceneId) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    // The cast throws for any item that is not a SceneId, so only scene slots may be routed here.
    val id = items[i] as SceneId
    if (visible.size == 1) {
      WideSceneCard(
        id, prefs.scenes.getValue(id), foreground, prefs.powerSave,
        remember(onChoose, id) { WideSceneChooser(onChoose, id) },
      )
    } else {
      SceneCard(
        id, prefs.scenes.getValue(id), foreground, prefs.powerSave,
        Modifier.fillMaxWidth(),
        remember(onChoose, id) { SceneCardChooser(onChoose, id) },
      )
    }
  }
}
