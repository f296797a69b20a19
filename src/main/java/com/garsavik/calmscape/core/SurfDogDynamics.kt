/*
 * Drives a surfing dog across the sea's unit plane. Each step steers toward a guided point or a
 * slow sine wander, then samples the sea surface at five points around the body for height, pitch
 * and bank. It then layers greeting, jump and wag motion on top. All timers compare against the
 * sea's clock, so guide and greet measure from the last step's time. Steps with moving time also
 * leave paired wake points behind the body.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/** Velocity-tracked surfer with damped heading and wave-relative buoyancy. */
class SurfDogDynamics {
    /**
     * u and v are the dog's own position in the unit plane; worldU and worldV take the first two
     * values that sea.surface returns for that point.
     */
    var u = 0.5f
        private set
    var v = 0.56f
        private set
    var worldU = 0.5f
        private set
    var worldV = 0.56f
        private set
    var height = 5f
        private set
    var heading = 0.35f
        private set
    var pitch = 0f
        private set
    var bank = 0f
        private set
    var crouch = 0f
        private set
    var greeting = 0f
        private set
    var jump = 0f
        private set
    var speed = 0f
        private set
    var wagPhase = 0f
        private set

    /**
     * Velocities are in unit-plane units per second; buoyancy is the smoothed resting height
     * before the jump offset is added.
     */
    private var uVelocity = 0f
    private var vVelocity = 0f
    private var buoyancy = 5f
    private var wakeClock = 0f
    private var autonomousClock = 0f
    private var guideU = 0.5f
    private var guideV = 0.5f
    /**
     * Times on the sea clock; for clock values that are not negative, -10 keeps each effect
     * inactive until it is set.
     */
    private var guideUntil = -10f
    private var greetedAt = -10f
    private var jumpedAt = -10f
    private var jumpHeightPx = 3.6f
    private var lastAutonomousJumpAt = -10f
    private var initialized = false
    /**
     * Scratch buffers filled by sea.surface: indices 0 and 1 give a position, 2 a height, and 3 a
     * value that drives crouch and autonomous jumps.
     */
    private val center = FloatArray(4)
    private val bow = FloatArray(4)
    private val stern = FloatArray(4)
    private val port = FloatArray(4)
    private val starboard = FloatArray(4)

    /**
     * Points the dog at a clamped target for 3.8 s of sea time, counted from the last step's
     * clock.
     */
    fun guide(u: Float, v: Float) {
        guideU = u.coerceIn(0.2f, 0.8f)
        guideV = v.coerceIn(0.22f, 0.78f)
        guideUntil = autonomousClock + 3.8f
    }

    /**
     * Rejects greetings less than 0.65 s apart and adds a 7.5 px hop only if the last jump began
     * more than 1.05 s ago; returns whether the greeting was accepted.
     */
    fun greet(): Boolean {
        if (autonomousClock - greetedAt < 0.65f) return false
        greetedAt = autonomousClock
        if (autonomousClock - jumpedAt > 1.05f) {
            jumpedAt = autonomousClock
            jumpHeightPx = 7.5f
        }
        return true
    }

    /**
     * Ends guidance and any running greeting or jump at once; the spacing of autonomous jumps is
     * kept.
     */
    fun calm() {
        guideUntil = -10f; greetedAt = -10f; jumpedAt = -10f; greeting = 0f; jump = 0f
    }

    fun step(dt: Float, sea: OceanDynamics) {
        // dt is clamped to 0–0.08 s; dt 0 still resamples the surface and sets height but moves
        // and smooths nothing.
        val dt = dt.coerceIn(0f, 0.08f)
        val clock = sea.time
        autonomousClock = clock
        val guided = clock < guideUntil
        val targetU = if (guided) guideU
        else 0.5f + 0.235f * sin(clock * 0.25f) + 0.035f * sin(clock * 0.63f)
        val targetV = if (guided) guideV
        else 0.51f + 0.155f * sin(clock * 0.18f + 0.7f)
        if (dt > 0f) {
            // The exponential factor makes blending independent of frame rate; at dt 0.016 it is
            // about 0.044.
            val pursuit = 1f - exp(-2.8f * dt)
            // Velocity eases toward these capped values, so |uVelocity| stays within 0.082 and
            // |vVelocity| within 0.068.
            val uAcceleration = ((targetU - u) * 0.78f).coerceIn(-0.082f, 0.082f)
            val vAcceleration = ((targetV - v) * 0.75f).coerceIn(-0.068f, 0.068f)
            uVelocity += (uAcceleration - uVelocity) * pursuit
            vVelocity += (vAcceleration - vVelocity) * pursuit
            u = (u + uVelocity * dt).coerceIn(0.2f, 0.8f)
            v = (v + vVelocity * dt).coerceIn(0.22f, 0.78f)
            // Speed is in pixels per second, scaled by the 278×246 pixel size of the unit plane.
            speed = hypot((uVelocity * UV_WIDTH_PX).toDouble(), (vVelocity * UV_HEIGHT_PX).toDouble()).toFloat()
            // Heading turns only above 0.8 px/s, at no more than 1.6 rad/s; the atan2 of sin and
            // cos wraps the difference into −π..π.
            if (speed > 0.8f) {
                val motionDirection = atan2((vVelocity * UV_HEIGHT_PX).toDouble(), (uVelocity * UV_WIDTH_PX).toDouble()).toFloat()
                val steering = atan2(sin(motionDirection - heading).toDouble(), cos(motionDirection - heading).toDouble()).toFloat()
                heading += steering.coerceIn(-1.6f * dt, 1.6f * dt)
                // Bank leans against the turn by up to about 0.133 rad, and decays toward zero
                // when slow.
                bank += (-steering.coerceIn(-0.7f, 0.7f) * 0.19f - bank) * pursuit
            } else bank *= exp(-3f * dt)
        }
        val (cosHeading, sinHeading) = cos(heading) to sin(heading)
        sea.surface(u, v, center)
        // Bow and stern sit BODY_LENGTH pixels ahead and behind along the heading, and the sides
        // BODY_WIDTH across; dividing by the pixel size converts them to unit coordinates.
        val bowU = u + cosHeading * BODY_LENGTH / UV_WIDTH_PX
        val bowV = v + sinHeading * BODY_LENGTH / UV_HEIGHT_PX
        sea.surface(bowU, bowV, bow)
        sea.surface(u - cosHeading * BODY_LENGTH / UV_WIDTH_PX, v - sinHeading * BODY_LENGTH / UV_HEIGHT_PX, stern)
        val sideU = -sinHeading * BODY_WIDTH / UV_WIDTH_PX
        val sideV = cosHeading * BODY_WIDTH / UV_HEIGHT_PX
        sea.surface(u + sideU, v + sideV, starboard)
        sea.surface(u - sideU, v - sideV, port)
        worldU = center[0]; worldV = center[1]
        // Rests 1.4 above the higher of the centre height and the bow–stern average.
        val targetBuoyancy = maxOf(center[2], (bow[2] + stern[2]) * 0.5f) + 1.4f
        // The first step takes the target directly rather than easing from the initial 5.
        if (!initialized) { buoyancy = targetBuoyancy; initialized = true }
        // Smoothed buoyancy never sinks below 0.9 above the centre surface.
        buoyancy = maxOf(buoyancy + (targetBuoyancy - buoyancy) * (1f - exp(-9f * dt)), center[2] + 0.9f)
        // A bow–stern difference of 4 over the 46 px span gives a pitch of atan(4/46) ≈ 0.087 rad.
        val targetPitch = atan2((bow[2] - stern[2]).toDouble(), 2.0 * BODY_LENGTH).toFloat().coerceIn(-0.3f, 0.3f)
        val targetBank = atan2((starboard[2] - port[2]).toDouble(), 2.0 * BODY_WIDTH).toFloat().coerceIn(-0.2f, 0.2f)
        pitch += (targetPitch - pitch) * (1f - exp(-9f * dt))
        bank += (targetBank - bank) * (1f - exp(-3.5f * dt))
        crouch += (((abs(targetPitch) * 1.7f + center[3] * 0.8f).coerceIn(0f, 1f)) - crouch) * (1f - exp(-6f * dt))
        // An autonomous hop needs value 3 above 0.24, speed over 5 px/s, 7 s since the last
        // autonomous hop and 2 s since any jump.
        if (dt > 0f && center[3] > 0.24f && speed > 5f && clock - lastAutonomousJumpAt > 7f && clock - jumpedAt > 2f) {
            jumpedAt = clock; jumpHeightPx = 3.6f; lastAutonomousJumpAt = clock
        }
        val greetingProgress = clock - greetedAt
        // The greeting swells and fades as a half sine over 2.2 s.
        val greetingTarget = if (greetingProgress in 0f..2.2f) sin(greetingProgress / 2.2f * PI).toFloat() else 0f
        greeting += (greetingTarget - greeting) * (1f - exp(-10f * dt))
        // Wag speeds up from 5.5 to about 14.5 rad/s at full greeting.
        wagPhase = (wagPhase + dt * (5.5f + greeting * 9f)) % TWO_PI
        val jumpProgress = clock - jumpedAt
        // A jump is a one-second half-sine arc peaking at jumpHeightPx.
        jump = (if (jumpProgress in 0f..1f) sin(jumpProgress * PI).toFloat() else 0f) * jumpHeightPx
        height = buoyancy + jump
        if (dt > 0f) {
            wakeClock += dt
            // Wake pairs come at most every 0.085 s, only while the dog is below 2.2 px of jump
            // and moving above 1.2 px/s.
            if (wakeClock > 0.085f && jump < 2.2f && speed > 1.2f) {
                wakeClock = 0f
                for (side in intArrayOf(-1, 1)) {
                    // Points lie 24 px behind and 5 px to each side; strength grows with speed up
                    // to 0.2.
                    sea.leaveWake(
                        u - cosHeading * 24f / UV_WIDTH_PX - sinHeading * side * 5f / UV_WIDTH_PX,
                        v - sinHeading * 24f / UV_HEIGHT_PX + cosHeading * side * 5f / UV_HEIGHT_PX,
                        (0.055f + speed * 0.006f).coerceAtMost(0.2f)
                    )
                }
            }
        }
    }

    /**
     * UV_WIDTH_PX and UV_HEIGHT_PX convert pixels to the sea's unit coordinates.
     */
    internal companion object {
        const val UV_WIDTH_PX = 278f
        const val UV_HEIGHT_PX = 246f
        private const val BODY_LENGTH = 23f
        private const val BODY_WIDTH = 8f
        private const val TWO_PI = 6.2831855f
    }
}
