/*
 * Tests the night pond view. First, a preview that steps its pond by frame time and takes no
 * touch. Second, a full view where a press on a frog's projected screen point makes it hop, unless
 * the pond is flipped. drawAt lays a view out once at 400×500 and draws it at a given
 * SceneFrameClock time. press sends a down and then an up 50 ms later, returning whether the down
 * was taken.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.core.PondFrogAction
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NightPondViewTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun drawAt(view: View, millis: Long) {
        // A width of 0 means the view has not been laid out yet, so layout happens only on the
        // first draw.
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 400, 500)
        }
        SceneFrameClock.at(millis) { view.draw(Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888))) }
    }

    private fun press(view: View, x: Float, y: Float): Boolean {
        val down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0)
        val taken = view.dispatchTouchEvent(down)
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, x, y, 0))
        return taken
    }

    /** Where the view's projection (the pond's square island, 400×500 laid out at scale 1) draws a frog. */
    private fun frogOnScreen(u: Float, v: Float) = FloatArray(3).also { IslandProjection(terrainDepth = 264f).project(u, v, 2f, it) }

    @Test
    fun previewFromScenePreviewStepsThePondAndTakesNoTouch() {
        val view = ScenePreview.create(context, SceneId.NIGHT_POND, defaultSettings(SceneId.NIGHT_POND).copy(palette = 2))
        assertTrue(view is NightPondView)
        drawAt(view, 1000L)
        drawAt(view, 1080L)
        // The first frame takes a zero step, the second the 80 ms between them.
        assertEquals(0.08f, (view as NightPondView).pond.time, 1e-4f)
        assertFalse(press(view, 200f, 300f))
    }

    @Test
    fun pressOnAFrogMakesItHopAndAFlippedPondKeepsItsFrogsOutOfReach() {
        val view = NightPondView(context, false)
        drawAt(view, 1000L)
        // The same frog objects are read after each press, so their fields show the live state.
        val frogs = view.pond.frogs
        // Frogs 0 and 3 rest on the banks at first.
        val first = frogOnScreen(frogs[0].u, frogs[0].v)
        val last = frogOnScreen(frogs[3].u, frogs[3].v)
        assertEquals(PondFrogAction.REST, frogs[0].action)
        // A press on frog 0's projected point is taken and sets it hopping at full response.
        assertTrue(press(view, first[0], first[1]))
        assertEquals(PondFrogAction.HOP, frogs[0].action)
        assertEquals(1f, frogs[0].response)
        // A frame 50 ms later lifts the hopping frog off the ground.
        drawAt(view, 1050L)
        assertTrue(frogs[0].lift > 0f)

        // Turned over, the pond's top faces away, so the press reaches no frog; reset view turns it back.
        view.flip()
        // The result of this press is ignored; what matters is that frog 3 stays at rest.
        press(view, last[0], last[1])
        assertEquals(PondFrogAction.REST, frogs[3].action)
        // reset undoes the flip, so the same press now reaches frog 3.
        view.reset()
        press(view, last[0], last[1])
        assertEquals(PondFrogAction.HOP, frogs[3].action)
    }
}
