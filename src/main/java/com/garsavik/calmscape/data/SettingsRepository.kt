/*
 * Persists per-scene settings and one global power-save flag in a Preferences DataStore, with each
 * scene's keys formed from the scene name plus a suffix. The preferences flow turns every stored
 * snapshot into a Preferences object holding a SceneSettings for each SceneId, filling in defaults
 * for missing keys and clamping numbers into range. update reads one scene's values inside an edit
 * transaction, applies the caller's transform and writes every field back clamped. powerSave
 * writes only the global flag, and after either write the flow emits the new values.
 */
package com.garsavik.calmscape.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey as floatKey
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.preferencesDataStore
import com.garsavik.calmscape.core.ChimeStyle
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the delegate yields a single DataStore for this file name, since
 * DataStore forbids two active stores on the same file in one process.
 */
private val Context.settingsStore by preferencesDataStore(name = "calm_settings")

class SettingsRepository(context: Context) {
    // Using the application context keeps the store from holding on to whatever Context the caller
    // passed in.
    private val store = context.applicationContext.settingsStore

    val preferences: Flow<Preferences> = store.data
        .catch { error -> if (error is IOException) emit(emptyPreferences()) else throw error }
        .map { values ->
            val scenes = SceneId.entries.associateWith { scene ->
                val prefix = scene.name
                // A stored intensity of 14 reads as 10, and a missing volume reads as 0.55. Sound
                // and breath-cycle defaults come from defaultSettings(scene), so they can differ
                // per scene.
                SceneSettings(
                    palette = (values[intKey("${prefix}_palette")] ?: 0).coerceIn(0, 3),
                    intensity = (values[intKey("${prefix}_intensity")] ?: 5).coerceIn(1, 10),
                    volume = (values[floatKey("${prefix}_volume")] ?: 0.55f).coerceIn(0f, 1f),
                    sound = values[booleanKey("${prefix}_sound")] ?: defaultSettings(scene).sound,
                    haptics = values[booleanKey("${prefix}_haptics")] ?: true,
                    waterBubbles = values[booleanKey("${prefix}_water")] ?: false,
                    tool = (values[intKey("${prefix}_tool")] ?: 0).coerceIn(0, 2),
                    breathCycleSeconds = (values[intKey("${prefix}_breath_cycle")] ?: defaultSettings(scene).breathCycleSeconds).coerceIn(6, 12),
                    hourglassSeconds = (values[intKey("${prefix}_hourglass_seconds")] ?: 180).coerceIn(60, 300),
                    chimeCount = (values[intKey("${prefix}_chime_count")] ?: 3).coerceIn(1, 6),
                    chimeStyle = ChimeStyle.entries.getOrElse(values[intKey("${prefix}_chime_style")] ?: 0) { ChimeStyle.BELL },
                )
            }
            // power_save has no scene prefix, so one value covers all scenes.
            Preferences(scenes, values[booleanKey("power_save")] ?: false)
        }

    // Read, transform and write happen in one DataStore edit, which runs atomically, so concurrent
    // updates do not overwrite each other's changes.
    suspend fun update(scene: SceneId, transform: (SceneSettings) -> SceneSettings) {
        store.edit { edit ->
            val prefix = scene.name
            // Unlike the flow, these values are not clamped, so transform may see an out-of-range
            // stored number; the clamps on write bring it back into range.
            val current = SceneSettings(
                palette = edit[intKey("${prefix}_palette")] ?: 0,
                intensity = edit[intKey("${prefix}_intensity")] ?: 5,
                volume = edit[floatKey("${prefix}_volume")] ?: 0.55f,
                sound = edit[booleanKey("${prefix}_sound")] ?: defaultSettings(scene).sound,
                haptics = edit[booleanKey("${prefix}_haptics")] ?: true,
                waterBubbles = edit[booleanKey("${prefix}_water")] ?: false,
                tool = edit[intKey("${prefix}_tool")] ?: 0,
                breathCycleSeconds = edit[intKey("${prefix}_breath_cycle")] ?: defaultSettings(scene).breathCycleSeconds,
                hourglassSeconds = edit[intKey("${prefix}_hourglass_seconds")] ?: 180,
                chimeCount = edit[intKey("${prefix}_chime_count")] ?: 3,
                chimeStyle = ChimeStyle.entries.getOrElse(edit[intKey("${prefix}_chime_style")] ?: 0) { ChimeStyle.BELL },
            )
            // transform returns the whole replacement, and every field is written back, so keys
            // that were missing get their defaults stored as well.
            val next = transform(current)
            edit[intKey("${prefix}_palette")] = next.palette.coerceIn(0, 3)
            edit[intKey("${prefix}_intensity")] = next.intensity.coerceIn(1, 10)
            edit[floatKey("${prefix}_volume")] = next.volume.coerceIn(0f, 1f)
            edit[booleanKey("${prefix}_sound")] = next.sound
            edit[booleanKey("${prefix}_haptics")] = next.haptics
            edit[booleanKey("${prefix}_water")] = next.waterBubbles
            edit[intKey("${prefix}_tool")] = next.tool.coerceIn(0, 2)
            edit[intKey("${prefix}_breath_cycle")] = next.breathCycleSeconds.coerceIn(6, 12)
            edit[intKey("${prefix}_hourglass_seconds")] = next.hourglassSeconds.coerceIn(60, 300)
            edit[intKey("${prefix}_chime_count")] = next.chimeCount.coerceIn(1, 6)
            // Stored by enum position. An unknown position reads back as BELL, and reordering
            // ChimeStyle entries would change what saved values mean.
            edit[intKey("${prefix}_chime_style")] = next.chimeStyle.ordinal
        }
    }

    // Leaves every per-scene key untouched.
    suspend fun powerSave(value: Boolean) {
        store.edit { it[booleanKey("power_save")] = value }
    }
}
