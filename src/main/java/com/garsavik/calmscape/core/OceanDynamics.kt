/*
 * Simulates a stylised ocean surface over a normalised u,v field in [0, 1]. The field combines
 * seven fixed sinusoidal swells, a set of travelling crest waves that break over part of their
 * path, short-lived touch ripples, a coarse foam grid and spray droplets. step advances time and
 * all of this state. surface evaluates displacement, height and foam strength at a point and is
 * called by step, updateFoam and touch, which all share the scratch array sample. Foam is
 * double-buffered: updateFoam fills nextWhiteWater from whiteWater and swaps them, while foam
 * reads the current grid bilinearly. Preview mode uses a smaller grid and turns spray off.
 */
package com.garsavik.calmscape.core

import kotlin.collections.ArrayDeque
import kotlin.math.*
import kotlin.random.Random

class OceanDynamics(private val preview: Boolean) {
	/**
	 * Droplet whose lift is its vertical speed, reduced by 116 per second in step; it is removed
	 * once age passes life, once it leaves the field or once it falls below the surface.
	 */
	class Spray(
		var u: Float,
		var v: Float,
		var height: Float,
		val du: Float,
		val dv: Float,
		var lift: Float,
		val life: Float,
		val radius: Float
	) {
		var age = 0f
	}

	/**
	 * Crest line centred on u that moves toward +v; breaking is a 0..1 weight, refreshed from v on
	 * every step.
	 */
	private class Wave(
		var u: Float,
		var v: Float,
		val span: Float,
		val width: Float,
		val amplitude: Float,
		val speed: Float,
		val drift: Float,
		val slope: Float,
		val bend: Float,
		val seed: Float,
		val breakStart: Float,
		val breakEnd: Float
	) {
		var breaking = 0f
	}

	/**
	 * kx and kz form the wave vector; omega = sqrt(175·k) has the deep-water dispersion form, so
	 * longer swells cycle more slowly but travel faster.
	 */
	private class Swell(
		val kx: Float,
		val kz: Float,
		val directionU: Float,
		val directionV: Float,
		val amplitude: Float,
		val omega: Float,
		var phase: Float
	)

	private data class Ripple(val u: Float, val v: Float, val born: Float, val force: Float)

	private val random = Random(Random.nextInt())
	private val swells = ArrayList<Swell>(7)
	private val waves = ArrayList<Wave>(8)
	private val ripples = ArrayDeque<Ripple>()
	val sprays = ArrayList<Spray>(100)
	private val foamColumns = if (preview) 22 else 38
	private val foamRows = if (preview) 24 else 42
	/**
	 * The grid has foamColumns+1 nodes per row and foamRows+1 rows, so bilinear reads at x+1 and
	 * y+1 stay in bounds; preview gives 23 × 25 = 575 floats.
	 */
	private val foamStride = foamColumns + 1
	private var whiteWater = FloatArray(foamStride * (foamRows + 1))
	private var nextWhiteWater = FloatArray(whiteWater.size)
	/**
	 * Overwritten by every surface call, so each caller must read it before the next call.
	 */
	private val sample = FloatArray(4)
	var time = 0f
		private set

	private var strength = 0.5f
	private var nextWave = 0f
	private var foamClock = 0f
	private var sprayClock = 0f

	init {
		for (index in 0 until 7) {
			// Wavelengths shrink by 0.72 per swell (155, 111.6, 80.4, …) while amplitudes shrink
			// by 0.74, and headings stay within ±0.9 rad of +v.
			val wavelength = 155f * 0.72f.pow(index)
			val direction = random.nextFloat() * 1.8f - 0.9f
			val wavenumber = 2f * PI.toFloat() / wavelength
			swells += Swell(
				kx = sin(direction) * wavenumber,
				kz = cos(direction) * wavenumber,
				directionU = sin(direction),
				directionV = cos(direction),
				amplitude = 2.25f * 0.74f.pow(index),
				omega = sqrt(175f * wavenumber),
				phase = random.nextFloat() * 6.28f
			)
		}
		nextWave = random.nextFloat() * 1.8f + 0.7f
		// Initial v values from -0.2 to 1.2 scatter five waves across the field so the first frame
		// is not empty.
		repeat(5) { spawn(random.nextFloat() * 1.4f - 0.2f) }
	}

	private fun spawn(start: Float = -0.18f) {
		// Raising a uniform sample to the power 1.45 biases waves toward small amplitude and span.
		val scale = random.nextFloat().pow(1.45f)
		val width = 0.12f + random.nextFloat() * 0.45f
		Wave(
			u = 0.12f + random.nextFloat() * 0.76f,
			v = start,
			span = 0.2f + 0.55f * scale + random.nextFloat() * 0.18f,
			width = 0.032f + random.nextFloat() * 0.033f + scale * 0.018f,
			amplitude = 4.5f + scale * 18f,
			speed = 0.036f + random.nextFloat() * 0.039f + scale * 0.012f,
			drift = (random.nextFloat() - 0.5f) * 0.014f,
			slope = (random.nextFloat() - 0.5f) * 0.65f,
			bend = 0.015f + random.nextFloat() * 0.04f,
			seed = random.nextFloat() * 30f,
			breakStart = width,
			breakEnd = (0.28f + width + random.nextFloat() * 0.42f).coerceAtMost(1.16f)
		).also {
			it.breaking = breaking(it)
			waves += it
		}
	}

	/**
	 * Fades in over 0.13 past breakStart and out over 0.22 before breakEnd; with breakStart 0.3
	 * and v 0.365 the first factor is smooth(0.5) = 0.5.
	 */
	private fun breaking(wave: Wave) =
		smooth((wave.v - wave.breakStart) / 0.13f) * smooth((wave.breakEnd - wave.v) / 0.22f)

	fun step(dt: Float, intensity: Int, reduced: Boolean) {
		// Clamping to 0.08 stops a long frame gap from making waves jump; a zero or negative dt
		// changes nothing.
		val delta = dt.coerceIn(0f, 0.08f)
		if (delta <= 0f) return
		time += delta
		// Eases strength toward intensity/10; from 0.5 toward 1.0 with delta 0.05, the factor
		// 1−e^−0.14 ≈ 0.131 gives 0.565.
		strength += (intensity.coerceIn(1, 10) / 10f - strength) * (1f - exp(-2.8f * delta))
		val speed = 0.7f + 0.55f * strength
		for (swell in swells) swell.phase = (swell.phase + swell.omega * delta * speed) % 6.2831855f
		// Walking backwards lets removeAt drop a wave without skipping the next one.
		for (index in waves.lastIndex downTo 0) {
			val wave = waves[index]
			wave.v += wave.speed * delta * speed
			wave.u += wave.drift * delta
			wave.breaking = breaking(wave)
			if (wave.v > 1.45f) waves.removeAt(index)
		}
		nextWave -= delta
		if (nextWave <= 0f) {
			if (waves.size < 8) {
				spawn()
				nextWave = (0.85f + random.nextFloat() * 3.1f) / speed
			} else {
				// While eight waves exist, spawning is retried every 0.45 s instead of being
				// dropped.
				nextWave = 0.45f
			}
		}
		// Ripples are appended in birth order, so expired ones are always at the front.
		while (ripples.isNotEmpty() && time - ripples.first().born > 2.6f) ripples.removeFirst()

		foamClock += delta
		// Foam updates at a fixed interval and receives the whole accumulated time as its delta.
		if (foamClock >= if (preview || reduced) 0.095f else 0.055f) {
			updateFoam(foamClock)
			foamClock = 0f
		}
		sprayClock += delta
		if (!preview && sprayClock > if (reduced) 0.12f else 0.065f) {
			sprayClock = 0f
			for (wave in waves) {
				if (wave.breaking > 0.1f && random.nextFloat() < 0.45f + strength * 0.25f) {
					val crestU = wave.u + (random.nextFloat() - 0.5f) * wave.span * 1.5f
					val crestV = crest(wave, crestU)
					// Only crests away from the field edges, where surface reports foam above
					// 0.16, throw spray, harder for taller waves.
					if (crestU in 0.04f..0.96f && crestV in 0.06f..0.94f) {
						surface(crestU, crestV, sample)
						if (sample[3] > 0.16f) emit(sample[0], sample[1], sample[2], 0.35f + wave.amplitude / 30f)
					}
				}
			}
		}
		for (index in sprays.lastIndex downTo 0) {
			val spray = sprays[index]
			spray.age += delta
			spray.u += spray.du * delta
			spray.v += spray.dv * delta
			spray.height += spray.lift * delta
			spray.lift -= 116f * delta
			if (spray.age > spray.life || spray.u !in 0.005f..0.995f || spray.v !in 0.005f..0.995f) {
				sprays.removeAt(index)
			} else if (spray.age > 0.2f) {
				// Droplets that fall back below the water surface leave foam behind.
				surface(spray.u, spray.v, sample)
				// Compared with the displaced surface height at the droplet's own u and v.
				if (spray.height < sample[2]) {
					deposit(spray.u, spray.v, 0.16f)
					sprays.removeAt(index)
				}
			}
		}
	}

	/**
	 * Gives the crest's v at column u: the wave's v tilted by slope around its centre plus two
	 * drifting sine wobbles.
	 */
	private fun crest(wave: Wave, u: Float): Float {
		val shape = sin(9f * u + wave.seed + time * 0.24f) * wave.bend +
			sin(22f * u - time * 0.31f + wave.seed) * 0.009f
		return wave.v + wave.slope * (u - wave.u) + shape
	}

	// Writes displaced u, displaced v, surface height and foam amount into out.
	fun surface(u: Float, v: Float, out: FloatArray) {
		// extent falls to zero within 0.06 of the u edges and 0.075 of the v edges, where the
		// water is flat at height 3 with no foam.
		val side = smooth(u / 0.06f) * smooth((1f - u) / 0.06f)
		val extent = side * smooth(v / 0.075f) * smooth((1f - v) / 0.075f)
		if (extent <= 0f) {
			out[0] = u; out[1] = v; out[2] = 3f; out[3] = 0f
			return
		}
		val scale = 0.5f + strength * 0.84f
		var height = 0f
		var foamU = 0f
		var foamV = 0f
		for (swell in swells) {
			// u and v are scaled by 278 and 246, and the horizontal slide is divided by the same
			// factors to return to u,v units.
			val theta = swell.kx * u * 278f + swell.kz * v * 246f - swell.phase
			val value = sin(theta) * swell.amplitude * scale
			height += value
			val slide = cos(theta) * swell.amplitude * 0.36f * scale
			foamU -= swell.directionU * slide / 278f
			foamV -= swell.directionV * slide / 246f
		}
		var threshold = 0f
		for (wave in waves) {
			val local = (u - wave.u) / wave.span
			if (abs(local) > 1.55f) continue
			val curl = smooth((wave.v - wave.breakStart) / 0.48f)
			// Signed distance from the crest in wave widths, negative ahead of it; the width grows
			// up to 1.5× as the wave curls.
			val behind = (v - crest(wave, u)) / (wave.width * (1f + 0.5f * curl))
			if (behind !in -3.2f..3.6f) continue
			val span = exp(-2.3f * local.pow(4))
			val texture = 0.58f + 0.42f * noise(u * 8f + wave.seed, time * 0.14f + wave.seed)
			val amp = wave.amplitude * scale * span * texture * (1f - 0.52f * curl)
			val white = wave.breaking * smooth(((amp / (wave.width * 246f)) - 0.3f) / 0.9f)
			val front = if (behind < 0f) 1.14f else 0.68f
			val frontEnvelope = exp(-(behind / front).pow(2))
			// A Gaussian hump at the crest minus a shallower trough 1.15 widths behind it,
			// flattened slightly where the water is white.
			height += amp * ((1f - 0.2f * white) * frontEnvelope - 0.25f * exp(-((behind - 1.15f) / 0.92f).pow(2)))
			foamV += amp / 246f * white * 0.83f * exp(-((behind + 0.12f) / 0.58f).pow(2))
			foamU -= wave.slope * amp / 278f * white * 0.45f * frontEnvelope
			val ridge = smooth((noise(u * 22f + wave.seed, time * 0.48f) - 0.27f) / 0.48f)
			val patches = span * exp(-((behind - 0.08f) / 0.55f).pow(2)) * ridge
			// Foam takes the strongest wave at this point, not a sum, so it stays within the range
			// of a single wave.
			threshold = max(threshold, white * patches)
		}
		for (ripple in ripples) {
			val age = time - ripple.born
			val distance = hypot((u - ripple.u) * 278f, (v - ripple.v) * 246f)
			// The ring radius grows 33 units per second, and points further than 3·17 units from
			// the ring are skipped.
			val front = (distance - 33f * age) / 17f
			if (abs(front) < 3f) {
				height += sin(distance * 0.21f - age * 8f) * exp(-front * front - 1.65f * age) * ripple.force * 3f
			}
		}
		out[0] = (u + foamU * extent).coerceIn(0f, 1f)
		out[1] = (v + foamV * extent).coerceIn(0f, 1f)
		// Displacement is floored at −18, so the reported height never drops below −15.
		out[2] = 3f + (height * extent).coerceAtLeast(-18f)
		out[3] = threshold * extent
	}

	// Advects and fades the foam grid, adds new foam from breaking waves, then swaps buffers.
	private fun updateFoam(delta: Float) {
		val fade = exp(-0.4f * delta)
		for (y in 0..foamRows) {
			for (x in 0..foamColumns) {
				val u = x.toFloat() / foamColumns
				val v = y.toFloat() / foamRows
				val advectedU = u - sin(13f * v + time * 0.24f) * 0.008f * delta
				val advectedV = v - (0.012f + 0.014f * strength + sin(12f * u - time * 0.18f) * 0.006f) * delta
				// Reads last frame's foam at the upstream point, so foam drifts toward +v and
				// sways sideways.
				val inherited = foam(advectedU, advectedV)
				surface(u, v, sample)
				val pattern = 0.25f + 0.75f * noise(u * 47f + time * 0.13f, v * 43f)
				val produced = sample[3] * pattern
				// New foam builds at 2.8 × the surface foam per second, scaled by a noise pattern,
				// while older foam fades by e^(−0.4·delta).
				nextWhiteWater[y * foamStride + x] = (inherited * fade + produced * delta * 2.8f).coerceIn(0f, 1f)
			}
		}
		val old = whiteWater
		whiteWater = nextWhiteWater
		nextWhiteWater = old
	}

	fun foam(u: Float, v: Float): Float {
		if (u !in 0f..1f || v !in 0f..1f) return 0f
		val gridU = u * foamColumns
		val gridV = v * foamRows
		// Clamping to the last cell lets u = 1 read the edge node with fx = 1 instead of reading
		// past the row.
		val x = gridU.toInt().coerceAtMost(foamColumns - 1)
		val y = gridV.toInt().coerceAtMost(foamRows - 1)
		val fx = gridU - x
		val fy = gridV - y
		val index = y * foamStride + x
		val top = whiteWater[index] * (1f - fx) + whiteWater[index + 1] * fx
		val bottom = whiteWater[index + foamStride] * (1f - fx) + whiteWater[index + foamStride + 1] * fx
		return top * (1f - fy) + bottom * fy
	}

	private fun deposit(u: Float, v: Float, amount: Float) {
		// Foam goes onto the nearest node only, with the total capped at 1.
		val x = (u * foamColumns).roundToInt().coerceIn(0, foamColumns)
		val y = (v * foamRows).roundToInt().coerceIn(0, foamRows)
		val index = y * foamStride + x
		whiteWater[index] = (whiteWater[index] + amount).coerceAtMost(1f)
	}

	fun leaveWake(u: Float, v: Float, amount: Float) {
		if (u in 0.04f..0.96f && v in 0.04f..0.96f) deposit(u, v, amount)
	}

	fun touch(u: Float, v: Float, force: Float) {
		// At most eight ripples exist, and the oldest gives way to a new one.
		if (ripples.size >= 8) ripples.removeFirst()
		ripples += Ripple(u, v, time, force)
		surface(u, v, sample)
		repeat(7) { emit(sample[0], sample[1], sample[2], force) }
		deposit(u, v, 0.3f * force)
	}

	private fun emit(u: Float, v: Float, height: Float, force: Float) {
		// No droplets are made in preview or beyond 90 live ones.
		if (preview || sprays.size >= 90) return
		val direction = random.nextFloat() * 6.28f
		val speed = 0.012f + random.nextFloat() * 0.048f * force
		sprays += Spray(
			u,
			v,
			height + 0.6f,
			cos(direction) * speed,
			sin(direction) * speed + 0.024f,
			(13f + random.nextFloat() * 26f) * force,
			0.5f + random.nextFloat() * 0.55f,
			0.4f + random.nextFloat() * 0.65f
		)
	}

	fun clearTouches() {
		ripples.clear()
		sprays.clear()
	}

	// Smoothstep over [0, 1].
	private fun smooth(value: Float): Float {
		val clamped = value.coerceIn(0f, 1f)
		return clamped * clamped * (3f - 2f * clamped)
	}

	// Bilinear value noise over the integer lattice.
	private fun noise(x: Float, y: Float): Float {
		val ix = floor(x).toInt()
		val iy = floor(y).toInt()
		val tx = smooth(x - ix)
		val ty = smooth(y - iy)
		val a = hash(ix, iy)
		val b = hash(ix + 1, iy)
		val c = hash(ix, iy + 1)
		val d = hash(ix + 1, iy + 1)
		val top = a * (1f - tx) + b * tx
		val bottom = c * (1f - tx) + d * tx
		return top * (1f - ty) + bottom * ty
	}

	// Integer lattice hash mapped to [0, 1].
	private fun hash(x: Int, y: Int): Float {
		// Int multiplication wraps on overflow; the final ushr 8 keeps 24 bits, divided by 2^24−1
		// to land in [0, 1].
		var value = x * 374761393 + y * 668265263
		value = (value xor (value ushr 13)) * 1274126177
		value = value xor (value ushr 16)
		return (value ushr 8) / 16777215f
	}
}
