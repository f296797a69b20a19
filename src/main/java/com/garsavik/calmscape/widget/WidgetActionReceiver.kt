/*
 * Handles widget button broadcasts for a single widget. MOTION flips that widget's stored motion
 * flag and redraws it. TOGGLE, STOP and TIMER, for ambient scenes only, are sent to AmbientService
 * as a custom session command through a MediaController that is built asynchronously, while
 * goAsync keeps the broadcast open. A failure or timeout shows a toast. Afterwards the controller
 * future is released, playback views are refreshed, and the pending result is finished. The
 * private await helper turns each ListenableFuture into a suspending call.
 */
package com.garsavik.calmscape.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.garsavik.calmscape.R
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.wrapWithSavedLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action or any string other than the four constants ends the broadcast here.
        val action = intent.action?.takeIf { it in setOf(TOGGLE, STOP, TIMER, MOTION) } ?: return
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Drops the invalid default id and any id the provider no longer lists, such as a widget
        // removed after its intent was built.
        if (id !in CalmWidgetProvider.ids(context)) return
        if (action == MOTION) {
            WidgetPreferences.toggleMotion(context, id)
            CalmWidgetProvider.update(context, id)
            return
        }
        val scene = WidgetPreferences.scene(context, id)
        // Only scenes flagged ambient go on to the session; others end here without building a
        // controller.
        if (!scene.ambient) return

        // The broadcast stays open past the return of onReceive until pending.finish is called in
        // the finally block.
        val pending = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch {
            var future: ListenableFuture<MediaController>? = null
            try {
                val controllerFuture = MediaController.Builder(
                    context.applicationContext,
                    SessionToken(context, ComponentName(context, AmbientService::class.java))
                ).buildAsync()
                future = controllerFuture
                // Connecting and sending share one 8-second limit; a timeout throws and reaches
                // the same catch as any other failure.
                withTimeout(8_000) {
                    val controller = await(controllerFuture, context)
                    val command = SessionCommand(AmbientService.WIDGET_CONTROL, Bundle.EMPTY)
                    val bundle = Bundle().apply {
                        putString("scene", scene.name)
                        putString("control", action)
                    }
                    // check turns any result code other than success into an exception, so a
                    // rejected command also shows the toast.
                    check(await(controller.sendCustomCommand(command, bundle), context).resultCode == SessionResult.RESULT_SUCCESS)
                }
            } catch (_: Exception) {
                // Below API 33 the toast context is passed through wrapWithSavedLanguage first.
                Toast.makeText(
                    if (Build.VERSION.SDK_INT < 33) context.wrapWithSavedLanguage() else context,
                    R.string.widget_action_error,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                try {
                    // future is set only after buildAsync returns, so a throwing builder leaves
                    // nothing to release.
                    future?.let { MediaController.releaseFuture(it) }
                    CalmWidgetProvider.updatePlayback(context)
                } finally {
                    // The nested finally still finishes the broadcast and cancels the scope if
                    // releasing or updating throws.
                    pending.finish()
                    scope.cancel()
                }
            }
        }
    }

    companion object {
        const val TOGGLE = "com.garsavik.calmscape.widget.TOGGLE"
        const val STOP = "com.garsavik.calmscape.widget.STOP"
        const val TIMER = "com.garsavik.calmscape.widget.TIMER"
        const val MOTION = "com.garsavik.calmscape.widget.MOTION"
    }
}

// Suspends until the future completes; its listener runs on the main thread.
private suspend fun <T> await(future: ListenableFuture<T>, context: Context): T =
    suspendCancellableCoroutine { continuation ->
        future.addListener(
            {
                // A coroutine that is already cancelled, for example by the timeout, is not
                // resumed again.
                if (continuation.isActive) {
                    try {
                        continuation.resume(future.get())
                    } catch (error: Exception) {
                        continuation.resumeWithException(error)
                    }
                }
            },
            ContextCompat.getMainExecutor(context)
        )
        // Cancelling the coroutine cancels the future without interrupting it.
        continuation.invokeOnCancellation { future.cancel(false) }
    }
