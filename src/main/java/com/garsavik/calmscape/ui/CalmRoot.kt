/*
 * Chooses what the activity shows and builds the home screen. CalmRoot collects ready, scene and
 * preferences from CalmViewModel and tracks whether the lifecycle is at least STARTED. From these
 * it shows nothing before loading, then the open scene, the app settings, or Home. Home lays out a
 * lazy grid: a header, a mini player for the ambient service, group filter chips, one card per
 * visible scene, and a widget button. The foreground flag flows down to the cards and the scene
 * screen so their views can stop running. The grid state is owned here, so its scroll position
 * outlives the other screens.
 */
package com.garsavik.calmscape.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneGroup
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.widget.WidgetConfigurationActivity
import kotlinx.coroutines.launch

/** The app's content: nothing until the settings have loaded, then the open scene, the settings or home. */
@Composable
fun CalmRoot(model: CalmViewModel) {
    val ready by model.ready.collectAsState()
    val scene by model.scene.collectAsState()
    val preferences by model.preferences.collectAsState()
    // Foreground while the activity is at least started; previews and the scene pause otherwise.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state, so the first frame is already right before any lifecycle
    // event arrives.
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    DisposableEffect(lifecycle) {
        // Recomputed from currentState on every event rather than from the event itself, so any
        // event leaves the flag matching the lifecycle.
        val observer = LifecycleEventObserver { _, _ -> foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        lifecycle.addObserver(observer)
        // The effect's disposable gets both the lifecycle and the observer; the effect is rebuilt
        // if the lifecycle object changes.
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // Saveable, so the settings stay open if the activity is recreated while they are shown.
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    // Kept here so the grid keeps its place while a scene or the settings are shown.
    val grid = rememberLazyGridState()
    CalmTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val current = scene
            // The order decides precedence: an open scene wins over settingsOpen. If a scene is
            // set while the settings are open, the scene shows, and the settings come back once it
            // closes, because settingsOpen is left true.
            when {
                // Draws nothing until the preferences are ready, so no screen ever appears with
                // default values.
                !ready -> Unit
                current != null -> SceneScreen(model, current, preferences, foreground)
                settingsOpen -> {
                    // Composed only while the settings are shown, so back then clears settingsOpen
                    // instead of reaching other handlers.
                    BackHandler { settingsOpen = false }
                    AppSettings(model, preferences)
                }
                else -> Home(model, preferences, foreground, grid) { settingsOpen = true }
            }
        }
    }
}

@Composable
private fun Home(model: CalmViewModel, preferences: Preferences, foreground: Boolean, grid: LazyGridState, openSettings: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null shows every scene, otherwise one group.
    var group by rememberSaveable { mutableStateOf<SceneGroup?>(null) }
    // Recomputed on every composition; with group null the filter keeps every SceneId entry.
    val visible = SceneId.entries.filter { group == null || it.group == group }
    // Keyed on model, so every card shares one chooser that is rebuilt only with the model.
    val choose = remember(model) { ChooseSceneReference(model) }
    // Header items take the full line whatever column count the adaptive grid picks.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // The key lambda casts each item to SceneId and uses its enum name, so cards are keyed by
    // scene rather than by position.
    val key = ItemKeyMapper({ (it as SceneId).name }, visible)
    val card = HomeSceneItemContent(visible, visible, preferences, foreground, choose)
    // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows, e.g. two on a
    // 360 dp screen after padding.
    LazyVerticalGrid(
        GridCells.Adaptive(150.dp), Modifier.fillMaxSize().safeDrawingPadding(), grid,
        PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = full) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.app_name_spaced), Modifier.weight(1f), color = Muted, fontSize = 12.sp)
                    TextButton(onClick = openSettings) { Text(stringResource(R.string.settings)) }
                }
                Text(stringResource(R.string.home_headline), Modifier.padding(top = 12.dp), fontSize = 28.sp, lineHeight = 34.sp)
                Text(stringResource(R.string.home_motto), Modifier.padding(top = 6.dp), color = Muted, fontSize = 14.sp)
            }
        }
        // The mini player spans the whole line above the filter chips.
        item(span = full) { MiniPlayer(model) }
        item(span = full) {
            Column {
                // Scrolls sideways; the first chip is the null option that shows all scenes,
                // followed by one chip per SceneGroup.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (listOf(null) + SceneGroup.entries).forEach { option ->
                        FilterChip(
                            selected = group == option,
                            onClick = { group = option; scope.launch { grid.scrollToTop() } },
                            label = { Text(stringResource(option?.labelRes ?: R.string.all), fontSize = 12.sp) },
                        )
                    }
                }
                // Counts the scenes after filtering, not all scenes.
                Text(stringResource(R.string.count_items, visible.size), color = Muted, fontSize = 12.sp)
            }
        }
        // Each scene normally spans one column; when the filter leaves exactly one, it spans the
        // whole line, e.g. three columns on a wide screen.
        items(
            visible.size,
            key,
            ItemSpanMapper({ line, _ -> GridItemSpan(if (visible.size == 1) line.maxLineSpan else 1) }, visible),
            ItemContentTypeMapper(NullContentType, visible),
        ) { card(this, it) }
        item(span = full) {
            OutlinedButton(
                onClick = { WidgetConfigurationActivity.open(context, null) }, Modifier.fillMaxWidth(),
                content = SharedLabels.addWidget,
            )
        }
        // The footer is the last item and spans the full line.
        item(span = full, content = SharedLabels.homeFooter)
    }
}

/** While the ambient service holds a scene: what it plays, with play / pause and stop. */
@Composable
private fun MiniPlayer(model: CalmViewModel) {
    // Recollected here, so only the mini player recomposes when the ambient state changes.
    val ambient by model.ambient.collectAsState()
    val toggle = remember(model) { ToggleMiniReference(model) }
    val stop = remember(model) { StopMiniReference(model) }
    Row(
        Modifier.fillMaxWidth().background(Leaf, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val scene = ambient.scene
        // With no scene held, only the placeholder shows, and the early return keeps the toggle
        // and stop buttons out.
        if (scene == null) {
            Text(stringResource(R.string.no_scene_selected), Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 13.sp)
            return@Row
        }
        // The label follows the playing flag and is formatted with the held scene's title.
        val label = if (ambient.playing) R.string.ambient_now_playing else R.string.ambient_now_paused
        Text(stringResource(label, stringResource(scene.titleRes)), Modifier.weight(1f), fontSize = 13.sp)
        TextButton(onClick = toggle) { Text(stringResource(R.string.ambient_toggle), fontSize = 12.sp) }
        TextButton(onClick = stop) { Text(stringResource(R.string.ambient_stop), fontSize = 12.sp) }
    }
}
