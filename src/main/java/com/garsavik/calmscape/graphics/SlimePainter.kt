/*
 * Paints one frame of a soft blob onto a Canvas: a vertical backdrop, a flattened ground shadow,
 * the body filled from its outline points, shading and sheen clipped inside that outline, strands
 * for each grip, shaded pits for each dent, and finally a rim stroke. A single shared Paint is
 * reconfigured before every draw through shader() and solid(), so each step must set its own
 * style, width and colour. The two Path fields are reused each frame and reset before use.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import com.garsavik.calmscape.core.SlimeBody
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class SlimePainter {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = Path()
    private val curve = Path()

    fun draw(c: Canvas, h: Float, color: Int, body: SlimeBody, time: Float) {
        shader(LinearGradient(0f, 0f, 0f, h, intArrayOf(0xFFF5EDE7.toInt(), tint(color, 1.38f), 0xFFE9E5DC.toInt()), floatArrayOf(0f, .47f, 1f), Shader.TileMode.CLAMP))
        c.drawRect(0f, 0f, 400f, h, paint)
        val mx = body.x.average().toFloat(); val my = body.y.average().toFloat()
        // Horizontal extent of the points; an empty x array makes the !! calls throw, so the body
        // needs at least one point.
        val s = body.x.maxOrNull()!! - body.x.minOrNull()!!
        shader(RadialGradient(mx, my + 130f, s / 2f + 25f, Color.argb(65, 103, 79, 84), Color.TRANSPARENT, Shader.TileMode.CLAMP))
        // Scaling y by 0.27 about the shadow centre squashes the circle into a flat ellipse under
        // the body.
        c.save(); c.scale(1f, .27f, mx, my + 130f); c.drawCircle(mx, my + 130f, s / 2f + 25f, paint); c.restore()

        // Starting at the midpoint of the last and first points, each quadTo uses a point as
        // control and ends at the next midpoint, giving a smooth closed curve that passes near,
        // not through, the points.
        outline.reset(); outline.moveTo((body.x[body.count - 1] + body.x[0]) / 2f, (body.y[body.count - 1] + body.y[0]) / 2f)
        for (i in 0 until body.count) { val ni=(i+1)%body.count; outline.quadTo(body.x[i], body.y[i], (body.x[i]+body.x[ni])/2f, (body.y[i]+body.y[ni])/2f) }
        outline.close()
        shader(LinearGradient(mx-115f, my-140f, mx+100f, my+170f, intArrayOf(tint(color,1.22f,255), tint(color,1.03f,255), tint(color,.90f,255), tint(color,.71f,255)), floatArrayOf(0f,.37f,.8f,1f), Shader.TileMode.CLAMP))
        c.drawPath(outline, paint)

        c.save(); c.clipPath(outline)
        shader(RadialGradient(mx-60f, my-90f, 200f, intArrayOf(0x82FFF9F1.toInt(), 0x20FFF5ED, Color.TRANSPARENT), floatArrayOf(0f,.55f,1f), Shader.TileMode.CLAMP))
        c.drawCircle(mx-60f, my-90f, 200f, paint)
        shader(RadialGradient(mx+90f, my+80f, 145f, tint(color,.65f,65), Color.TRANSPARENT, Shader.TileMode.CLAMP))
        c.drawCircle(mx+90f, my+80f, 145f, paint)
        repeat(3) { e ->
            val a = (body.count * (.58f + e * .025f)).toInt(); val b = (body.count * (.83f + e * .025f)).toInt()
            // Each sheen point is pulled 12% toward the centroid so the line sits just inside the
            // edge.
            curve.reset(); curve.moveTo(body.x[a]*.88f + mx*.12f, body.y[a]*.88f + my*.12f)
            for (i in a+1..b) { val idx=i%body.count; curve.lineTo(body.x[idx]*.88f + mx*.12f, body.y[idx]*.88f + my*.12f) }
            solid(Color.argb(if (e==0) 100 else 28,255,250,245)); paint.style=Paint.Style.STROKE; paint.strokeWidth=if(e==0)2.2f else .8f; paint.strokeCap=Paint.Cap.ROUND; c.drawPath(curve, paint); paint.style=Paint.Style.FILL
        }

        for (g in body.grips.values) {
            val dx=g.x-g.startX; val dy=g.y-g.startY; val len=hypot(dx,dy)
            if (len>15f) {
                // Unit normal to the drag direction, used to fan five strands side by side.
                val nx=-dy/max(1f,len); val ny=dx/max(1f,len)
                for (o in -2..2) {
                    val off=o*10f; curve.reset(); curve.moveTo(g.startX + nx*off*2f, g.startY + ny*off*2f)
                    curve.cubicTo(g.startX+dx*.25f+nx*off*1.8f, g.startY+dy*.25f+ny*off*1.8f, g.x-dx*.18f+nx*off*.25f, g.y-dy*.18f+ny*off*.25f, g.x+nx*off*.12f, g.y+ny*off*.12f)
                    // Strand opacity grows with drag length and caps at 65; len 100 gives alpha
                    // 25.
                    solid(tint(color,.68f, min((len*.25f).toInt(),65))); paint.style=Paint.Style.STROKE; paint.strokeWidth=2.8f; c.drawPath(curve, paint)
                    solid(Color.argb(45,255,250,244)); paint.strokeWidth=.8f; c.drawPath(curve, paint); paint.style=Paint.Style.FILL
                }
            }
        }

        for (d in body.dents) {
            // Depths below 0.005 are skipped; p is capped at 1.15, so the radius 21+19p runs from
            // 21 to about 43.
            val p=d.depth.position.coerceIn(0f,1.15f); if (p<.005f) continue
            val r=21f+19f*p
            c.save(); c.scale(1f,.78f,d.x,d.y)
            // Shadow disc offset down-right and 1.6 times wider; all alphas scale with p, so
            // shallow dents fade out.
            shader(RadialGradient(d.x+4f,d.y+5f,r*1.6f,intArrayOf(tint(color,.63f,(145*p).toInt()),tint(color,.80f,(85*p).toInt()),Color.TRANSPARENT),floatArrayOf(0f,.52f,1f),Shader.TileMode.CLAMP)); c.drawCircle(d.x+4f,d.y+5f,r*1.6f,paint)
            shader(RadialGradient(d.x-6f,d.y-7f,r,intArrayOf(tint(color,.60f,(155*p).toInt()),tint(color,.87f,(110*p).toInt()),tint(color,1.15f,0)),floatArrayOf(0f,.66f,1f),Shader.TileMode.CLAMP)); c.drawCircle(d.x,d.y,r,paint)
            solid(Color.argb((130*p).toInt(),255,247,240)); paint.style=Paint.Style.STROKE; paint.strokeWidth=1.2f+p; c.drawArc(d.x-r,d.y-r,d.x+r,d.y+r,12f,133f,false,paint)
            solid(tint(color,.72f,(70*p).toInt())); paint.strokeWidth=1.1f; c.drawArc(d.x-r*.75f,d.y-r*.75f,d.x+r*.75f,d.y+r*.75f,200f,105f,false,paint); paint.style=Paint.Style.FILL; c.restore()
        }

        curve.reset(); curve.moveTo(mx-94f,my-83f); curve.cubicTo(mx-66f,my-112f,mx-18f,my-121f,mx+11f,my-104f)
        solid(0x75FFFAF4); paint.style=Paint.Style.STROKE; paint.strokeWidth=6f; paint.strokeCap=Paint.Cap.ROUND; c.drawPath(curve, paint)
        solid(0x35FFFFFF); paint.strokeWidth=12f; c.drawPath(curve, paint); paint.style=Paint.Style.FILL
        // Matches the save before clipPath, removing the clip so the rim stroke below is not cut
        // off.
        c.restore()

        shader(LinearGradient(0f,my-150f,0f,my+160f,tint(color,1.5f,110),tint(color,.65f,75),Shader.TileMode.CLAMP))
        paint.style=Paint.Style.STROKE; paint.strokeWidth=1.1f; c.drawPath(outline, paint); paint.shader=null; paint.style=Paint.Style.FILL
    }

    /**
     * Alpha is reset to 255 because Paint alpha also fades shader output, and solid() may have
     * lowered it.
     */
    private fun shader(value: Shader) { paint.style = Paint.Style.FILL; paint.color=-1; paint.alpha=255; paint.shader=value }
    private fun solid(color: Int) { paint.shader=null; paint.style=Paint.Style.FILL; paint.color=color }
    /**
     * Scales each channel by gain and clamps; red 200 with gain 1.38 gives 276, clamped to 255.
     */
    private fun tint(color: Int, gain: Float, alpha: Int=255): Int = Color.argb(alpha, (Color.red(color)*gain).toInt().coerceIn(0,255), (Color.green(color)*gain).toInt().coerceIn(0,255), (Color.blue(color)*gain).toInt().coerceIn(0,255))
}
