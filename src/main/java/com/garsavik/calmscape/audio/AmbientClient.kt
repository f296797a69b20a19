/*
 * Queues custom commands for the ambient playback session and sends them in order once a media
 * controller connects. Callers enqueue through command, select or timer. One coroutine, started at
 * construction, waits for the controller off the main thread and then drains the queue. close ends
 * the queue and releases the controller.
 */
package com.garsavik.calmscape.audio

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bridge to [AmbientService]. Commands are queued and sent after the controller connects. */
class AmbientClient(context: Context, private val scope: CoroutineScope) {
    private val future = MediaController.Builder(
        context.applicationContext,
        SessionToken(context, ComponentName(context, AmbientService::class.java)),
    ).buildAsync()
    /**
     * Unlimited capacity means trySend fails only after close, so commands issued before the
     * connection completes are held rather than lost.
     */
    private val commands = Channel<Pair<String, Bundle>>(Channel.UNLIMITED)
    private val sender = scope.launch {
        // If connecting fails, the coroutine ends and queued commands are never sent.
        val controller = runCatching { controller() }.getOrNull() ?: return@launch
        for ((action, args) in commands) {
            runCatching { controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args) }
        }
    }

    private suspend fun controller(): MediaController = withContext(Dispatchers.IO) { future.get() }

    fun command(action: String, args: Bundle = Bundle.EMPTY) {
        // The copy keeps later changes to the caller's bundle out of the queued command, and a
        // failed send after close is ignored.
        commands.trySend(action to Bundle(args))
    }

    fun select(scene: SceneId, settings: SceneSettings) {
        command(
            AmbientService.SELECT,
            Bundle().apply {
                putString("scene", scene.name)
                putInt("intensity", settings.intensity)
                putFloat("volume", settings.volume)
                putBoolean("enabled", settings.sound)
            },
        )
    }

    fun timer(minutes: Int) {
        command(AmbientService.TIMER, Bundle().apply { putInt("minutes", minutes) })
    }

    fun close() {
        commands.close()
        // Cancelling may drop commands still queued.
        sender.cancel()
        MediaController.releaseFuture(future)
    }
}
