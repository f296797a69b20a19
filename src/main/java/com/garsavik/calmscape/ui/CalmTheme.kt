package com.garsavik.calmscape.ui

import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garsavik.calmscape.graphics.BirdView
import com.garsavik.calmscape.graphics.BubbleView
import com.garsavik.calmscape.graphics.ElementIslandView
import com.garsavik.calmscape.graphics.HourglassView
import com.garsavik.calmscape.graphics.NatureView
import com.garsavik.calmscape.graphics.NightPondView
import com.garsavik.calmscape.graphics.RelaxationView
import com.garsavik.calmscape.graphics.SandView
import com.garsavik.calmscape.graphics.SpinnerView
import com.garsavik.calmscape.graphics.TideBreathView
import com.garsavik.calmscape.graphics.WaterView

/** Secondary text: captions, hints and the footer. */
val Muted = Color(0xFF727F72)
internal val Paper = Color(0xFFF5F2EB)
internal val Leaf = Color(0xFFE4EADD)

/** The palette the widget picker uses too, so the app and its widget screens match. */
@Composable
fun CalmTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF638471), background = Paper, onBackground = Color(0xFF354D40),
            surface = Paper, onSurface = Color(0xFF354D40), secondaryContainer = Leaf,
        ),
        content = content,
    )
}

/** Starts or stops a scene view's frame loop, whichever view ScenePreview made; null does nothing. */
fun View?.setSceneActive(active: Boolean) {
    when (this) {
        is NatureView -> this.active = active
        is BubbleView -> this.active = active
        is WaterView -> this.active = active
        is BirdView -> this.active = active
        is SandView -> this.active = active
        is HourglassView -> this.active = active
        is SpinnerView -> this.active = active
        is TideBreathView -> this.active = active
        is NightPondView -> this.active = active
        is ElementIslandView -> this.active = active
        is RelaxationView -> this.active = active
    }
    this?.invalidate()
}

/** Hands the power save setting to a scene view (it lowers its frame rate); null does nothing. */
fun View?.setScenePowerSave(powerSave: Boolean) {
    when (this) {
        is NatureView -> this.powerSave = powerSave
        is BubbleView -> this.powerSave = powerSave
        is WaterView -> this.powerSave = powerSave
        is BirdView -> this.powerSave = powerSave
        is SandView -> this.powerSave = powerSave
        is HourglassView -> this.powerSave = powerSave
        is SpinnerView -> this.powerSave = powerSave
        is TideBreathView -> this.powerSave = powerSave
        is NightPondView -> this.powerSave = powerSave
        is ElementIslandView -> this.powerSave = powerSave
        is RelaxationView -> this.powerSave = powerSave
    }
}
