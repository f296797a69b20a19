package com.garsavik.calmscape.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.garsavik.calmscape.core.SceneId

/**
 * The accent layer over the ambient loop: a chime note per effect index, a log dropped on the
 * fire, snow strokes. Each accent sounds at its strength times the engine volume and follows that
 * volume while it rings.
 */
class AmbientAccents(context: Context) {
    private val context = context.applicationContext
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private var scene: SceneId? = null
    private var players = emptyList<MediaPlayer?>()
    private var strengths = FloatArray(0)

    /** Loads the scene's samples; scenes without accents load none. */
    fun prepare(scene: SceneId) {
        if (scene == this.scene) return
        close()
        val names = when (scene) {
            SceneId.CHIMES -> List(6) { "chime_$it" }
            SceneId.FIRE -> listOf("log")
            SceneId.SNOW -> List(3) { "snow_$it" }
            else -> emptyList()
        }
        players = names.map { context.samplePlayer(it, attributes) }
        strengths = FloatArray(names.size)
        this.scene = scene
    }

    fun hit(scene: SceneId, effect: Int, strength: Float, volume: Float) {
        if (scene != this.scene) return
        val player = players.getOrNull(effect) ?: return
        strengths[effect] = strength.coerceIn(0f, 1f)
        player.strike(strengths[effect] * volume)
    }

    fun volume(v: Float) {
        players.forEachIndexed { i, player -> if (player?.isPlaying == true) player.setVolume(strengths[i] * v, strengths[i] * v) }
    }

    fun stop() {
        players.forEach { if (it?.isPlaying == true) it.pause() }
    }

    fun close() {
        players.forEach { it?.release() }
        players = emptyList()
        scene = null
    }
}
