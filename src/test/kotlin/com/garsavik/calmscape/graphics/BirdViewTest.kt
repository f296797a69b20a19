/*
 * Draws the birds preview twice, 50 ms apart on SceneFrameClock, through a Canvas subclass that
 * records the alpha of the sun glow. The test expects full alpha on both frames, so the glow does
 * not weaken as frames go by.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.defaultSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BirdViewTest {
    @Test
    fun theSunGlowFromScenePreviewKeepsItsStrengthFrameAfterFrame() {
        val view = ScenePreview.create(RuntimeEnvironment.getApplication(), SceneId.BIRDS, defaultSettings(SceneId.BIRDS))
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(430, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 430)
        // The paint's alpha scales a shader, so the glow's is read as it is drawn.
        val glowAlpha = mutableListOf<Int>()
        val canvas = object : Canvas(Bitmap.createBitmap(400, 430, Bitmap.Config.ARGB_8888)) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                // A radius of 150 with a shader picks out the glow among the drawn circles, and
                // ushr 24 takes the alpha byte of the ARGB colour.
                if (radius == 150f && paint.shader != null) glowAlpha += paint.color ushr 24
                super.drawCircle(cx, cy, radius, paint)
            }
        }
        // SceneFrameClock.at fixes the frame time for the duration of the block, so the two draws
        // are exactly 50 ms apart.
        SceneFrameClock.at(1000L) { view.draw(canvas) }
        SceneFrameClock.at(1050L) { view.draw(canvas) }
        assertEquals(listOf(255, 255), glowAlpha)
    }
}
