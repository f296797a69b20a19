/*
 * Builds the view that shows a given scene as a preview and reports which scenes move. Every
 * branch of create passes a trailing true argument to its view's constructor and assigns a copy of
 * the settings with the fourth and fifth values forced to false. WIND and RAIN share one view
 * type, as do FIRE, SNOW and CHIMES, and any scene that is not listed, SLIME among them, falls
 * back to RelaxationView.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.view.View
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings

object ScenePreview {
    /**
     * False only for SAND and SLIME.
     */
    fun hasMotion(scene: SceneId) = scene != SceneId.SAND && scene != SceneId.SLIME

    fun create(context: Context, scene: SceneId, settings: SceneSettings): View {
        // Previews run with the first two boolean settings switched off.
        val localSettings = settings.copy(settings.component1(), settings.component2(), settings.component3(), false, false)
        return when (scene) {
            SceneId.WIND, SceneId.RAIN -> NatureView(context, scene, true).also { it.settings = localSettings }
            SceneId.BUBBLES -> BubbleView(context, null, true).also { it.settings = localSettings }
            SceneId.WATER -> WaterView(context, null, true, true).also { it.settings = localSettings }
            SceneId.BIRDS -> BirdView(context, true).also { it.settings = localSettings }
            SceneId.SAND -> SandView(context, null, true).also { it.settings = localSettings }
            SceneId.HOURGLASS -> HourglassView(context, null, true).also { it.settings = localSettings }
            SceneId.SPINNER -> SpinnerView(context, null, true).also { it.settings = localSettings }
            SceneId.TIDE_BREATH -> TideBreathView(context, true).also { it.settings = localSettings }
            SceneId.NIGHT_POND -> NightPondView(context, true).also { it.settings = localSettings }
            SceneId.FIRE, SceneId.SNOW, SceneId.CHIMES -> ElementIslandView(context, scene, true).also { it.settings = localSettings }
            else -> RelaxationView(context, scene, true).also { it.settings = localSettings }
        }
    }
}
