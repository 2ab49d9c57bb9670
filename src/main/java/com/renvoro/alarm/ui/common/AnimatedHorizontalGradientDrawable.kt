/*
 * Fills a rounded rect with a horizontal linear gradient as wide as its bounds, mirrored beyond
 * them. It does not animate itself: callers shift the gradient through setTranslateX.
 * forAppInfoCtaGradient supplies 16 dp corners and a three-colour palette that starts and ends on
 * the same colour. The gradient is rebuilt in onBoundsChange, and setTranslateX has no effect
 * until bounds are set.
 */
package com.renvoro.alarm.ui.common

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class AnimatedHorizontalGradientDrawable(
    private val cornerRadiusPx: Float,
    private val colors: IntArray
) : Drawable() {

    /**
     * No style is set, so the paint fills.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private var gradient: LinearGradient? = null
    private val gradientMatrix = Matrix()

    companion object {
        @JvmStatic
        fun forAppInfoCtaGradient(resources: Resources): AnimatedHorizontalGradientDrawable {
            val corner = 16f * resources.displayMetrics.density
            val palette = intArrayOf(
                Color.parseColor("#FF4081"),
                Color.parseColor("#FF9800"),
                Color.parseColor("#FF4081")
            )
            return AnimatedHorizontalGradientDrawable(corner, palette)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rectF.set(bounds)
        // MIRROR tiling keeps any shift covered by reflected copies rather than an edge colour:
        // with width 300 and a translate of 150, x = 0 samples position -150, which mirrors to
        // 150, the middle of the palette.
        gradient = LinearGradient(
            0f,
            0f,
            bounds.width().toFloat(),
            0f,
            colors,
            null,
            Shader.TileMode.MIRROR
        )
        paint.shader = gradient
    }

    fun setTranslateX(translateX: Float) {
        // Silently ignored before the first bounds are set.
        val g = gradient ?: return
        // setTranslate replaces the previous offset, so callers pass the absolute shift rather
        // than a step.
        gradientMatrix.setTranslate(translateX, 0f)
        g.setLocalMatrix(gradientMatrix)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
