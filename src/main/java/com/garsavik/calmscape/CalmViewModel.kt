/*
 * Holds screen state: loaded preferences, a readiness flag and the scene currently shown. Playback
 * state is read from AmbientService's shared state flow, and ambient commands go through
 * AmbientClient, while TouchAudio plays touch-driven sound. Setting changes are written to
 * SettingsRepository in a coroutine, but audio commands are sent at once, using values computed
 * from the current snapshot rather than waiting for the write to land.
 */
package com.garsavik.calmscape

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garsavik.calmscape.audio.AmbientClient
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.AmbientState
import com.garsavik.calmscape.core.Preferences
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.data.SettingsRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Keeps display state and delegates audio ownership to [AmbientService]. */
class CalmViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = SettingsRepository(application)
    /**
     * Eagerly starts collecting at construction, and Preferences() stands in until the
     * repository's first emission.
     */
    val preferences: StateFlow<Preferences> = repo.preferences
        .stateIn(viewModelScope, SharingStarted.Eagerly, Preferences())
    private val _ready = MutableStateFlow(false)
    val ready = _ready.asStateFlow()
    private val _scene = MutableStateFlow<SceneId?>(null)
    val scene = _scene.asStateFlow()
    val ambient: StateFlow<AmbientState> = AmbientService.state
    val touchAudio = TouchAudio(application)
    private val client = AmbientClient(application, viewModelScope)
    /**
     * Holds the pending debounced intensity update; scene changes and stopMini cancel it.
     */
    private var strengthJob: Job? = null

    init {
        viewModelScope.launch {
            // ready turns true only after the repository has emitted once, so screens can wait
            // instead of showing defaults.
            // preferences collects on its own, so ready also waits until it holds that emission.
            repo.preferences.first().let { loaded -> preferences.first { it == loaded } }
            _ready.value = true
        }
    }

    fun choose(next: SceneId) {
        // Cancel any pending intensity update from the previous scene.
        strengthJob?.cancel()
        touchAudio.releaseFocus()
        touchAudio.prepare(next)
        if (next.ambient) {
            // Skips re-selecting when that scene is already the ambient one; getValue throws if
            // the scene has no settings entry.
            if (ambient.value.scene != next) {
                client.select(next, preferences.value.scenes.getValue(next))
            }
        } else {
            // Opening a non-ambient scene stops any ambient playback.
            client.command(AmbientService.STOP)
        }
        _scene.value = next
    }

    fun home() {
        // Ambient audio keeps playing; only the touch audio focus is released.
        touchAudio.releaseFocus()
        _scene.value = null
    }

    fun update(scene: SceneId, change: (SceneSettings) -> SceneSettings) {
        viewModelScope.launch { repo.update(scene, change) }
    }

    fun intensity(scene: SceneId, value: Int) {
        // Built from the snapshot before the asynchronous write, because preferences would still
        // hold the old intensity at this point.
        val prefs = preferences.value.scenes.getValue(scene).copy(intensity = value)
        update(scene) { it.copy(intensity = value) }
        strengthJob?.cancel()
        strengthJob = viewModelScope.launch {
            // For example, three slider moves within 180 ms send one select with the last value,
            // while each move is still persisted.
            delay(180) // short debounce of rapid changes
            // sound follows actual playback, so changing the intensity neither starts nor stops
            // the audio.
            client.select(scene, prefs.copy(sound = ambient.value.playing))
        }
    }

    fun sound(scene: SceneId) {
        val previous = preferences.value.scenes.getValue(scene)
        if (scene.ambient) {
            // The toggle uses live playback state rather than the stored sound flag, so the two
            // cannot disagree after the service stops on its own.
            val next = !ambient.value.playing
            update(scene) { it.copy(sound = next) }
            client.select(scene, previous.copy(sound = next))
        } else {
            // Non-ambient scenes flip only the stored flag, and any touch sound that is playing is
            // stopped.
            update(scene) { it.copy(sound = !it.sound) }
            touchAudio.stop()
        }
    }

    fun toggleMini() {
        client.command(AmbientService.TOGGLE)
    }
    fun stopMini() {
        strengthJob?.cancel()
        client.command(AmbientService.STOP)
    }
    fun timer(minutes: Int) {
        client.timer(minutes)
    }
    fun accent(scene: SceneId, effect: Int, strength: Float) {
        // Accents are sent only for the scene currently on screen; late events after leaving that
        // scene are dropped.
        if (_scene.value == scene) {
            client.command(AmbientService.HIT, Bundle().apply {
                putString("scene", scene.name)
                putInt("effect", effect)
                putFloat("strength", strength)
            })
        }
    }
    fun volume(scene: SceneId, value: Float) {
        update(scene) { it.copy(volume = value) }
        // Touch scenes only persist the volume, because no ambient stream is playing for them.
        if (scene.ambient) {
            client.command(AmbientService.VOLUME, Bundle().apply {
                putFloat("volume", value)
            })
        }
    }
    fun powerSave(value: Boolean) {
        viewModelScope.launch { repo.powerSave(value) }
    }
    override fun onCleared() {
        // Both audio helpers are released before the superclass finishes clearing.
        client.close()
        touchAudio.close()
        super.onCleared()
    }
}
