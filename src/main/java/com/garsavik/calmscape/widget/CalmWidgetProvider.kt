/*
 * Builds and publishes home-screen widgets that show a scene preview with playback, motion, timer
 * and configure controls. Every full refresh goes out as an update broadcast and lands in
 * onUpdate, which runs on a shared main-thread scope under one mutex. There it publishes a first
 * sampled frame early, then either a static image or a flipper animation. controls builds the
 * shared control layer from per-widget WidgetPreferences and an AmbientState, and updatePlayback
 * reapplies only that layer through partial updates. Restore, deletion, resize, locale and
 * package-replace events either migrate stored preferences or trigger a fresh update broadcast.
 */
package com.garsavik.calmscape.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.garsavik.calmscape.MainActivity
import com.garsavik.calmscape.R
import com.garsavik.calmscape.wrapWithSavedLanguage
import com.garsavik.calmscape.audio.AmbientService
import com.garsavik.calmscape.core.AmbientState
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.data.SettingsRepository
import com.garsavik.calmscape.graphics.ScenePreview
import com.garsavik.calmscape.graphics.WidgetSceneFrames

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalmWidgetProvider : AppWidgetProvider() {
    companion object {
        const val OPEN_SCENE = "com.garsavik.calmscape.widget.OPEN_SCENE"
        const val EXTRA_SCENE = "widget_scene"
        /**
         * Lives in the companion so work outlives each receiver instance; SupervisorJob keeps one
         * failed launch from cancelling later ones.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        /**
         * Serializes whole onUpdate passes so overlapping update broadcasts cannot interleave
         * their updateAppWidget calls.
         */
        private val renderLock = Mutex()

        /**
         * Below API 33 the saved app language is applied by wrapping the context; from API 33 the
         * context is used as is.
         */
        private fun localized(context: Context) =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) context.wrapWithSavedLanguage() else context

        /**
         * Returns every id currently bound to this provider; onUpdate also uses it to check that a
         * widget still exists before and after sampling.
         */
        fun ids(context: Context): IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, CalmWidgetProvider::class.java))
        fun updateAll(context: Context) = requestUpdate(context, ids(context))
        fun update(context: Context, appWidgetId: Int) = requestUpdate(context, intArrayOf(appWidgetId))
        /**
         * Refreshes go through a broadcast rather than rendering here, so they share onUpdate's
         * lock and goAsync handling; an empty id array sends nothing.
         */
        private fun requestUpdate(context: Context, ids: IntArray) {
            if (ids.isEmpty()) return
            context.sendBroadcast(Intent(context, CalmWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }

        /**
         * A partial update merges only the control views and leaves the frames already in
         * widget_stage untouched; it defaults to the service's current state.
         */
        fun updatePlayback(context: Context, state: AmbientState = AmbientService.state.value) {
            val manager = AppWidgetManager.getInstance(context)
            val widgetContext = localized(context)
            ids(context).forEach { manager.partiallyUpdateAppWidget(it, controls(widgetContext, it, state)) }
        }

        internal fun frame(context: Context, bitmap: Bitmap) = RemoteViews(context.packageName, R.layout.calm_widget_frame).apply {
            setImageViewBitmap(R.id.widget_frame_image, bitmap)
        }

        /**
         * selected is true only when the service's scene equals this widget's scene, and playing
         * also requires selected. Example: the widget shows scene A while the service plays B, so
         * selected and playing are false and timer and stop are dimmed and disabled.
         */
        internal fun controls(context: Context, appWidgetId: Int, state: AmbientState): RemoteViews {
            val scene = WidgetPreferences.scene(context, appWidgetId)
            val selected = state.scene == scene
            val playing = selected && state.playing
            val moving = WidgetPreferences.moving(context, appWidgetId)
            return RemoteViews(context.packageName, R.layout.calm_widget).apply {
                setTextViewText(R.id.widget_title, context.getString(scene.titleRes))

                // A per-widget, per-scene data URI keeps each open intent distinct.
                val open = Intent(context, MainActivity::class.java).apply {
                    action = OPEN_SCENE
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    data = Uri.parse("calmscape://widget/$appWidgetId/open/${scene.name}")
                    putExtra(EXTRA_SCENE, scene.name)
                }
                // The request code is the widget id; with the distinct data URI each widget keeps
                // its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
                val openPending = PendingIntent.getActivity(context, appWidgetId, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // Animated scenes toggle motion from the whole surface; static scenes open the app.
                setOnClickPendingIntent(
                    R.id.widget_root,
                    if (ScenePreview.hasMotion(scene)) control(context, appWidgetId, WidgetActionReceiver.MOTION) else openPending,
                )
                setContentDescription(R.id.widget_root, context.getString(if (ScenePreview.hasMotion(scene)) R.string.widget_motion_hint else R.string.widget_open))
                setOnClickPendingIntent(R.id.widget_expand, openPending)

                // This shares the request code with openPending, but its component and data URI
                // differ, so the two PendingIntents do not replace each other.
                setOnClickPendingIntent(R.id.widget_change, PendingIntent.getActivity(context, appWidgetId, Intent(context, WidgetConfigurationActivity::class.java).apply {
                    data = Uri.parse("calmscape://widget/$appWidgetId/configure")
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                setContentDescription(R.id.widget_change, context.getString(R.string.widget_configure))

                // For ambient scenes the primary button reflects audio playback; for other scenes
                // it reflects this widget's motion setting.
                val primaryActive = if (scene.ambient) playing else moving
                setTextViewText(R.id.widget_primary, if (primaryActive) "Ⅱ" else "▶")
                // Visibility depends only on whether the scene has motion, independent of
                // scene.ambient.
                setViewVisibility(R.id.widget_primary, if (ScenePreview.hasMotion(scene)) android.view.View.VISIBLE else android.view.View.GONE)
                setContentDescription(
                    R.id.widget_primary,
                    context.getString(
                        if (!scene.ambient) R.string.widget_motion_hint
                        else if (playing) R.string.widget_pause else R.string.widget_play,
                    ),
                )
                setOnClickPendingIntent(
                    R.id.widget_primary,
                    control(
                        context,
                        appWidgetId,
                        if (scene.ambient) WidgetActionReceiver.TOGGLE else WidgetActionReceiver.MOTION,
                    ),
                )

                // Timer and stop appear only for ambient scenes and are enabled at full opacity
                // only when this widget's scene is the one the service holds.
                setViewVisibility(R.id.widget_timer, if (scene.ambient) android.view.View.VISIBLE else android.view.View.GONE)
                setViewVisibility(R.id.widget_stop, if (scene.ambient) android.view.View.VISIBLE else android.view.View.GONE)
                setBoolean(R.id.widget_timer, "setEnabled", selected)
                setBoolean(R.id.widget_stop, "setEnabled", selected)
                setFloat(R.id.widget_timer, "setAlpha", if (selected) 1f else 0.45f)
                setFloat(R.id.widget_stop, "setAlpha", if (selected) 1f else 0.45f)
                setContentDescription(R.id.widget_stop, context.getString(R.string.ambient_stop))
                setContentDescription(R.id.widget_timer, context.getString(R.string.widget_timer_hint))
                setOnClickPendingIntent(R.id.widget_stop, control(context, appWidgetId, WidgetActionReceiver.STOP))
                setOnClickPendingIntent(R.id.widget_timer, control(context, appWidgetId, WidgetActionReceiver.TIMER))

                // The countdown shows only for the selected scene with a timer end set; otherwise
                // the static timer label shows instead.
                val end = state.timerEndElapsedRealtime.takeIf { selected }
                setViewVisibility(R.id.widget_countdown, if (end != null) android.view.View.VISIBLE else android.view.View.GONE)
                setViewVisibility(R.id.widget_timer_label, if (end != null) android.view.View.GONE else android.view.View.VISIBLE)
                setTextViewText(R.id.widget_timer_label, context.getString(R.string.widget_timer))
                setChronometerCountDown(R.id.widget_countdown, true)
                // The base is an elapsedRealtime end time counted down to; when there is no end,
                // the base falls back to 0 and the chronometer is left stopped.
                setChronometer(R.id.widget_countdown, end ?: 0L, null, end != null)
            }
        }

        /**
         * Broadcasts a command to WidgetActionReceiver; the data URI holds both the id and the
         * command, so commands for one widget stay distinct despite the shared request code.
         */
        private fun control(context: Context, appWidgetId: Int, command: String) = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            Intent(context, WidgetActionReceiver::class.java).apply {
                action = command
                data = Uri.parse("calmscape://widget/$appWidgetId/$command")
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive past onUpdate's return; the finally block makes every
        // path, including timeout and errors, call finish.
        val pending = goAsync()
        scope.launch {
            // The deadline guarantees the broadcast receiver finishes even if sampling stalls;
            // the lock keeps widget publications serialized.
            try {
                // When the deadline passes, withTimeout cancels with an exception that the catch
                // below logs, so any widgets still unprocessed in this pass are skipped.
                withTimeout(8_500L) {
                    renderLock.withLock {
                        val widgetContext = localized(context)
                        // Settings are read once per pass; getValue throws if the scene has no
                        // entry, which aborts the pass through the same catch.
                        val preferences = SettingsRepository(context).preferences.first()
                        appWidgetIds.forEach { appWidgetId ->
                            // Only publish ids that are still bound to this provider.
                            if (appWidgetId !in ids(context)) return@forEach
                            val scene = WidgetPreferences.scene(context, appWidgetId)
                            val options = manager.getAppWidgetOptions(appWidgetId)
                            // Width uses the minimum width and height the maximum height, each
                            // defaulting to 250 and kept at least 1 so the division cannot be by
                            // zero. Example: 180 by 110 gives an aspect of about 1.64.
                            val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250).coerceAtLeast(1)
                            val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250).coerceAtLeast(1)
                            // The callback publishes a full update with the first sampled frame
                            // right away, so the widget shows a picture before sampling completes.
                            val frames = WidgetSceneFrames.sample(
                                widgetContext,
                                scene,
                                preferences.scenes.getValue(scene),
                                width.toFloat() / height,
                            ) { firstFrame ->
                                val firstState = controls(widgetContext, appWidgetId, AmbientService.state.value).apply {
                                    removeAllViews(R.id.widget_stage)
                                    addView(R.id.widget_stage, frame(context, firstFrame))
                                }
                                manager.updateAppWidget(appWidgetId, firstState)
                            }

                            // Sampling suspends; the widget may have been removed or switched
                            // to another scene in the meantime.
                            val scenePublishable =
                                appWidgetId in ids(context) &&
                                    WidgetPreferences.scene(context, appWidgetId) == scene
                            if (!scenePublishable) return@forEach

                            val latest = controls(widgetContext, appWidgetId, AmbientService.state.value).apply {
                                removeAllViews(R.id.widget_stage)
                                // The flipper is used only when motion is on and there is more
                                // than one frame; otherwise the first frame stands alone.
                                if (WidgetPreferences.moving(context, appWidgetId) && frames.images.size > 1) {
                                    val animation = RemoteViews(context.packageName, R.layout.calm_widget_animation).apply {
                                        // The flip interval comes from the sampler.
                                        setInt(R.id.widget_frames, "setFlipInterval", frames.intervalMillis)
                                        frames.images.forEach { addView(R.id.widget_frames, frame(context, it)) }
                                    }
                                    addView(R.id.widget_stage, animation)
                                } else {
                                    addView(R.id.widget_stage, frame(context, frames.images.first()))
                                }
                            }
                            // This full update replaces the early first-frame publication for the
                            // same id.
                            manager.updateAppWidget(appWidgetId, latest)
                        }
                    }
                }
            } catch (error: Exception) {
                Log.w("CalmWidget", "Unable to finish scene sampling", error)
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * A resize re-broadcasts an update for this one id, so frames are sampled again at the new
     * aspect ratio.
     */
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, appWidgetId: Int, options: Bundle) = update(context, appWidgetId)
    /**
     * Drops the stored per-widget settings for removed widgets.
     */
    override fun onDeleted(context: Context, ids: IntArray) = WidgetPreferences.delete(context, ids)

    /**
     * Preferences must move from old to new ids before the update request, or the new widgets
     * would render without their saved settings.
     */
    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        WidgetPreferences.restore(context, oldWidgetIds, newWidgetIds)
        val manager = AppWidgetManager.getInstance(context)
        newWidgetIds.forEach { appWidgetId ->
            // Mark the restore complete once the widget preferences have been migrated.
            manager.updateAppWidgetOptions(appWidgetId, Bundle().apply {
                putBoolean(AppWidgetManager.OPTION_APPWIDGET_RESTORE_COMPLETED, true)
            })
        }
        requestUpdate(context, newWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks; the extra actions below then refresh every widget so localized text and
        // frames are rebuilt.
        super.onReceive(context, intent)
        if (
            intent.action == Intent.ACTION_LOCALE_CHANGED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) updateAll(context)
    }
}
