package com.garsavik.calmscape.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import com.garsavik.calmscape.core.AudioVariantBag
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.WaterAudioMix
import com.garsavik.calmscape.core.audioEnvelope
import com.garsavik.calmscape.core.sandAudioMix
import com.garsavik.calmscape.core.spinnerAudioMix
import com.garsavik.calmscape.core.waterAudioMix
import kotlin.math.abs

/**
 * A prepared player for assets/audio/<name>.ogg, or null when the sample can't be loaded, so a
 * missing sound stays silent instead of breaking the scene.
 */
internal fun Context.samplePlayer(name: String, attributes: AudioAttributes, looping: Boolean = false): MediaPlayer? =
    runCatching {
        assets.openFd("audio/$name.ogg").use { fd ->
            MediaPlayer().apply { setAudioAttributes(attributes); setDataSource(fd); isLooping = looping; prepare() }
        }
    }.getOrNull()

/** Plays a prepared one-shot from its start at the given gain, cutting its previous tail. */
internal fun MediaPlayer.strike(gain: Float) {
    seekTo(0); setVolume(gain, gain); start()
}

/**
 * Touch sounds of the touch scenes: one-shot samples (bubble pops, slime pops, a tap click with a
 * haptic pulse) and a texture of two loops, gentle and active, whose gains come from the scene's
 * mix rule and move by [audioEnvelope]. Nothing sounds while settings.sound is off.
 */
class TouchAudio(context: Context) {
    private val context = context.applicationContext
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val vibrator = context.getSystemService(Vibrator::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    // Touch sounds are short, so other audio only ducks while a touch scene is open.
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    private val shots = mutableMapOf<String, MediaPlayer?>()
    private val popBag = AudioVariantBag(4)
    private val slimeBag = AudioVariantBag(3)
    private var textureScene: SceneId? = null
    private var loops = emptyList<MediaPlayer?>()
    private var target = WaterAudioMix(0f, 0f)
    private var gentle = 0f
    private var activeGain = 0f
    private var lastTexture = 0L
    private var lastStep = 0L
    private var stepping = false
    private val step = Runnable { step() }

    fun prepare(scene: SceneId) {
        stop()
        // Ambient scenes sound through AmbientService, which holds its own focus.
        if (scene.ambient) return
        audioManager.requestAudioFocus(focus)
        if (scene != SceneId.BUBBLES) loadTexture(scene)
    }

    fun releaseFocus() {
        audioManager.abandonAudioFocusRequest(focus)
    }

    fun pop(settings: SceneSettings) {
        if (settings.sound) shot("pop_${popBag.next()}")?.strike(settings.volume)
    }

    fun materialPop(settings: SceneSettings, strength: Float = 1f) {
        if (settings.sound) shot("slime_${slimeBag.next()}")?.strike(settings.volume * strength.coerceIn(0f, 1f))
    }

    fun tactile(settings: SceneSettings) {
        if (settings.sound) shot("tap")?.strike(settings.volume)
        if (settings.haptics) vibrator.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /** Called every frame while the finger or body moves; the gains ease toward the scene's mix. */
    fun texture(scene: SceneId, speed: Float, settings: SceneSettings) {
        if (!settings.sound) return endWater()
        if (scene != textureScene) loadTexture(scene)
        target = when (scene) {
            SceneId.SAND, SceneId.HOURGLASS -> sandAudioMix(speed, settings.volume)
            SceneId.SPINNER -> spinnerAudioMix(speed, settings.volume)
            else -> waterAudioMix(speed, settings.volume)
        }
        lastTexture = SystemClock.uptimeMillis()
        if (!stepping) { stepping = true; lastStep = lastTexture; handler.post(step) }
    }

    /** Fades the texture out. */
    fun endWater() {
        target = WaterAudioMix(0f, 0f)
    }

    /** Silences everything at once. */
    fun stop() {
        handler.removeCallbacks(step); stepping = false
        target = WaterAudioMix(0f, 0f); gentle = 0f; activeGain = 0f
        loops.forEach { it?.setVolume(0f, 0f); if (it?.isPlaying == true) it.pause() }
        shots.values.forEach { if (it?.isPlaying == true) it.pause() }
    }

    fun close() {
        stop()
        releaseFocus()
        loops.forEach { it?.release() }
        loops = emptyList(); textureScene = null
        shots.values.forEach { it?.release() }
        shots.clear()
    }

    // One-shots load on first use and stay for the next strike.
    private fun shot(name: String) = shots.getOrPut(name) { context.samplePlayer(name, attributes) }

    private fun loadTexture(scene: SceneId) {
        loops.forEach { it?.release() }
        val name = scene.name.lowercase()
        loops = listOf(context.samplePlayer("${name}_gentle", attributes, true), context.samplePlayer("${name}_active", attributes, true))
        textureScene = scene
        gentle = 0f; activeGain = 0f
    }

    /** One envelope step about every 16 ms, until both layers rest at silence. */
    private fun step() {
        val now = SystemClock.uptimeMillis()
        // A texture not renewed for 120 ms (a finger held still) fades out as on endWater.
        if (now - lastTexture > 120) target = WaterAudioMix(0f, 0f)
        val elapsed = now - lastStep
        lastStep = now
        gentle = approach(gentle, target.gentle, elapsed)
        activeGain = approach(activeGain, target.active, elapsed)
        loops.zip(listOf(gentle, activeGain)).forEach { (player, gain) ->
            player?.setVolume(gain, gain)
            if (gain > 0f && player?.isPlaying == false) player.start()
            if (gain == 0f && player?.isPlaying == true) player.pause()
        }
        stepping = gentle > 0f || activeGain > 0f || target.gentle > 0f || target.active > 0f
        if (stepping) handler.postDelayed(step, 16)
    }

    // Quick attack (40 ms), slower fade (160 ms); within 0.002 of the goal counts as there.
    private fun approach(current: Float, goal: Float, elapsed: Long): Float {
        val next = audioEnvelope(current, goal, elapsed, if (goal > current) 40f else 160f)
        return if (abs(next - goal) < .002f) goal else next
    }
}
