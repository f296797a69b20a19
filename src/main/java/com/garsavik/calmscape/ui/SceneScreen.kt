/*
 * Runs one scene full screen: a native scene View built by sceneView inside AndroidView, with a
 * Compose overlay of controls on top. Everything is keyed on the scene, so switching scenes starts
 * from fresh state. The created view is kept in viewRef so that lifecycle handling, action buttons
 * and the update block can all reach it. Settings and power save flow into the view on each
 * recomposition through show. The hourglass pause and the breathing pause are mirrored back into
 * Compose state by callbacks set when the view is made. The overlay shows an intro, then action
 * buttons chosen by the view's type and a settings panel that writes changes through
 * CalmViewModel; hiding it also hides the system bars after a short delay.
 */
package com.garsavik.calmscape.ui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.ChimeStyle
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.soundTier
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
import com.garsavik.calmscape.graphics.birdPalettes
import com.garsavik.calmscape.graphics.relaxationPalettes
import com.garsavik.calmscape.graphics.spinnerPalettes
import com.garsavik.calmscape.graphics.tideBreathPalettes
import kotlin.math.ceil

/** One scene full screen: its view, the controls over it, its actions, settings and timer. */
@Composable
fun SceneScreen(model: CalmViewModel, scene: SceneId, preferences: Preferences, foreground: Boolean) = key(scene) {
    // Map.getValue throws when the key is absent, so preferences.scenes must hold an entry for
    // every scene that can be opened.
    val settings = preferences.scenes.getValue(scene)
    val ambient by model.ambient.collectAsState()
    // A MutableState, so SceneActions, which reads it during composition, recomposes and shows its
    // buttons once the factory has stored the view.
    val viewRef = remember { mutableStateOf<View?>(null) }
    // These flags use plain remember inside key(scene): each new scene starts with the controls
    // shown, the settings closed and the intro up, and recreation resets them.
    var controls by remember { mutableStateOf(true) }
    var settingsOpen by remember { mutableStateOf(false) }
    var intro by remember { mutableStateOf(true) }
    var sandPaused by remember { mutableStateOf(false) }
    var rhythmPaused by remember { mutableStateOf(false) }
    // Both references call home() on the model; they are remembered per model so each keeps one
    // instance.
    val back = remember(model) { BackReference(model) }
    val home = remember(model) { HomeReference(model) }
    // Always active while a scene is shown, so system back leaves the scene for home instead of
    // finishing the activity.
    BackHandler { back() }

    // BREATH pauses by freezing its view; the tide view pauses itself.
    val running = foreground && !(scene == SceneId.BREATH && rhythmPaused)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on running, so pausing BREATH or leaving the foreground disposes the old observer and
    // adds a new one that applies the new value.
    DisposableEffect(lifecycle, running) {
        // Adding the observer replays the events up to the current state, so the view turns
        // active at once when the activity is started.
        val observer = LifecycleEventObserver { _, event ->
            viewRef.value.setSceneActive(running && event.targetState.isAtLeast(Lifecycle.State.STARTED))
        }
        lifecycle.addObserver(observer)
        SceneSurfaceDisposable(lifecycle, observer, viewRef)
    }

    // With the controls hidden the system bars go too, once the controls are out of the way; home
    // gets them back.
    val view = LocalView.current
    // Null when the context is not an Activity or has no window; every use below is null-safe, so
    // the bars are then left as they are.
    val bars = remember(view) { (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) } }
    // Keyed on controls, so each show or hide reruns this effect and disposes the previous one.
    DisposableEffect(view, controls) {
        val hide = Runnable {
            // Swiping from an edge brings the hidden bars back only for a moment.
            bars?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars?.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Showing the controls shows the bars at once; hiding them posts the hide 600 ms later, so
        // the bars go only after the controls have left.
        if (controls) bars?.show(WindowInsetsCompat.Type.systemBars()) else view.postDelayed(hide, 600L)
        ImmersiveHideDisposable(view, hide)
    }
    // Keyed only on bars, so it runs when the screen leaves composition and shows the bars again
    // whatever the controls state.
    DisposableEffect(bars) { onDispose { bars?.show(WindowInsetsCompat.Type.systemBars()) } }

    Box(Modifier.fillMaxSize()) {
        // Read here because stringResource must be called from composition, while the clickable
        // below takes a plain String label.
        val breathPause = stringResource(R.string.pause_breath_access)
        // The factory runs once per AndroidView: it stores the view and wires the hourglass
        // callback into sandPaused, and the tide callback to flip rhythmPaused; update then pushes
        // rhythmPaused back to the tide view as paused.
        AndroidView(
            factory = { context ->
                sceneView(context, scene, model).also { created ->
                    viewRef.value = created
                    (created as? HourglassView)?.onPausedChanged = { sandPaused = it }
                    (created as? TideBreathView)?.onTogglePause = { rhythmPaused = !rhythmPaused }
                }
            },
            modifier = Modifier.fillMaxSize().then(
                if (scene == SceneId.BREATH) Modifier.clickable(onClickLabel = breathPause) { rhythmPaused = !rhythmPaused }
                else Modifier
            ),
            update = { sceneView ->
                sceneView.show(settings, preferences.powerSave)
                (sceneView as? TideBreathView)?.paused = rhythmPaused
            },
        )
        // With the controls hidden, only the show button is drawn; the early return skips the
        // overlay, so the scene gets touches everywhere else.
        if (!controls) {
            TextButton(onClick = { controls = true }, modifier = Modifier.align(Alignment.TopEnd).safeDrawingPadding()) {
                Text(stringResource(R.string.show_controls), color = Muted, fontSize = 12.sp)
            }
            return@Box
        }
        // The controls take no touches between them, so the scene below still gets those.
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Row(Modifier.background(Panel, RoundedCornerShape(24.dp)), verticalAlignment = Alignment.CenterVertically) {
                // Goes home just as system back does.
                IconButton(onClick = { home() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.access_back_home))
                }
                Text(stringResource(scene.titleRes), Modifier.weight(1f), fontSize = 18.sp)
                // Hiding also closes the settings, so the panel is shut when the controls come
                // back.
                TextButton(onClick = { controls = false; settingsOpen = false }) {
                    Text(stringResource(R.string.hide_controls), fontSize = 12.sp)
                }
            }
            // weight(1f, fill = false) lets the panel shrink to its content but never grow past
            // the space left under the top bar.
            Column(Modifier.weight(1f, fill = false).fillMaxWidth().background(Panel, RoundedCornerShape(24.dp)).padding(12.dp)) {
                // While the intro is up, the panel shows only it; the early return keeps the
                // settings and actions out.
                if (intro) {
                    // On entering, a word before the controls: the scene already runs behind it.
                    Text(stringResource(R.string.take_it_slow), fontSize = 18.sp)
                    Text(stringResource(scene.captionRes), Modifier.padding(vertical = 6.dp), color = Muted, fontSize = 13.sp)
                    TextButton(onClick = { intro = false }) { Text(stringResource(R.string.enter_moment)) }
                    return@Column
                }
                // Given a non-filling weight, so the settings scroll inside the panel instead of
                // pushing the action row off screen.
                if (settingsOpen) Box(Modifier.weight(1f, fill = false)) {
                    // held is true only when the ambient service holds this very scene; the panel
                    // uses it for sound and timer state.
                    SceneSettingsPanel(model, scene, settings, ambient.scene == scene, ambient.playing, ambient.remainingSeconds)
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // viewRef.value is null until the factory has run; then SceneActions matches
                    // no type and draws no buttons.
                    SceneActions(scene, viewRef.value, sandPaused, rhythmPaused) { rhythmPaused = !rhythmPaused }
                    TextButton(onClick = { settingsOpen = !settingsOpen }) { Text(stringResource(R.string.settings), fontSize = 12.sp) }
                }
            }
        }
    }
}

/** The translucent paper the controls sit on over the scene. */
private val Panel = Color(0xE6F5F2EB)

/** The scene's view as ScenePreview.create makes it, full size, with the app's audio and accents. */
private fun sceneView(context: Context, scene: SceneId, model: CalmViewModel): View {
    // Only BUBBLES, WATER, SAND, HOURGLASS, SPINNER and SLIME are given the touch audio; the other
    // views are built without it.
    val audio = model.touchAudio
    // Binds the scene, so views report accents as an effect and a strength and the model learns
    // which scene they came from.
    val accent = { effect: Int, strength: Float -> model.accent(scene, effect, strength) }
    return when (scene) {
        SceneId.WIND, SceneId.RAIN -> NatureView(context, scene, false)
        SceneId.BUBBLES -> BubbleView(context, audio, false)
        // Neither a preview nor fallback, so the water draws in a hardware layer and takes
        // touches.
        SceneId.WATER -> WaterView(context, audio, false, false)
        SceneId.BIRDS -> BirdView(context, false)
        SceneId.SAND -> SandView(context, audio, false)
        SceneId.HOURGLASS -> HourglassView(context, audio, false)
        SceneId.SPINNER -> SpinnerView(context, audio, false)
        SceneId.TIDE_BREATH -> TideBreathView(context, false)
        SceneId.NIGHT_POND -> NightPondView(context, false)
        // WIND and RAIN share NatureView, FIRE, SNOW and CHIMES share ElementIslandView, and every
        // other scene falls to RelaxationView.
        SceneId.FIRE, SceneId.SNOW, SceneId.CHIMES -> ElementIslandView(context, scene, false, accent)
        else -> RelaxationView(context, scene, false, if (scene == SceneId.SLIME) audio else null, accent)
    }
}

/** Hands the current settings and power save to whichever scene view this is. */
private fun View.show(settings: SceneSettings, powerSave: Boolean) {
    // There is no else branch, so a view of any other type gets no settings.
    when (this) {
        is NatureView -> { this.settings = settings; this.powerSave = powerSave }
        is BubbleView -> { this.settings = settings; this.powerSave = powerSave }
        is WaterView -> { this.settings = settings; this.powerSave = powerSave }
        is BirdView -> { this.settings = settings; this.powerSave = powerSave }
        is SandView -> { this.settings = settings; this.powerSave = powerSave }
        is HourglassView -> { this.settings = settings; this.powerSave = powerSave }
        is SpinnerView -> { this.settings = settings; this.powerSave = powerSave }
        is TideBreathView -> { this.settings = settings; this.powerSave = powerSave }
        is NightPondView -> { this.settings = settings; this.powerSave = powerSave }
        is ElementIslandView -> { this.settings = settings; this.powerSave = powerSave }
        is RelaxationView -> { this.settings = settings; this.powerSave = powerSave }
    }
}

@Composable
private fun SceneActions(scene: SceneId, view: View?, sandPaused: Boolean, rhythmPaused: Boolean, toggleRhythm: () -> Unit) {
    // Buttons are chosen by the view's type, and scene tells apart the scenes that share a view
    // class; a null view gets none.
    when (view) {
        is HourglassView -> {
            TextButton(onClick = view::flip, content = SharedLabels.flipHourglass)
            // The label follows sandPaused, which the hourglass updates through onPausedChanged,
            // so it stays right even when the pause comes from the view itself.
            Action(if (sandPaused) R.string.resume_sand else R.string.pause_sand, view::togglePause)
            Action(R.string.reset_hourglass, view::reset)
        }
        is NatureView -> {
            // RAIN and the land scene share NatureView but get different flip labels.
            if (scene == SceneId.RAIN) TextButton(onClick = view::flip, content = SharedLabels.flipRain)
            else Action(R.string.flip_land, view::flip)
            TextButton(onClick = view::reset, content = SharedLabels.resetView)
        }
        is ElementIslandView -> {
            if (scene == SceneId.FIRE) Action(R.string.add_wood, view::addFireLog)
            if (scene == SceneId.SNOW) TextButton(onClick = view::reset, content = SharedLabels.refreshSnow)
            TextButton(onClick = view::flipSurface, content = SharedLabels.flipVertical)
            TextButton(onClick = view::resetView, content = SharedLabels.resetView)
        }
        is RelaxationView -> when (scene) {
            SceneId.OCEAN -> {
                TextButton(onClick = view::flipSurface, content = SharedLabels.flipVertical)
                TextButton(onClick = view::resetSurface, content = SharedLabels.resetView)
            }
            // SLIME gets a reset; the remaining RelaxationView scenes get the rhythm pause, which
            // for BREATH also stops the view through running.
            SceneId.SLIME -> Action(R.string.reset_slime, view::reset)
            else -> Action(if (rhythmPaused) R.string.resume_rhythm else R.string.pause_rhythm, toggleRhythm)
        }
        is NightPondView -> {
            TextButton(onClick = view::flip, content = SharedLabels.flipPond)
            TextButton(onClick = view::reset, content = SharedLabels.resetPondView)
        }
        is SpinnerView -> {
            TextButton(onClick = view::nudge, content = SharedLabels.nudgeSpinner)
            Action(R.string.reset_spinner, view::reset)
        }
        is TideBreathView -> {
            TextButton(onClick = view::restart, content = SharedLabels.restartTide)
            // Flips rhythmPaused, which the update block hands to the tide view as paused.
            Action(if (rhythmPaused) R.string.resume_rhythm else R.string.pause_rhythm, toggleRhythm)
        }
        is BubbleView -> Action(R.string.reset_bubbles, view::reset)
        is SandView -> Action(R.string.reset_sand, view::reset)
    }
}

@Composable
private fun Action(label: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(label), fontSize = 12.sp) }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The trailing padding spaces the chips in a Choices row.
    FilterChip(selected, onClick, label = { Text(label, fontSize = 12.sp) }, modifier = Modifier.padding(end = 6.dp))
}

/** A row of choices that scrolls sideways when it is wider than the screen. */
@Composable
private fun Choices(content: @Composable RowScope.() -> Unit) {
    // Padded at the top to sit under a Heading.
    Row(Modifier.padding(top = 4.dp).horizontalScroll(rememberScrollState()), content = content)
}

@Composable
private fun Heading(label: String) {
    // Muted and small, unlike the Heading in AppSettings; both are private to their files.
    Text(label, Modifier.padding(top = 10.dp, bottom = 2.dp), color = Muted, fontSize = 12.sp)
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        // The new value is ignored; onChange flips from the current settings, so a tap always
        // inverts what is stored.
        Switch(checked, { onChange() })
    }
}

/** Settings of one scene, each shown only for the scenes whose view (or sound) reads it. */
@Composable
private fun SceneSettingsPanel(
    model: CalmViewModel, scene: SceneId, settings: SceneSettings,
    held: Boolean, playing: Boolean, remainingSeconds: Int?,
) {
    // Every change is a function of the stored settings of this scene, so updates never write a
    // stale copy.
    val update = { change: (SceneSettings) -> SceneSettings -> model.update(scene, change) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(stringResource(R.string.scene_settings), fontSize = 18.sp)
        // BUBBLES has no palette, so the whole palette section is skipped for it.
        if (scene != SceneId.BUBBLES) {
            val paletteLabel = stringResource(R.string.palette_description)
            Heading(paletteLabel)
            val colors = when (scene) {
                SceneId.BIRDS -> birdPalettes
                SceneId.SPINNER -> spinnerPalettes
                SceneId.TIDE_BREATH -> tideBreathPalettes
                else -> relaxationPalettes(scene)
            }
            Row {
                // The selected swatch gets a 3 dp border, the others 1 dp; the description numbers
                // from one, so index 2 reads as the label followed by 3.
                colors.forEachIndexed { index, color ->
                    Box(
                        Modifier.padding(end = 10.dp).size(32.dp)
                            .border(if (settings.palette == index) 3.dp else 1.dp, Color(0xFF354D40), CircleShape)
                            .padding(3.dp).background(Color(color), CircleShape)
                            .semantics { contentDescription = "$paletteLabel ${index + 1}" }
                            .selectable(settings.palette == index) { update { it.copy(palette = index) } },
                    )
                }
            }
        }
        // Only ambient scenes get intensity choices, and the model sets intensity itself rather
        // than through update.
        if (scene.ambient) {
            Heading(stringResource(scene.intensityLabelRes))
            Choices {
                // A chip is marked when the current intensity falls in the same soundTier as the
                // chip's value, not only when it equals 2, 5 or 8.
                listOf(R.string.sparse to 2, R.string.balanced to 5, R.string.abundant to 8).forEach { (label, value) ->
                    Choice(stringResource(label), soundTier(settings.intensity) == soundTier(value)) { model.intensity(scene, value) }
                }
            }
        }
        Heading(stringResource(R.string.scene_volume))
        // Local while dragging and reset when the stored volume changes; the model is told only
        // once the drag ends.
        var volume by remember(settings.volume) { mutableFloatStateOf(settings.volume) }
        val volumeLabel = stringResource(R.string.volume_for_scene, stringResource(scene.titleRes))
        Slider(
            volume, { volume = it }, Modifier.semantics { contentDescription = volumeLabel },
            onValueChangeFinished = { model.volume(scene, volume) },
        )
        // For ambient scenes, on means the service holds this scene and is playing; other scenes
        // read their own sound flag.
        val soundOn = if (scene.ambient) held && playing else settings.sound
        // BIRDS keeps one fixed label; the others say whether the sound is on or off.
        Toggle(
            stringResource(if (scene == SceneId.BIRDS) R.string.bird_sounds else if (soundOn) R.string.sound_on else R.string.sound_off),
            soundOn,
        ) { model.sound(scene) }
        // The views that hand their settings to TouchAudio.tactile, which vibrates.
        if (scene in listOf(SceneId.SAND, SceneId.SLIME, SceneId.HOURGLASS, SceneId.SPINNER)) {
            // Flips the stored flag from its current value.
            Toggle(stringResource(if (settings.haptics) R.string.haptics_on else R.string.haptics_off), settings.haptics) {
                update { it.copy(haptics = !it.haptics) }
            }
        }
        // Bubbles are bubble wrap or water; the water scene lets bubbles rise from its ripples.
        if (scene == SceneId.BUBBLES) Choices {
            // Both chips set the same flag, so exactly one of them is always marked.
            Choice(stringResource(R.string.plastic_bubbles), !settings.waterBubbles) { update { it.copy(waterBubbles = false) } }
            Choice(stringResource(R.string.calm_ripples), settings.waterBubbles) { update { it.copy(waterBubbles = true) } }
        }
        if (scene == SceneId.WATER) {
            // The same waterBubbles flag the water view reads to let bubbles rise from its
            // ripples.
            Toggle(stringResource(R.string.water_bubbles), settings.waterBubbles) { update { it.copy(waterBubbles = !it.waterBubbles) } }
        }
        // Each label's index is stored as tool, so the order of these lists is the stored value.
        val tools = when (scene) {
            SceneId.SAND -> listOf(R.string.tool_draw, R.string.tool_fine_rake, R.string.tool_smooth)
            SceneId.SLIME -> listOf(R.string.tool_soft, R.string.tool_firm, R.string.tool_springy)
            SceneId.SPINNER -> listOf(R.string.tool_light, R.string.tool_balanced, R.string.tool_steady)
            else -> emptyList()
        }
        // Scenes without tools show no tool row at all.
        if (tools.isNotEmpty()) Choices {
            tools.forEachIndexed { index, label -> Choice(stringResource(label), settings.tool == index) { update { it.copy(tool = index) } } }
        }
        if (scene == SceneId.BREATH || scene == SceneId.TIDE_BREATH) {
            // Shows the stored cycle length even when it is none of the choices, and then no chip
            // is marked.
            Heading(stringResource(R.string.seconds_round, settings.breathCycleSeconds))
            Choices {
                // The tide view keeps its cycle within 8..12 s.
                (if (scene == SceneId.TIDE_BREATH) listOf(8, 10, 12) else listOf(6, 8, 10, 12)).forEach { seconds ->
                    Choice(stringResource(R.string.seconds_short, seconds), settings.breathCycleSeconds == seconds) {
                        // Only the cycle length changes; the rest of the settings are copied.
                        update { it.copy(breathCycleSeconds = seconds) }
                    }
                }
            }
        }
        // Whole minutes show as minutes: 60, 120, 180 and 300 read as 1, 2, 3 and 5 min, while 90
        // reads as 90 s.
        if (scene == SceneId.HOURGLASS) Choices {
            listOf(60, 90, 120, 180, 300).forEach { seconds ->
                val label = if (seconds % 60 == 0) stringResource(R.string.minutes_short, seconds / 60)
                    else stringResource(R.string.seconds_short, seconds)
                Choice(label, settings.hourglassSeconds == seconds) { update { it.copy(hourglassSeconds = seconds) } }
            }
        }
        if (scene == SceneId.CHIMES) {
            Heading(stringResource(R.string.chime_count))
            // From one to six chimes, labelled by the bare number.
            Choices { (1..6).forEach { count -> Choice("$count", settings.chimeCount == count) { update { it.copy(chimeCount = count) } } } }
            Choices {
                // One chip per ChimeStyle entry, marked by equality with the stored style.
                ChimeStyle.entries.forEach { style ->
                    Choice(stringResource(style.labelRes), settings.chimeStyle == style) { update { it.copy(chimeStyle = style) } }
                }
            }
        }
        // Only ambient scenes get a timer, since it counts down the ambient service.
        if (scene.ambient) {
            Heading(stringResource(R.string.timer_title))
            Text(stringResource(R.string.timer_desc), fontSize = 12.sp)
            Choices {
                // The timer chips are never marked; 0 stands for off, and the countdown text below
                // shows the state instead.
                Choice(stringResource(R.string.timer_off), false) { model.timer(0) }
                listOf(15, 30, 45, 60).forEach { minutes -> Choice(stringResource(R.string.timer_minutes, minutes), false) { model.timer(minutes) } }
            }
            // The service counts down only the scene it holds.
            val remaining = remainingSeconds?.takeIf { held }
            // Rounded up to whole minutes, e.g. 61 s shows as 2 min; with no countdown, or when
            // another scene is held, the text shows the timer_forever string.
            Text(
                if (remaining == null) stringResource(R.string.timer_forever)
                else stringResource(R.string.minutes_short, ceil(remaining / 60.0).toInt()),
                color = Muted, fontSize = 12.sp,
            )
        }
    }
}
