/*
 * Tracks a view's yaw, pitch, roll and zoom as drag, twist and flip gestures change them. drag
 * moves yaw and pitch directly and stores a velocity that step later applies as inertia, decaying
 * it exponentially. twist, flip and reset cancel that velocity, and step does nothing while held
 * is true.
 */
package com.garsavik.calmscape.core

class RainOrbit {
    var yaw = 0f
        private set
    var pitch = 0f
        private set
    var roll = 0f
        private set
    var zoom = 1f
        private set
    private var vx = 0f
    private var vy = 0f

    fun drag(dx: Float, dy: Float) {
        if (!dx.isFinite() || !dy.isFinite()) return
        val stepX = dx.coerceIn(-80f, 80f) * 0.7f
        val stepY = dy.coerceIn(-80f, 80f) * 0.7f
        yaw += stepX
        pitch -= stepY
        // Velocity is 13 times the last scaled step, so a capped 80-pixel drag (56 degrees) leaves
        // 728 degrees per second of coasting.
        vx = stepX * 13f
        vy = -stepY * 13f
    }

    fun twist(degrees: Float, ratio: Float) {
        if (degrees.isFinite()) {
            roll += degrees.coerceIn(-45f, 45f)
        }
        if (ratio.isFinite()) {
            zoom = (zoom * ratio.coerceIn(0.7f, 1.3f)).coerceIn(0.7f, 1.35f)
        }
        vx = 0f
        vy = 0f
    }

    fun flip() {
        pitch += 180f
        vx = 0f
        vy = 0f
    }

    fun step(dt: Float, held: Boolean) {
        if (held) return
        val elapsed = dt.coerceIn(0f, 0.05f)
        yaw += vx * elapsed
        pitch += vy * elapsed
        // Because elapsed is capped at 0.05 s, each step keeps at least exp(-0.35), about 0.70, of
        // the velocity.
        val decay = kotlin.math.exp((-elapsed * 7f).toDouble()).toFloat()
        vx *= decay
        vy *= decay
    }

    fun reset() {
        yaw = 0f
        pitch = 0f
        roll = 0f
        zoom = 1f
        vx = 0f
        vy = 0f
    }
}
