/*
 * For each chime style, builds a one-chime CHIMES island, lays it out at 400×500 and draws one
 * frame at 1000 ms. It then presses twice straight below the chime's body centre, once 10% beyond
 * the style's hit radius and once 10% within it. Exactly one ring must be counted, so the hit area
 * matches hitRadius for every style.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.core.ChimeStyle
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChimeShapesTest {
    @Test
    fun eachChimeStyleRingsInsideItsHitRadiusOnly() {
        val shapes = ChimeShapes()
        for (style in ChimeStyle.entries) {
            var rings = 0
            // A fresh view per style keeps earlier rings and swings from carrying over, and the
            // callback only counts.
            val view = ElementIslandView(RuntimeEnvironment.getApplication(), SceneId.CHIMES, false) { _, _ -> rings++ }
            view.settings = defaultSettings(SceneId.CHIMES).copy(chimeCount = 1, chimeStyle = style)
            // 400x500 is the view's design size, so view pixels are design units.
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 400, 500)
            SceneFrameClock.at(1000L) { view.draw(Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888))) }
            // A single chime hangs at rest, straight below its anchor on the chimes' projection,
            // its body centre 54 units of string plus center(style) below it.
            val anchor = FloatArray(3).also { IslandProjection(104f, 19f, 28f).project(0.5f, 0.53f, -23f, it) }
            val centerY = anchor[1] + 54f + shapes.center(style)
            for (offset in listOf(1.1f, 0.9f)) {
                // Each press is a lone ACTION_DOWN fed to onTouchEvent: 1.1 lands outside the
                // radius and 0.9 inside it.
                val event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, anchor[0], centerY + shapes.hitRadius(style) * offset, 0)
                view.onTouchEvent(event); event.recycle()
            }
            // The style name labels the failure, so a broken style is named directly.
            assertEquals(style.name, 1, rings)
        }
    }
}
