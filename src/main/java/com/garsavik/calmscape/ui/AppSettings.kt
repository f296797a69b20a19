/*
 * Draws the app-wide settings screen as one scrolling column: a power save switch row, one radio
 * row per AppLanguage entry, and an about section with a credits list that stays folded until
 * asked for. The power save row reads its state from preferences and passes changes to a
 * PowerSaveReference remembered per model. The chosen language is held locally, seeded from
 * context.selectedAppLanguage(), and applied through context.applyAppLanguage.
 */
package com.garsavik.calmscape.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.calmscape.AppLanguage
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.R
import com.garsavik.calmscape.applyAppLanguage
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.selectedAppLanguage

/** App settings: power save, language, about and credits. Back returns home. */
@Composable
internal fun AppSettings(model: CalmViewModel, preferences: Preferences) {
    val context = LocalContext.current
    // Keyed on model, so the same callback object is passed to toggleable on every recomposition
    // and rebuilt only when the model changes.
    val powerSave = remember(model) { PowerSaveReference(model) }
    // Held locally so the radio mark moves as soon as the row is tapped; plain remember means it
    // is read again from the context whenever the screen is built anew.
    var language by remember { mutableStateOf(context.selectedAppLanguage()) }
    // rememberSaveable keeps the credits open or folded across configuration changes and
    // recreation.
    var credits by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(stringResource(R.string.settings_title), fontSize = 26.sp)
        Row(
            Modifier.fillMaxWidth().padding(top = 20.dp)
                .toggleable(preferences.powerSave, role = Role.Switch, onValueChange = powerSave),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.power_save))
                Text(stringResource(R.string.power_save_desc), color = Muted, fontSize = 12.sp)
            }
            // A null onCheckedChange makes the Switch display-only; input goes through the row
            // alone, so one tap is never handled twice.
            Switch(preferences.powerSave, onCheckedChange = null)
        }
        Heading(R.string.language_title)
        Text(stringResource(R.string.language_desc), color = Muted, fontSize = 12.sp)
        // One row per AppLanguage entry, each marked by comparing it with the local language
        // state.
        AppLanguage.entries.forEach { option ->
            Row(
                Modifier.fillMaxWidth().selectable(language == option, role = Role.RadioButton) {
                    // From API 33 the platform applies the language; below it the activity is recreated.
                    language = option
                    context.applyAppLanguage(option)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Display-only for the same reason as the Switch above: the selectable row takes
                // the tap.
                RadioButton(language == option, onClick = null)
                Text(stringResource(option.labelRes), Modifier.padding(start = 8.dp))
            }
        }
        Heading(R.string.about_title)
        Text(stringResource(R.string.offline_notice), color = Muted, fontSize = 12.sp)
        // Each tap flips the state, and the button label below follows it.
        TextButton(onClick = { credits = !credits }) {
            Text(stringResource(if (credits) R.string.credits_hide else R.string.credits_show))
        }
        if (credits) {
            // The four credit strings are always shown in this fixed order.
            listOf(R.string.credits_full, R.string.credits_frog, R.string.credits_pond, R.string.credits_tide).forEach {
                Text(stringResource(it), Modifier.padding(bottom = 8.dp), color = Muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun Heading(text: Int) {
    // Primary-coloured with wide top spacing; it is private, so it never clashes with the Heading
    // in SceneScreen.
    Text(stringResource(text), Modifier.padding(top = 28.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary)
}
