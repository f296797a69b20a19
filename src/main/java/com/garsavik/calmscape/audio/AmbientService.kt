/*
 * Plays one looping ambient scene through ExoPlayer behind a MediaSession, with volume fades on
 * play, pause and scene switches, a sleep timer and an accent layer that follows the player
 * volume. The app's own controllers send custom session commands, and system play and pause pass
 * through a ForwardingPlayer into the same fade paths. All of these paths share the service fields
 * (scene, tier, deadline, the fade and selection jobs, requestedPlay, fadingOut), and its
 * coroutines run on the main dispatcher. Each change ends in publish(), which writes an
 * AmbientState to the shared flow and redraws widgets when something other than the remaining time
 * changed.
 */
package com.garsavik.calmscape.audio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.garsavik.calmscape.MainActivity
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.AmbientState
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.shouldCancelTimer
import com.garsavik.calmscape.core.soundTier
import com.garsavik.calmscape.core.timerGain
import com.garsavik.calmscape.core.timerRemaining
import com.garsavik.calmscape.data.SettingsRepository
import com.garsavik.calmscape.widget.CalmWidgetProvider
import com.garsavik.calmscape.widget.WidgetActionReceiver
import com.garsavik.calmscape.wrapWithSavedLanguage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the ExoPlayer, publishes a MediaSession for it and exposes the
 * playback state through [state].
 */
class AmbientService : MediaSessionService() {
    /**
     * Holds the command action names and the state flow, which lives in the companion so readers
     * keep a value while no service instance exists; onDestroy resets it to a default
     * AmbientState.
     */
    companion object {
        const val SELECT = "calm.SELECT"
        const val TOGGLE = "calm.TOGGLE"
        const val STOP = "calm.STOP"
        const val TIMER = "calm.TIMER"
        const val VOLUME = "calm.VOLUME"
        const val HIT = "calm.HIT"
        const val WIDGET_CONTROL = "calm.WIDGET_CONTROL"
        private val mutableState = MutableStateFlow(AmbientState())
        val state: StateFlow<AmbientState> = mutableState.asStateFlow()
    }

    /**
     * With a SupervisorJob, one failing child does not cancel the timer loop or the other jobs;
     * Main.immediate runs launched code inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var engine: ExoPlayer
    private var session: MediaSession? = null
    private var scene: SceneId? = null
    /**
     * An empty tier together with a null scene means nothing is loaded; select compares both to
     * decide whether a reload is needed.
     */
    private var tier = ""
    /**
     * Timer end as elapsedRealtime milliseconds; null means no timer.
     */
    private var deadline: Long? = null
    /**
     * Running resume or pause ramp; while it is non-null it owns the player volume.
     */
    private var fade: Job? = null
    /**
     * Running scene switch; it is non-null from launch until the new item is prepared and faded
     * in.
     */
    private var selection: Job? = null
    /**
     * What was last asked for, which can differ from engine.playWhenReady while a selection is
     * still loading.
     */
    private var requestedPlay = false
    /**
     * True only while a selection fades to zero and swaps the item, before the new item's
     * playWhenReady is set.
     */
    private var fadingOut = false
    /**
     * Last timer length, 0 to 60; the widget timer control cycles from it.
     */
    private var timerMinutes = 0
    /**
     * User volume from 0 to 1, before the timer gain is applied.
     */
    private var baseVolume = 0.55f
    private lateinit var accents: AmbientAccents
    /**
     * Last state sent to widgets, kept with remainingSeconds cleared so it can be compared with
     * the next one.
     */
    private var lastWidgetState: AmbientState? = null
    private val widgetCommands = Mutex()

    override fun attachBaseContext(newBase: Context) {
        // Below API 33 the context is wrapped with the saved language, so getString here returns
        // text in that language; from API 33 the base context is used as is.
        super.attachBaseContext(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) newBase.wrapWithSavedLanguage() else newBase)
    }

    override fun onCreate() {
        super.onCreate()
        accents = AmbientAccents(this)
        engine = ExoPlayer.Builder(this).build().apply {
            // Passing true lets ExoPlayer handle audio focus; together with noisy handling, the
            // wake lock and REPEAT_MODE_ONE, a scene loops until it is paused or stopped.
            setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_LOCAL)
            repeatMode = Player.REPEAT_MODE_ONE
            addListener(object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = publish()
                // When playback stops for any reason, including focus loss or an error, the accent
                // layer stops as well.
                override fun onIsPlayingChanged(isPlaying: Boolean) { if (!isPlaying) accents.stop(); publish() }
                override fun onPlayerError(error: PlaybackException) = publish(getString(R.string.ambient_error))
            })
        }
        // Notification and system play and pause go through resumeSound and pauseSound, so they
        // fade and update requestedPlay like in-app commands.
        val media3Player = object : ForwardingPlayer(engine) {
            override fun play() = resumeSound()
            override fun pause() = pauseSound()
            override fun setPlayWhenReady(playWhenReady: Boolean) = if (playWhenReady) resumeSound() else pauseSound()
        }
        val activityIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        session = MediaSession.Builder(this, media3Player)
            .setSessionActivity(activityIntent)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Every controller gets the default commands; only controllers from this
                    // package also get the custom actions.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    if (controller.packageName == packageName) {
                        listOf(SELECT, TOGGLE, STOP, TIMER, VOLUME, HIT, WIDGET_CONTROL).forEach {
                            commands.add(SessionCommand(it, Bundle.EMPTY))
                        }
                    }
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands.build())
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    // Custom commands from other packages are refused even if sent without being
                    // granted.
                    if (controller.packageName != packageName) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_PERMISSION_DENIED))
                    }
                    // Widget control completes its future later, after its work finishes; every
                    // other action completes at once below.
                    if (command.customAction == WIDGET_CONTROL) return widgetControl(args)
                    when (command.customAction) {
                        SELECT -> select(args)
                        TOGGLE -> if (engine.playWhenReady) pauseSound() else resumeSound()
                        STOP -> stopSound()
                        // A missing "minutes" reads as 0, which clears the timer.
                        TIMER -> setTimer(args.getInt("minutes"))
                        VOLUME -> {
                            // Example: volume 0.8 with a timer gain of 0.5 gives a player volume
                            // of 0.4.
                            baseVolume = args.getFloat("volume", 0.55f).coerceIn(0f, 1f)
                            // A pause/selection fade owns the player volume until it completes.
                            if (fade == null && selection == null && !fadingOut) {
                                engine.volume =
                                    baseVolume * timerGain(deadline, SystemClock.elapsedRealtime()).toFloat()
                            }
                        }
                        HIT -> {
                            // An accent plays only for the loaded scene while it is playing and
                            // not fading out, and it is scaled by the current player volume, so it
                            // follows any fade in progress.
                            if (args.getString("scene") == scene?.name && engine.isPlaying && requestedPlay && !fadingOut) scene?.let { id ->
                                accents.hit(id, args.getInt("effect"), args.getFloat("strength", .5f), engine.volume)
                            }
                        }
                    }
                    // Unknown or ignored actions also report success.
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            }).build()

        publish()
        // Every 200 ms this loop ends an expired timer, applies the timer gain and passes the
        // volume to the accents.
        scope.launch {
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                deadline?.let { end ->
                    if (now >= end) {
                        // The timer ran out: drop any fade and pause at once. A running selection
                        // still loads its scene and, with requestedPlay false, leaves it paused.
                        fade?.cancel(); fade = null
                        requestedPlay = false; engine.pause(); deadline = null; timerMinutes = 0
                        // The player is left paused at the plain base volume, not at the faded
                        // timer level (a running selection ramps it as it completes).
                        engine.volume = baseVolume
                        stopSelf()
                    } else if (fade == null && selection == null) {
                        engine.volume =
                            baseVolume * timerGain(deadline, now).toFloat()
                    }
                    publish()
                }
                // This runs on every tick, even without a timer, so accents track fades.
                accents.volume(engine.volume)
                delay(200)
            }
        }
    }

    /**
     * Reads scene, intensity (default 5), volume and enabled from args; an unknown or non-ambient
     * scene is ignored.
     */
    private fun select(args: Bundle) {
        val next = SceneId.entries.find { it.name == args.getString("scene") }
            ?.takeIf { it.ambient } ?: return
        val nextTier = soundTier(args.getInt("intensity", 5))
        baseVolume = args.getFloat("volume", .55f).coerceIn(0f, 1f)
        val enabled = args.getBoolean("enabled", true)
        requestedPlay = enabled
        // The same scene and tier are already loaded: only apply play state and volume.
        if (scene == next && tier == nextTier && engine.mediaItemCount > 0) {
            if (enabled) {
                if (!engine.playWhenReady) resumeSound()
                else if (fade == null) {
                    engine.volume =
                        baseVolume * timerGain(deadline, SystemClock.elapsedRealtime()).toFloat()
                }
            } else {
                pauseSound()
            }
            return
        }
        // Any earlier switch is cancelled, and its item swap may never run; this one replaces it.
        selection?.cancel()
        fade?.cancel()
        fade = null
        accents.stop()
        accents.prepare(next)
        if (shouldCancelTimer(scene, next)) { deadline = null; timerMinutes = 0 }
        scene = next; tier = nextTier
        // Fades out over 180 ms, swaps and prepares the item, then applies requestedPlay as it
        // stands at that point, so a pause or resume made during the switch decides the result.
        selection = scope.launch {
            fadingOut = true
            ramp(0f, 180)
            // TIDE_BREATH reuses the ocean asset, so it loads audio/ocean_<tier>.ogg.
            val asset = (if (next == SceneId.TIDE_BREATH) SceneId.OCEAN else next)
                .name.lowercase(Locale.ROOT)
            engine.setMediaItem(
                MediaItem.Builder()
                    .setMediaId(next.name)
                    .setUri("asset:///audio/${asset}_$nextTier.ogg")
                    .setMediaMetadata(MediaMetadata.Builder()
                        .setTitle(getString(next.titleRes))
                        .setArtist(getString(R.string.media_artist))
                        .build())
                    .build()
            )
            engine.prepare()
            engine.playWhenReady = requestedPlay
            fadingOut = false
            if (requestedPlay) {
                val target = baseVolume *
                    timerGain(deadline, SystemClock.elapsedRealtime()).toFloat()
                ramp(target, 700)
            }
            selection = null
            publish()
        }
    }

    private fun setTimer(minutes: Int) {
        // Example: 15 minutes gives a deadline of now + 900000 ms; 0, or no loaded scene, gives no
        // timer.
        timerMinutes = minutes.coerceIn(0, 60)
        deadline = if (timerMinutes == 0 || scene == null) null
            else SystemClock.elapsedRealtime() + timerMinutes * 60_000L
        publish()
    }

    /**
     * Rejects an unknown or non-ambient scene at once; otherwise the work runs in a coroutine and
     * the returned future completes when that work ends.
     */
    private fun widgetControl(args: Bundle): ListenableFuture<SessionResult> {
        val requested = SceneId.entries.find { it.name == args.getString("scene") }
            ?.takeIf { it.ambient } ?: return Futures.immediateFuture(
            SessionResult(SessionError.ERROR_BAD_VALUE)
        )
        val result = SettableFuture.create<SessionResult>()
        val job = scope.launch {
            try {
                // Widget commands are applied one at a time, in arrival order.
                widgetCommands.withLock {
                    when (args.getString("control")) {
                        WidgetActionReceiver.TOGGLE -> {
                            // The toggle pauses only if the requested scene is the one playing;
                            // otherwise it loads that scene with its stored intensity and volume.
                            if (scene == requested && engine.playWhenReady) pauseSound()
                            else {
                                // The wait for stored preferences is bounded to 2 seconds; running
                                // over it is an error like any other below.
                                val prefs = withTimeoutOrNull(2_000) {
                                    SettingsRepository(this@AmbientService).preferences.first()
                                } ?: error("stored preferences timed out")
                                // getValue throws when the scene has no stored entry, which ends
                                // in the error branch below.
                                val setting = prefs.scenes.getValue(requested)
                                select(Bundle().apply {
                                    putString("scene", requested.name)
                                    putInt("intensity", setting.intensity)
                                    putFloat("volume", setting.volume)
                                    putBoolean("enabled", true)
                                })
                            }
                            // Waiting for the switch and the fade means the future completes and
                            // the state is published only after the volume change has finished.
                            selection?.join(); fade?.join()
                        }
                        WidgetActionReceiver.STOP -> if (scene == requested) stopSound()
                        WidgetActionReceiver.TIMER -> if (scene == requested) {
                            // Cycles 0, 15, 30, 60, then back to 0; a length not in the list, such
                            // as 45, gives index -1, coerced to 0, so the next one is 15.
                            val durations = listOf(0, 15, 30, 60)
                            val index = durations.indexOf(timerMinutes).coerceAtLeast(0)
                            setTimer(durations[(index + 1) % durations.size])
                        }
                        else -> {
                            // An unknown control reports a bad value without publishing.
                            result.set(SessionResult(SessionError.ERROR_BAD_VALUE))
                            return@launch
                        }
                    }
                    publish()
                    result.set(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            } catch (e: CancellationException) {
                // The future is cancelled and the cancellation is rethrown, so the coroutine still
                // ends as cancelled.
                result.cancel(false); throw e
            } catch (e: Exception) {
                // Any other failure, including the preferences timeout, is published as the error
                // text and reported as ERROR_UNKNOWN.
                publish(getString(R.string.ambient_error))
                result.set(SessionResult(SessionError.ERROR_UNKNOWN))
            }
        }
        // If the caller cancels the future, the coroutine is cancelled too.
        result.addListener({ if (result.isCancelled) job.cancel() }, ContextCompat.getMainExecutor(this))
        return result
    }

    /**
     * Moves the volume in a straight line from its current value to target in 16 ms steps; from
     * 0.2 to 0.6 over 500 ms it is 0.4 at 250 ms. On cancellation the volume stays at whatever
     * level it had reached.
     */
    private suspend fun ramp(target: Float, duration: Long) {
        val from = engine.volume
        val began = SystemClock.elapsedRealtime()
        do {
            val p = ((SystemClock.elapsedRealtime() - began).toFloat() / duration).coerceIn(0f, 1f)
            engine.volume = (target - from) * p + from
            if (p >= 1f) break
            delay(16)
        } while (coroutineContext.isActive)
    }

    private fun resumeSound() {
        requestedPlay = true
        // During a scene switch the request is only recorded; the selection applies it once the
        // new item is prepared. Once applied (the selection's fade-in), this resume takes over.
        if (selection != null) { if (fadingOut) return; selection?.cancel(); selection = null }
        fade?.cancel()
        // Nothing is loaded, so there is nothing to resume.
        if (engine.mediaItemCount == 0) return
        if (engine.playbackState == Player.STATE_IDLE) engine.prepare()
        // Starting from silence makes the resume a fade-in rather than a jump.
        engine.volume = 0f
        engine.play()
        fade = scope.launch {
            ramp(
                baseVolume *
                    timerGain(deadline, SystemClock.elapsedRealtime()).toFloat(),
                500
            )
            fade = null
        }
    }

    private fun pauseSound() {
        // Stop the accent layer right away instead of after the ambient fade.
        accents.stop()
        requestedPlay = false
        // A resume fade is dropped so it cannot keep raising the volume during the pause.
        fade?.cancel()
        if (selection != null) {
            // A selection is still running: pause now so its deferred prepare cannot
            // resume playback; the completing selection publishes the final state.
            engine.pause(); engine.volume = 0f; publish(); return
        }
        fadingOut = false
        // Fades out over 250 ms, then pauses and publishes.
        fade = scope.launch { ramp(0f, 250); engine.pause(); fade = null; publish() }
    }

    /**
     * Full reset: it cancels the jobs, clears the timer and the item, forgets the scene, publishes
     * and stops the service.
     */
    private fun stopSound() {
        accents.stop()
        requestedPlay = false
        selection?.cancel(); selection = null
        fade?.cancel()
        deadline = null
        timerMinutes = 0
        engine.stop()
        engine.clearMediaItems()
        scene = null
        tier = ""
        fadingOut = false
        publish()
        stopSelf()
    }

    private fun publish(error: String? = null) {
        val id = scene
        val nextState = AmbientState(
            id,
            engine.isPlaying,
            timerRemaining(deadline, SystemClock.elapsedRealtime()),
            error,
            deadline
        )
        mutableState.value = nextState
        // Widgets ignore the remaining time, so they only redraw when another field changes.
        val widgetState = nextState.copy(remainingSeconds = null)
        if (widgetState != lastWidgetState) {
            lastWidgetState = widgetState
            CalmWidgetProvider.updatePlayback(this, nextState)
        }
    }

    /**
     * Every controller gets the same single session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running while playback is requested.
        if (!engine.playWhenReady) stopSelf()
    }

    override fun onDestroy() {
        // The scope is cancelled first so that no loop or ramp touches the player after it is
        // released.
        scope.cancel()
        accents.close()
        session?.release()
        engine.release()
        // Listeners and widgets see an empty state once the service is gone.
        mutableState.value = AmbientState()
        CalmWidgetProvider.updatePlayback(this, mutableState.value)
        super.onDestroy()
    }
}
