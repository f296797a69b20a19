/*
 * Drives the ambient playback service through the view model and checks two things: what the
 * service's media session player plays, and what AmbientService.state reports. Before each test,
 * the stored settings are cleared and every shadow MediaPlayer is set to report 1500 ms of media.
 * Each MediaPlayer is also recorded as an accent player, a service is hosted, and the model is
 * awaited until ready. The service works on other threads and on the main looper's clock, so every
 * check after a model call goes through runUntil rather than asserting at once. The service is
 * destroyed after each test, ending its session.
 */
package com.garsavik.calmscape.audio

import android.content.ComponentName
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.clearSettings
import com.garsavik.calmscape.hostAmbientService
import com.garsavik.calmscape.core.SceneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import kotlin.math.roundToLong

@RunWith(RobolectricTestRunner::class)
class AmbientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val name = ComponentName(app, AmbientService::class.java)
    private val accentPlayers = mutableListOf<MediaPlayer>()
    private lateinit var service: ServiceController<AmbientService>
    private lateinit var model: CalmViewModel

    @Before
    fun bind() {
        // The rain_mid tier and the .55 volumes asserted below rest on these cleared defaults, not
        // on anything a test writes.
        clearSettings(app) // intensity 5, volume .55
        // MediaInfo takes a duration and a preparation delay, so each player has 1500 ms of media
        // and prepares with no wait.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        // Players are appended in creation order, so an index into accentPlayers names the n-th
        // player the app created.
        ShadowMediaPlayer.setCreateListener { player, _ -> accentPlayers += player }
        service = hostAmbientService(app)
        model = CalmViewModel(app)
        // Model calls are only made once the model reports ready, so choose is not issued before
        // settings are loaded.
        runUntil { model.ready.value }
    }

    @After
    fun unbind() {
        service.destroy()
    }

    private val state get() = AmbientService.state.value
    /**
     * single() fails if the service holds no session or more than one.
     */
    private val player get() = service.get().sessions.single().player
    /**
     * With no current item this yields the string "null", so an endsWith check simply keeps
     * waiting instead of throwing.
     */
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()

    /** Runs the main looper (and with it the app's clock) until [done], letting other threads work. */
    private fun runUntil(done: () -> Boolean) {
        // The limit is real wall-clock time, while each pass moves the looper's simulated clock on
        // by only 10 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; state $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short real sleep gives the player's other threads a chance to post their results
            // back to the main looper.
            Thread.sleep(2)
        }
    }

    /**
     * An accent counts as struck while its shadow player is in STARTED state.
     */
    private fun struck() = accentPlayers.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    @Test
    fun chooseRainPlaysItAndTheMiniPlayerTogglesAndChangesTier() {
        model.choose(SceneId.RAIN)
        runUntil { state.scene == SceneId.RAIN && state.playing }
        assertEquals("asset:///audio/rain_mid.ogg", uri()) // the stored intensity, 5
        assertTrue(player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        model.toggleMini()
        runUntil { !state.playing }
        assertEquals(SceneId.RAIN, state.scene)
        model.toggleMini()
        runUntil { state.playing }
        // Intensity 2 falls in the soft tier and 9 in the strong tier, so each change swaps the
        // loaded file, and playback must come back after the swap.
        model.intensity(SceneId.RAIN, 2)
        runUntil { uri().endsWith("rain_soft.ogg") && state.playing }
        model.intensity(SceneId.RAIN, 9)
        runUntil { uri().endsWith("rain_strong.ogg") && state.playing }
    }

    @Test
    fun timerPausesWhenItRunsOutAndStopOrATouchSceneEndsTheSound() {
        model.choose(SceneId.RAIN)
        runUntil { state.playing }
        // 15 minutes is 900_000 ms on the elapsed-realtime clock, and the 500 ms tolerance covers
        // looper steps already taken.
        model.timer(15)
        runUntil { state.timerEndElapsedRealtime != null }
        assertEquals(SystemClock.elapsedRealtime() + 900_000.0, state.timerEndElapsedRealtime!!.toDouble(), 500.0)
        // Idling 15 simulated minutes runs the timer out: it clears its end and pauses, but keeps
        // the scene.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        runUntil { state.timerEndElapsedRealtime == null }
        assertFalse(state.playing)
        assertEquals(SceneId.RAIN, state.scene)
        model.stopMini()
        runUntil { state.scene == null }

        model.choose(SceneId.RAIN)
        runUntil { state.playing }
        // Choosing the bubbles scene ends the ambient sound entirely, leaving no scene and no
        // playback.
        model.choose(SceneId.BUBBLES)
        runUntil { state.scene == null && !state.playing }
    }

    @Test
    fun aTimerRunningOutDuringATierSwitchLeavesTheNewTierPausedAndReadyToResume() {
        model.choose(SceneId.RAIN)
        runUntil { state.playing }
        model.timer(15)
        runUntil { state.timerEndElapsedRealtime != null }
        val end = state.timerEndElapsedRealtime!!
        fun idleUntil(time: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - SystemClock.elapsedRealtime()))
        idleUntil(end - 3_000)
        // In its last 5 s the timer lowers the volume at each 200 ms tick, which tells when they fall.
        val lastTick = end - (player.volume / .55f * 5_000).roundToLong()
        // Rounding up to whole 200 ms ticks finds the first tick at or after end; with the example
        // above that is end − 3100 + 3200, or end + 100.
        val expiry = lastTick + (end - lastTick + 199) / 200 * 200
        // The switch waits out the 180 ms debounce, then fades out for 180 ms: the timer runs out midway.
        idleUntil(expiry - 270)
        model.intensity(SceneId.RAIN, 2)
        runUntil { uri().endsWith("rain_soft.ogg") && state.timerEndElapsedRealtime == null }
        // The new soft file is loaded but left paused, and one toggle is enough to resume it.
        assertFalse(state.playing)
        model.toggleMini()
        runUntil { state.playing }
    }

    @Test
    fun accentsReachOnlyTheSceneOnScreenAndExternalControlsFade() {
        model.choose(SceneId.CHIMES)
        // The check waits for full volume so that the fade-in is over and .55 is the base the
        // accent scales.
        runUntil { state.playing && player.volume == .55f }
        model.accent(SceneId.CHIMES, 2, .5f)
        runUntil { struck().isNotEmpty() }
        assertEquals(listOf(accentPlayers[2]), struck()) // chime note 2 of the 6 loaded
        // An accent plays at its strength times the scene volume: .5 × .55 = .275.
        assertEquals(.5f * .55f, shadowOf(struck()[0]).leftVolume, 1e-4f)
        // Two seconds outlast the 1500 ms media, so the struck chime has finished before the next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Snow is not the scene on screen, so this accent must start no player.
        model.accent(SceneId.SNOW, 1, .5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<MediaPlayer>(), struck())

        // A second controller connects to the service's session from outside the app's own model.
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        runUntil { future.isDone }
        val external = future.get()
        external.pause()
        // A pause from outside lowers the volume before playback actually stops.
        runUntil { player.volume < .55f }
        assertTrue(state.playing) // fading out first
        runUntil { !state.playing }
        external.play()
        runUntil { state.playing }
        assertTrue(player.volume < .55f) // fading in from silence
        runUntil { player.volume == .55f }
        // Releasing the controller disconnects it before the service is destroyed.
        external.release()
    }
}
