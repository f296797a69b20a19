/*
 * Runs the spinner scene's frame sampler inside Robolectric and checks what it returns.
 * `WidgetSceneFrames.sample` is started as a deferred on `MainScope`, and the test turns the main
 * looper until that deferred finishes. It then checks the frame count, the frame interval, the
 * poster callback, and that every frame has the same size and pixel format. It also checks that
 * the frames keep the requested aspect ratio.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.os.Looper
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetSpinnerFramesTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun spinnerSampleYieldsAFullCycleOfFramesDrawnBySpinnerPainter() {
        // The callback stores its bitmap here so the test can later check that the poster is the
        // very object held as the first frame.
        var poster: Bitmap? = null
        // `MainScope` dispatches to the main looper, so this coroutine only moves forward when the
        // looper is idled below.
        val job = MainScope().async {
            WidgetSceneFrames.sample(RuntimeEnvironment.getApplication(), SceneId.SPINNER, defaultSettings(SceneId.SPINNER), 1.6f) { poster = it }
        }
        // sample yields to the main thread between frames.
        repeat(100) { if (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle() }
        // `getCompleted` throws if the job still hasn't finished after the 100 idles, so a stalled
        // sampler fails the test instead of hanging it.
        val frames = job.getCompleted()
        assertEquals(24, frames.images.size)
        // With 24 frames at 60 ms each, one cycle lasts 1440 ms.
        assertEquals(60, frames.intervalMillis)
        assertSame(frames.images.first(), poster)
        val first = frames.images.first()
        assertTrue(frames.images.all { it.width == first.width && it.height == first.height && it.config == Bitmap.Config.RGB_565 })
        // The sampler was asked for a 1.6 ratio; the 0.05 tolerance allows for rounding to whole
        // pixels, so 160 by 100 passes and so does 161 by 100.
        assertEquals(1.6f, first.width.toFloat() / first.height, 0.05f)
    }
}
