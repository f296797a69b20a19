/*
 * Checks TouchAudio's one-shot and looping sounds as the touch scenes' views drive them. Every
 * MediaPlayer created is recorded in creation order with 80 ms of media. playing() lists the
 * shadows in STARTED state, so a count taken right after a gesture is the sounds that gesture
 * started. The main looper is idled by hand, which lets short clips finish and lets fades advance
 * between checks.
 */
package com.garsavik.calmscape.audio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import com.garsavik.calmscape.core.spinnerAudioMix
import com.garsavik.calmscape.graphics.BubbleView
import com.garsavik.calmscape.graphics.SpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun watchPlayers() {
        // The 80 ms duration keeps each pop short, so a 200 ms idle is enough to see it end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(80, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun playing() = players.map { shadowOf(it) }.filter { it.state == State.STARTED }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each swipe is down, move and up at one height, from x 0 to x 240, crossing the full 240 px
     * width of the view.
     */
    private fun swipe(view: View, y: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 240f, MotionEvent.ACTION_UP to 240f).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    @Test
    fun swipeAcrossBubblesPlaysOnePopPerPoppedBubble() {
        val audio = TouchAudio(app).apply { prepare(SceneId.BUBBLES) }
        val settings = defaultSettings(SceneId.BUBBLES).copy(volume = .4f)
        val view = BubbleView(app, audio, false).also { it.settings = settings }
        FrameLayout(app).addView(view)
        view.layout(0, 0, 240, 240)
        view.draw(Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)))

        swipe(view, 30f) // the first row holds 4 bubbles
        assertEquals(4, playing().size)
        // Each pop plays at the scene's own volume, .4.
        assertTrue(playing().all { it.leftVolume == .4f })
        // Idling past the 80 ms clips stops the first pops, so the next count only sees new
        // sounds.
        idle(200)
        swipe(view, 30f) // already popped: no sound
        assertEquals(0, playing().size)

        // With sound off the row at y 90 still pops, but silently; turning sound back on must not
        // replay those bubbles.
        view.settings = settings.copy(sound = false)
        swipe(view, 90f)
        view.settings = settings
        swipe(view, 90f) // popped silently before
        assertEquals(0, playing().size)
    }

    @Test
    fun spinnerNudgeClicksAndBuzzesAndItsTextureFollowsTheMix() {
        val audio = TouchAudio(app).apply { prepare(SceneId.SPINNER) }
        val settings = defaultSettings(SceneId.SPINNER).copy(volume = .8f)
        // One nudge plays one click and starts the vibrator.
        SpinnerView(app, audio, false).apply { this.settings = settings }.nudge()
        assertEquals(1, playing().size)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        // The looping players are destructured in creation order as gentle and active, which needs
        // at least two of them.
        val (gentle, active) = players.filter { it.isLooping }.map { shadowOf(it) }
        // Twenty calls 16 ms apart, about one frame each, give the loop volumes time to settle on
        // the mix for .3 at volume .8.
        repeat(20) { audio.texture(SceneId.SPINNER, .3f, settings); idle(16) }
        val mix = spinnerAudioMix(.3f, .8f)
        assertEquals(mix.gentle, gentle.leftVolume, .01f)
        assertEquals(mix.active, active.leftVolume, .01f)
        assertTrue(gentle.state == State.STARTED && active.state == State.STARTED)

        // endWater fades the loops: after 40 ms gentle sits between .01 and 90% of its mix level,
        // not at zero.
        audio.endWater()
        idle(40)
        assertTrue(gentle.leftVolume in .01f..mix.gentle * .9f) // fading, not cut
        // After two seconds both loops are silent and paused rather than stopped.
        idle(2000)
        assertEquals(0f, gentle.leftVolume + active.leftVolume)
        assertTrue(gentle.state == State.PAUSED && active.state == State.PAUSED)
    }
}
