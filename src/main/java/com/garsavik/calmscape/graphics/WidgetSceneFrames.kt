package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import android.view.View
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.math.min
import kotlin.math.sqrt

/**
 * RemoteViews can't run animations, so the home screen shows a pre-rendered loop:
 * a small cycle of frames sampled from the same [ScenePreview] / [SpinnerPainter]
 * rendering the app uses, starting 1000ms into the scene clock.
 *
 * Frames are cached keyed by (scene, settings, frame size, language), so repeated
 * requests share one bitmap cycle instead of re-rendering it.
 */
object WidgetSceneFrames {

    data class Frames(val images: List<Bitmap>, val intervalMillis: Int)

    /**
     * Capacity and sizeOf are both in bytes, so the 8 MiB limit counts pixel memory across every
     * cached cycle.
     */
    private val cache = object : LruCache<Key, Frames>(8 * 1024 * 1024) {
        override fun sizeOf(key: Key, value: Frames): Int =
            value.images.sumOf { it.allocationByteCount }
    }

    /**
     * Renders (or returns cached) frames for [scene]. Cancellation-aware:
     * rendering stops as soon as the coroutine is cancelled, and a cancelled
     * render caches nothing — the cache only ever holds complete cycles.
     * [onPoster] receives the cycle's first frame as soon as it is ready.
     *
     * [aspect] (width/height) decides the frame shape.
     */
    suspend fun sample(
        context: Context,
        scene: SceneId,
        settings: SceneSettings,
        aspect: Float,
        onPoster: (Bitmap) -> Unit,
    ): Frames = withContext(Dispatchers.Main.immediate) {
        val frames = when {
            !ScenePreview.hasMotion(scene) -> 1
            scene == SceneId.BREATH || scene == SceneId.TIDE_BREATH -> 32
            else -> 24
        }
        val intervalMillis = when (scene) {
            // One breath cycle spans the whole loop.
            SceneId.BREATH, SceneId.TIDE_BREATH -> settings.breathCycleSeconds * 1000 / frames
            SceneId.SPINNER -> 60
            else -> 80
        }
        val metrics = context.resources.displayMetrics
        // Byte budget for the whole cycle: at most 4 MiB or twice the screen's pixel count.
        val budgetPixels = min(
            4L * 1024L * 1024L,
            metrics.widthPixels.toLong() * metrics.heightPixels.toLong() * 2L,
        )
        // Frame height from the budget (2 bytes per RGB_565 pixel), width from the slot aspect.
        val ratio = aspect.coerceIn(0.7f, 1.6f)
        // Example: 4 MiB budget, 24 frames, ratio 1.6 gives sqrt(4194304 / 76.8) ≈ 233, so frames
        // are 372×233. The 64..320 clamp still applies when the budget would allow less or more.
        val master = sqrt(budgetPixels.toDouble() / (frames * 2 * ratio))
            .toInt().coerceIn(64, 320)
        val frameWidth = (master * ratio).toInt().coerceAtLeast(1)
        val frameHeight = master
        // Normalized copy used both as the cache key and for rendering the scene view.
        val keySettings = settings.copy(
            settings.component1(), settings.component2(), 0f, false, false,
            settings.component6(), settings.component7(), settings.component8(),
            settings.component9(), settings.component10(), settings.component11(),
        )
        // Language tags are part of the key, so a locale change renders a new cycle instead of
        // reusing the old one.
        val key = Key(scene, keySettings, frameWidth, frameHeight, context.resources.configuration.locales.toLanguageTags())
        // On a hit, onPoster still runs, synchronously on the main thread, before returning.
        cache.get(key)?.let {
            onPoster(it.images.first())
            return@withContext it
        }

        val spinner = scene == SceneId.SPINNER
        val canvasView = if (spinner) {
            null
        } else {
            // Built under the clock at 1000 ms so the view's starting state matches frame 0.
            SceneFrameClock.at(1000L) {
                ScenePreview.create(context, scene, keySettings)
            }
        }
        val sourceWidth = 400 // fixed design size — independent of actual widget pixels
        // For example, ratio 1.6 gives 250 and ratio 0.7 gives 571.
        val sourceHeight = (sourceWidth / ratio).toInt()
        canvasView?.measure(
            View.MeasureSpec.makeMeasureSpec(sourceWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(sourceHeight, View.MeasureSpec.EXACTLY),
        )
        canvasView?.layout(0, 0, sourceWidth, sourceHeight)
        val dot = if (spinner) SpinnerPainter(context) else null

        val images = ArrayList<Bitmap>(frames)
        val backgroundColor = when (scene) {
            SceneId.NIGHT_POND -> 0xFF152733.toInt()
            SceneId.FIRE -> 0xFF090F20.toInt()
            else -> 0xFFF5F2EB.toInt()
        }
        for (i in 0 until frames) {
            // Cancellation point per frame; already-rendered frames are discarded instead of cached.
            coroutineContext.ensureActive()
            // RGB_565 has no alpha, so each frame is filled with an opaque background first.
            val bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            if (dot != null) {
                // Spin covers one full turn across the cycle; velocity is 2π per loop period in
                // radians per second, e.g. 2π / 1.44 s for 24 × 60 ms.
                dot.draw(
                    canvas = canvas,
                    w = frameWidth,
                    h = frameHeight,
                    paletteIndex = settings.palette,
                    spin = i * 2f * Math.PI.toFloat() / frames,
                    velocity = 2000f * Math.PI.toFloat() / (frames * intervalMillis),
                    braking = false,
                    preview = true,
                )
            } else {
                // Stretch the design-size view onto the frame.
                canvas.scale(frameWidth.toFloat() / sourceWidth, frameHeight.toFloat() / sourceHeight)
                SceneFrameClock.at(1000L + i * intervalMillis) {
                    // The view is null only for the spinner, which always takes the branch above.
                    canvasView!!.draw(canvas)
                }
            }
            images.add(bitmap)
            if (i == 0) onPoster(bitmap) // ready-to-show immediately
            yield() // keep the UI responsive between expensive software-canvas frames
        }
        // Reached only after every frame is rendered; cancellation throws earlier, so partial
        // cycles never enter the cache.
        Frames(images, intervalMillis).also { cache.put(key, it) }
    }

    private data class Key(
        val scene: SceneId,
        val settings: SceneSettings,
        val width: Int,
        val height: Int,
        val language: String,
    )
}
