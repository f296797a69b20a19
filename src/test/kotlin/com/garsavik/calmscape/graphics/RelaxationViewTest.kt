/*
 * Checks two things. First, that the ocean and slime previews advance their animation by exactly
 * the gap between frame times. Second, that OrbitTray.toLocal inverts the perspective matrix the
 * tray draws its surface with, both after orbit changes and after a flip. A Canvas subclass
 * records the last matrix passed to concat. screen maps surface points through that matrix, and
 * roundTrip checks that toLocal maps them back.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelaxationViewTest {
    @Test
    fun oceanAndSlimePreviewsFromScenePreviewDraw() {
        for (scene in listOf(SceneId.OCEAN, SceneId.SLIME)) {
            // The cast fails if the preview for either scene is not a RelaxationView.
            val view = ScenePreview.create(RuntimeEnvironment.getApplication(), scene, defaultSettings(scene)) as RelaxationView
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 400, 500)
            val canvas = Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888))
            SceneFrameClock.at(1000L) { view.draw(canvas) }
            SceneFrameClock.at(1050L) { view.draw(canvas) }
            // 1050 − 1000 = 50 ms, or 0.05 s, so the first frame adds nothing.
            assertEquals(scene.name, 0.05f, view.animationSeconds, 1e-4f)
        }
    }

    @Test
    fun trayToLocalInvertsWhereItsSurfaceIsDrawnAlsoWhenFlipped() {
        val tray = OrbitTray()
        val drawn = Matrix()
        val canvas = object : Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            // Each concat overwrites the stored matrix, so the last one applied wins.
            override fun concat(matrix: Matrix?) { drawn.set(matrix); super.concat(matrix) }
        }
        // Screen point of a surface point under the matrix the surface was drawn with.
        fun screen(u: Float, v: Float): FloatArray {
            val m = FloatArray(9).also { drawn.getValues(it) }
            // The matrix's third row gives the perspective divisor w for the point.
            val w = m[6] * u + m[7] * v + m[8]
            return floatArrayOf((m[0] * u + m[1] * v + m[2]) / w, (m[3] * u + m[4] * v + m[5]) / w)
        }
        fun roundTrip(): Float {
            var surfaceDrawn = false
            // The same 800f goes to draw and to toLocal, and the block runs only when the surface
            // is drawn.
            tray.draw(canvas, 800f, true) { surfaceDrawn = true }
            assertTrue(surfaceDrawn)
            // Three points spread across the surface must map back to within .05.
            for ((u, v) in listOf(30f to 20f, 200f to 135f, 370f to 250f)) {
                val at = screen(u, v)
                val local = tray.toLocal(at[0], at[1], 800f)!!
                assertEquals(u, local[0], 0.05f)
                assertEquals(v, local[1], 0.05f)
            }
            // Positive while the surface's top edge (v 0) is drawn above its bottom edge (v 270).
            return screen(200f, 270f)[1] - screen(200f, 0f)[1]
        }

        assertTrue(roundTrip() > 0f)
        // Drag, twist and a 0.03 s advance move the orbit, yet the surface must stay upright.
        tray.orbit.drag(40f, -15f)
        tray.orbit.twist(25f, 1.2f)
        tray.advance(0.03f, false)
        assertTrue(roundTrip() > 0f)
        // Flipped, the tray shows its surface upside down, and a press still finds its point.
        tray.flip()
        assertTrue(roundTrip() < 0f)
        // A point far off the tray maps to no surface point at all.
        assertNull(tray.toLocal(-300f, -300f, 800f))
    }
}
