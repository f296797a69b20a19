/*
 * Reads and writes scene settings through SettingsRepository, with the shared store wiped before
 * each test. Each read takes the current snapshot with preferences.first(), after writes that go
 * through the repository or straight into the raw DataStore. This shows that defaults, clamping
 * and per-scene separation are applied when values are read.
 */
package com.garsavik.calmscape.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import android.content.Context
import com.garsavik.calmscape.clearSettings
import com.garsavik.calmscape.settingsStore
import com.garsavik.calmscape.core.ChimeStyle
import com.garsavik.calmscape.core.SceneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This repository writes to the same store that clearSettings and settingsStore reach.
     */
    private val repo = SettingsRepository(context)

    @Before
    fun clear() = clearSettings(context)

    @Test
    fun defaultsFollowTheScene() = runBlocking {
        val scenes = repo.preferences.first().scenes
        // The map holds an entry for every scene even when nothing is stored.
        assertEquals(SceneId.entries.toSet(), scenes.keys)
        assertTrue(scenes.getValue(SceneId.RAIN).sound)
        // rhythm scenes start silent
        assertFalse(scenes.getValue(SceneId.BREATH).sound)
        assertFalse(scenes.getValue(SceneId.TIDE_BREATH).sound)
    }

    @Test
    fun updateIsReadBackClampedAndPowerSaveIsGlobal() = runBlocking {
        repo.update(SceneId.CHIMES) { it.copy(chimeCount = 9, chimeStyle = ChimeStyle.entries.last(), volume = 0.3f) }
        repo.powerSave(true)
        val prefs = repo.preferences.first()
        val chimes = prefs.scenes.getValue(SceneId.CHIMES)
        // A stored chime count of 9 comes back as 6, so 6 is the upper limit.
        assertEquals(6, chimes.chimeCount)
        assertEquals(ChimeStyle.entries.last(), chimes.chimeStyle)
        assertEquals(0.3f, chimes.volume)
        // Rain keeps its .55 default, so an update touches only the scene it names, while
        // powerSave is one flag for all scenes.
        assertEquals(0.55f, prefs.scenes.getValue(SceneId.RAIN).volume)
        assertTrue(prefs.powerSave)
    }

    @Test
    fun outOfRangeStoredValuesAreClampedOnRead() = runBlocking {
        // Raw keys of the form "<SCENE>_intensity" bypass update, so only the read path can clamp
        // them: 42 becomes 10, −1 becomes 0, and an unknown style index 99 falls back to BELL.
        settingsStore(context).edit {
            it[intPreferencesKey("OCEAN_intensity")] = 42
            it[floatPreferencesKey("OCEAN_volume")] = -1f
            it[intPreferencesKey("OCEAN_chime_style")] = 99
        }
        val ocean = repo.preferences.first().scenes.getValue(SceneId.OCEAN)
        assertEquals(10, ocean.intensity)
        assertEquals(0f, ocean.volume)
        assertEquals(ChimeStyle.BELL, ocean.chimeStyle)
    }
}
