/*
 * Tests the wind, rain and water views by drawing them into shadow canvases and comparing the
 * recorded drawing descriptions, and by sending hand-built touch events. laidOut gives a view a
 * 400×430 layout, picture draws it at the current uptime, and touch builds one event from x,y
 * pairs, so gestures can use one or two fingers. The tests check that previews ignore touch, and
 * that drag, pinch and flip each change the picture while reset brings back the exact original.
 * They also check the rain slab's outlines, a water view with no width, and ripples left along a
 * drag path.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas

@RunWith(RobolectricTestRunner::class)
class NatureWaterViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns the same view, so construction and layout chain in one expression.
     */
    private fun <T : View> laidOut(view: T): T = view.apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(430, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 430)
    }

    // Every picture is drawn at the same frame time, so only the view's own state tells two apart.
    private fun picture(view: View): ShadowCanvas = SceneFrameClock.at(SystemClock.uptimeMillis()) {
        val canvas = Canvas(Bitmap.createBitmap(400, 430, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        shadowOf(canvas)
    }

    /**
     * points holds x,y pairs, one per pointer, and each pointer's id is its index.
     */
    private fun touch(view: View, action: Int, vararg points: Float): Boolean {
        val count = points.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; y = points[it * 2 + 1] } }
        val now = SystemClock.uptimeMillis()
        // The event starts 50 ms before now, and the trailing arguments are meta state, button
        // state, x and y precision, device id, edge flags, source and flags. The call's result
        // tells whether any view took the event.
        val event = MotionEvent.obtain(now - 50, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        return view.dispatchTouchEvent(event).also { event.recycle() }
    }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(view, MotionEvent.ACTION_MOVE, toX, toY)
        touch(view, MotionEvent.ACTION_UP, toX, toY)
    }

    @Test
    fun previewsFromScenePreviewDrawAndTakeNoTouch() {
        for (scene in listOf(SceneId.WIND, SceneId.RAIN, SceneId.WATER)) {
            val view = laidOut(ScenePreview.create(context, scene, defaultSettings(scene)))
            assertTrue(scene.name, picture(view).description.isNotEmpty())
            // A false result from dispatch means nothing in the preview consumed the down.
            assertFalse(scene.name, touch(view, MotionEvent.ACTION_DOWN, 200f, 200f))
        }
    }

    @Test
    fun dragTurnsTheIslandPinchZoomsFlipAndResetComeBack() {
        for (scene in listOf(SceneId.WIND, SceneId.RAIN)) {
            val view = laidOut(NatureView(context, scene, false).also { it.settings = defaultSettings(scene) })
            val fresh = picture(view).description
            // The drag from (200, 150) to (260, 190) turns the island.
            drag(view, 200f, 150f, 260f, 190f)
            assertNotEquals(scene.name, fresh, picture(view).description)
            view.reset()
            assertEquals(scene.name, fresh, picture(view).description)
            touch(view, MotionEvent.ACTION_DOWN, 150f, 200f)
            // The POINTER_DOWN action carries pointer index 1 in its index bits, adding a second
            // finger 100 px from the first.
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 200f, 250f, 200f)
            // Both fingers move apart, from 100 px to 140 px, which is a pinch outwards.
            touch(view, MotionEvent.ACTION_MOVE, 130f, 200f, 270f, 200f)
            val zoomed = picture(view).description
            assertNotEquals(scene.name, fresh, zoomed)
            view.reset()
            // The flip comes after a reset, so the flipped picture is compared with both the fresh
            // and the zoomed ones.
            view.flip()
            val flipped = picture(view).description
            assertNotEquals(scene.name, fresh, flipped)
            assertNotEquals(scene.name, zoomed, flipped)
            view.reset()
            assertEquals(scene.name, fresh, picture(view).description)
        }
    }

    @Test
    fun rainOutlinesEachFaceOfItsSlabAsAFourCorneredShape() {
        val drawn = picture(laidOut(NatureView(context, SceneId.RAIN, false).also { it.settings = defaultSettings(SceneId.RAIN) }))
        // The outline paint's colour picks the slab faces out from the other drawn paths.
        val outlines = (0 until drawn.pathPaintHistoryCount).filter { drawn.getDrawnPathPaint(it).color == 0x6861776F }
        // Six outlines, each of four points.
        assertEquals(List(6) { 4 }, outlines.map { shadowOf(drawn.getDrawnPath(it)).points.size })
    }

    @Test
    fun waterLaidOutWithNoWidthDrawsOnlyItsFewGridLines() {
        // A width of 0 is the edge case where a grid step derived from the width could fail to
        // advance.
        val water = WaterView(context, null, false, true)
        water.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(430, View.MeasureSpec.EXACTLY))
        water.layout(0, 0, 0, 430)
        var lines = 0
        val canvas = object : Canvas(Bitmap.createBitmap(1, 430, Bitmap.Config.ARGB_8888)) {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                // Failing after 1000 lines turns a loop that never ends into an error with a
                // message instead of a hang.
                check(++lines < 1_000) { "runaway grid" }
                super.drawLine(startX, startY, stopX, stopY, paint)
            }
        }
        water.draw(canvas)
        assertEquals(9, lines) // 8 columns and the one row at the top
    }

    @Test
    fun aDragOnWaterRipplesAlongItsPathAndBubblesWhenAsked() {
        val settings = defaultSettings(SceneId.WATER)
        val audio = TouchAudio(context)
        // Both views share one TouchAudio, and only bubbly has water bubbles on.
        val calm = laidOut(WaterView(context, audio, false, false).also { it.settings = settings })
        val bubbly = laidOut(WaterView(context, audio, false, false).also { it.settings = settings.copy(waterBubbles = true) })
        // An untouched view draws no circles.
        assertEquals(0, picture(calm).circlePaintHistoryCount)
        drag(calm, 40f, 200f, 360f, 200f)
        drag(bubbly, 40f, 200f, 360f, 200f)
        val drawn = picture(calm)
        // Two rings per ripple, each centred on the finger's path.
        val ripples = drawn.circlePaintHistoryCount / 2
        // A 320 px horizontal drag must leave more than two ripples.
        assertTrue(ripples > 2)
        for (i in 0 until drawn.circlePaintHistoryCount) {
            val circle = drawn.getDrawnCircle(i)
            // Every circle is centred on y 200, within the drag's x span.
            assertEquals(200f, circle.centerY, 0.01f)
            assertTrue(circle.centerX in 40f..360f)
        }
        // With water bubbles on, each ripple also lets one bubble rise.
        assertEquals(ripples * 3, picture(bubbly).circlePaintHistoryCount)
    }
}
