/*
 * Simulates a small fire plume on a coarse grid and draws it as a scaled bitmap. Heat and fuel
 * each live in a pair of float buffers: simulate reads heat and fuel, writes next and nextFuel,
 * stamps the source ellipses into them, then swaps each pair. step runs simulate at a fixed 30
 * steps per second from accumulated frame time. draw blends the two latest heat frames, maps them
 * through a 256-entry palette and scales the bitmap onto the canvas. reset installs two default
 * sources and pre-runs 60 steps; release recycles the bitmap, which draw recreates on demand.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

internal class FirePlume(preview: Boolean) {
  private val width = if (preview) 48 else 104
  private val height = if (preview) 88 else 168
  /**
   * Row-major grid indexed y * width + x; simulate keeps values within 0..1.65.
   */
  private var heat = FloatArray(width * height)
  /**
   * Write buffer for simulate; after the swap it holds the previous frame, which draw blends with
   * heat.
   */
  private var next = FloatArray(width * height)
  private var fuel = FloatArray(width * height)
  private var nextFuel = FloatArray(width * height)
  private val pixels = IntArray(width * height)
  private val rowWind = FloatArray(height)
  /**
   * A fixed seed makes the noise pattern identical on every run; valueNoise reads it as a 32x32
   * grid.
   */
  private val noise = FloatArray(1024).also { table ->
    val random = Random(8711)
    for (index in table.indices) table[index] = random.nextFloat()
  }
  private var clock = 0f
  /**
   * Time not yet consumed by whole steps; step caps it at 0.12 and draw uses it for blending.
   */
  private var accumulator = 0f
  private var bitmap: Bitmap? = null
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
  /**
   * Up to six sources, four floats each: x and y as grid fractions, radius as a width fraction,
   * strength.
   */
  private val sources = FloatArray(24)
  private var sourceCount = 0
  private var dirty = true

  private val stops = floatArrayOf(0.00f, 0.09f, 0.24f, 0.47f, 0.72f, 1.00f)
  private val colors = intArrayOf(
    0x00000000,
    0x186A2812,
    0xA5E24B13.toInt(),
    0xF1FF9E26.toInt(),
    0xFAFFD76B.toInt(),
    0xFFFFF2C0.toInt(),
  )
  private val palette = IntArray(256)

  init {
    // Precompute a 256-entry gradient lookup from the colour stops.
    for (index in palette.indices) {
      val amount = index / 255f
      var stop = 0
      // Finds the stop segment containing amount; the size - 2 limit keeps stop + 1 in range. For
      // index 128, amount ≈ 0.502 passes 0.09, 0.24 and 0.47, so stop = 3 and local = (0.502 -
      // 0.47) / 0.25 ≈ 0.128.
      while (stop < stops.size - 2 && amount > stops[stop + 1]) stop++
      val local = ((amount - stops[stop]) / (stops[stop + 1] - stops[stop])).coerceIn(0f, 1f)
      val left = colors[stop]
      val right = colors[stop + 1]
      palette[index] = Color.argb(
        (Color.alpha(left) + (Color.alpha(right) - Color.alpha(left)) * local).toInt(),
        (Color.red(left) + (Color.red(right) - Color.red(left)) * local).toInt(),
        (Color.green(left) + (Color.green(right) - Color.green(left)) * local).toInt(),
        (Color.blue(left) + (Color.blue(right) - Color.blue(left)) * local).toInt(),
      )
    }
  }

  fun reset() {
    heat.fill(0f)
    next.fill(0f)
    fuel.fill(0f)
    nextFuel.fill(0f)
    accumulator = 0f
    // The 60 warm-up steps each add 1/30, bringing clock back to about 0 afterwards.
    clock = -2f
    clearSources()
    source(0.40f, 0.85f, 0.13f, 0.85f)
    source(0.60f, 0.86f, 0.14f, 0.80f)
    // Warm up the simulation so the plume is already developed.
    repeat(60) { simulate(0.80f) }
    dirty = true
  }

  fun clearSources() {
    sourceCount = 0
  }

  fun source(x: Float, y: Float, radius: Float, strength: Float) {
    // Sources past the sixth or with negligible strength are dropped; clamping keeps each ellipse
    // in the lower part of the grid.
    if (sourceCount >= 6 || strength <= 0.01f) return
    val base = sourceCount * 4
    sources[base] = x.coerceIn(0.03f, 0.97f)
    sources[base + 1] = y.coerceIn(0.60f, 0.98f)
    sources[base + 2] = radius.coerceIn(0.05f, 0.23f)
    sources[base + 3] = strength.coerceIn(0f, 1.5f)
    sourceCount++
  }

  fun step(dt: Float, power: Float) {
    // The cap allows at most three catch-up steps per call; with dt = 0.05 one step runs and about
    // 0.0167 carries over.
    accumulator = minOf(0.12f, accumulator + dt)
    while (accumulator >= STEP_TIME) {
      simulate(power)
      accumulator -= STEP_TIME
    }
    // Set even when no step ran, because draw's blend depends on the changed accumulator.
    if (dt > 0f) dirty = true
  }

  // Smoothly interpolated lookup into a wrapping 32x32 noise table.
  private fun valueNoise(x: Float, y: Float): Float {
    val ix = kotlin.math.floor(x).toInt()
    val iy = kotlin.math.floor(y).toInt()
    var fx = x - ix
    var fy = y - iy
    // Smoothstep easing so the bilinear blend has no visible creases at cell borders.
    fx = fx * fx * (3f - 2f * fx)
    fy = fy * fy * (3f - 2f * fy)
    // Masking with 31 wraps indices, negative ones included, into the 32x32 table.
    val row = (iy and 31) * 32
    val next = ((iy + 1) and 31) * 32
    val column = ix and 31
    val right = (ix + 1) and 31
    return (noise[row + column] * (1f - fx) + noise[row + right] * fx) * (1f - fy) +
      (noise[next + column] * (1f - fx) + noise[next + right] * fx) * fy
  }

  private fun simulate(power: Float) {
    clock += STEP_TIME
    next.fill(0f)
    nextFuel.fill(0f)
    // Ratios against the 104x168 full-size grid so the preview grid moves at a comparable visual
    // speed.
    val verticalScale = height / 168f
    val horizontalScale = width / 104f

    for (y in 0 until height) {
      rowWind[y] = ((valueNoise(y * 0.038f, clock * 0.80f) - 0.5f) * (1f - y / height.toFloat()) * 4.8f) * horizontalScale
    }

    // Semi-Lagrangian advection: each cell samples heat and fuel from where the flow came from.
    for (y in 1 until height - 2) {
      for (x in 1 until width - 1) {
        val index = y * width + x
        val height01 = 1f - y / height.toFloat()
        val turbulence = valueNoise(x * 0.074f / horizontalScale + clock * 0.23f, (y * 0.047f / verticalScale) - clock * 1.85f) - 0.5f
        val left = index - 1
        val right = index + 1
        val pushedX = x + ((heat[left] - heat[right]) * 0.70f + rowWind[y] + turbulence * (1f + 3.6f * height01) * horizontalScale)
        // Positive right of centre and growing with height, so content is drawn inward and the
        // plume narrows as it rises.
        val convergence = (x - width * 0.5f) * height01 * 0.018f
        val previousX = (pushedX + convergence).coerceIn(0f, width - 1.001f)
        // The sample point lies below the cell, so heat and fuel move upward each step; the clamp
        // keeps the row below inside the grid.
        val previousY = (y + (heat[index] * 0.75f + 1.65f + fuel[index] * 0.45f + power.coerceAtMost(2f) * 0.20f + turbulence * 0.50f) * verticalScale).coerceAtMost(height - 1.001f)
        val sampleX = previousX.toInt()
        val sampleY = previousY.toInt()
        val fx = previousX - sampleX
        val fy = previousY - sampleY
        val sample = sampleY * width + sampleX
        val below = sample + width
        val sampledHeat = heat[sample] * (1f - fx) + heat[sample + 1] * fx
        val advectedHeat = sampledHeat * (1f - fy) + (heat[below] * (1f - fx) + heat[below + 1] * fx) * fy
        val sampledFuel = (fuel[sample] * (1f - fx) + fuel[sample + 1] * fx) * (1f - fy) + (fuel[below] * (1f - fx) + fuel[below + 1] * fx) * fy
        val sideHeat = (heat[left] + heat[right]) * 0.5f
        // Burn rises with heat and fuel gradient but never exceeds the fuel actually sampled.
        val burn = minOf(sampledFuel, (0.017f * advectedHeat + 0.013f + (abs(fuel[left] - fuel[right]) * 1.6f + 0.2f * height01).coerceAtMost(1f) * 0.011f) * verticalScale)
        nextFuel[index] = maxOf(0f, sampledFuel - burn) * 0.997f
        val cooling = 0.024f + 0.024f * height01
        // Mixes 3% of neighbouring heat in, cools faster near the top, adds heat released by
        // burning and subtracts a small constant loss.
        next[index] = (advectedHeat * 0.97f + sideHeat * 0.03f) * (1f - cooling * verticalScale) + burn * 2.2f - 0.0035f * verticalScale
        next[index] = next[index].coerceIn(0f, 1.65f)
      }
    }

    // Inject fuel and heat inside each elliptical source.
    for (source in 0 until sourceCount) {
      val base = source * 4
      val centerX = sources[base] * width
      val centerY = sources[base + 1] * height
      val radiusX = sources[base + 2] * width
      // Vertical radius is a fixed 2.8 cells scaled to the grid, independent of the source radius.
      val radiusY = 2.8f * verticalScale
      val amount = sources[base + 3]
      val minY = (centerY - radiusY).toInt().coerceAtLeast(1)
      val maxY = kotlin.math.ceil(centerY + radiusY).toInt().coerceAtMost(height - 2)
      for (y in minY..maxY) {
        val minX = (centerX - radiusX).toInt().coerceAtLeast(1)
        val maxX = kotlin.math.ceil(centerX + radiusX).toInt().coerceAtMost(width - 2)
        for (x in minX..maxX) {
          val dx = (x - centerX) / radiusX
          val dy = (y - centerY) / radiusY
          val field = (1f - dx * dx - dy * dy).coerceAtLeast(0f)
          val shimmer = 0.62f + valueNoise(x * 0.18f + clock * 0.40f, clock * 4.8f + source * 5) * 0.38f
          val value = field * amount * shimmer
          val index = y * width + x
          // Taking the maximum rather than adding keeps overlapping sources from stacking.
          nextFuel[index] = max(nextFuel[index], value)
          next[index] = max(next[index], value * 0.74f)
        }
      }
    }

    // Swaps the arrays without allocating; heat becomes the new frame and next keeps the previous
    // one.
    heat = next.also { next = heat }
    fuel = nextFuel.also { nextFuel = fuel }
    dirty = true
  }

  fun draw(canvas: Canvas, destination: RectF) {
    var target = bitmap
    if (target == null || target.isRecycled) {
      target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      bitmap = target
      dirty = true
    }
    if (dirty) {
      // Interpolate between the last two simulation frames.
      val blend = (accumulator * 30f).coerceIn(0f, 1f)
      for (y in 0 until height) {
        for (x in 0 until width) {
          val index = y * width + x
          // Fades the top six rows and the three outermost columns on each side to zero.
          val edgeY = (y / 6f).coerceAtMost(1f)
          val edgeX = minOf(x / 3f, (width - 1 - x) / 3f).coerceAtMost(1f)
          val displayed = next[index] + (heat[index] - next[index]) * blend
          // Dividing by 1.4 maps a displayed heat of 1.435 to the top palette entry; hotter cells
          // clamp at 255.
          val intensity = ((displayed - 0.035f).coerceAtLeast(0f) * minOf(edgeY, edgeX)) / 1.4f
          pixels[index] = palette[(intensity * 255).toInt().coerceIn(0, 255)]
        }
      }
      target!!.setPixels(pixels, 0, width, 0, 0, width, height)
      dirty = false
    }
    // A null source rectangle draws the whole bitmap, filtered and stretched to destination.
    canvas.drawBitmap(target!!, null, destination, paint)
  }

  fun release() {
    bitmap?.recycle()
    bitmap = null
  }

  companion object {
    private const val STEP_TIME = 1f / 30f
  }
}
