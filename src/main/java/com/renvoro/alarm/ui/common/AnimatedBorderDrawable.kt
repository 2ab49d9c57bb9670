/*
 * Draws a stroked rounded-rect or circle outline coloured by a sweep gradient around the centre,
 * and rotates that gradient without end as an Animatable. onBoundsChange builds the inset stroke
 * rect and the gradient. The animator's updates rewrite a shared matrix, which draw then applies
 * to the gradient on every frame. colors must not be empty.
 */
package com.renvoro.alarm.ui.common

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import kotlin.math.min

class AnimatedBorderDrawable(
    private val strokeWidthPx: Float,
    private val cornerRadiusPx: Float,
    private val colors: IntArray,
    private val animationDurationMs: Long = 3000L
) : Drawable(), Animatable {

    /**
     * Stroke style only outlines the shape, with a width fixed at construction.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidthPx
    }
    private val rect = RectF()
    private val matrix = Matrix()
    private var sweepGradient: SweepGradient? = null
    private var animator: ValueAnimator? = null

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The stroke is centred on the path, so the rect is inset by half the stroke to keep it
        // inside the bounds; a 4 px stroke insets 2 px per side.
        rect.set(bounds)
        rect.inset(strokeWidthPx / 2f, strokeWidthPx / 2f)

        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // Repeats the first colour at the end so the sweep wraps around without a seam: [A, B, C]
        // becomes [A, B, C, A]. first() throws on an empty array.
        val colorsClosed = if (colors.first() == colors.last()) colors else (colors + colors.first())
        sweepGradient = SweepGradient(cx, cy, colorsClosed, null)
        paint.shader = sweepGradient
    }

    override fun draw(canvas: Canvas) {
        // Before start the matrix is identity, so the gradient is drawn unrotated.
        sweepGradient?.setLocalMatrix(matrix)
        val w = rect.width()
        val h = rect.height()
        // For a 112 px button with a 4 px stroke, rect is 108, so the threshold is 54 × 0.95 =
        // 51.3. The helper's radius of 56 exceeds it, so a circle is drawn.
        val minSide = min(w, h)
        // 높은 코너 반경일 경우 원형으로 직접 렌더링
        if (cornerRadiusPx >= minSide / 2f * 0.95f) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), minSide / 2f, paint)
        } else {
            canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent because only the outline is painted.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * No-op while running. Each repeat of the linear 0 to 360 animation is one full turn per
     * animationDurationMs.
     */
    override fun start() {
        if (isRunning) return
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = animationDurationMs
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { va ->
                val angle = va.animatedValue as Float
                // 회전축을 항상 드로어블의 정중앙으로 고정
                val cx = bounds.exactCenterX()
                // Reset then rotate sets an absolute angle each frame rather than adding up
                // rotations.
                val cy = bounds.exactCenterY()
                matrix.reset()
                matrix.postRotate(angle, cx, cy)
                invalidateSelf()
            }
        }
        animator?.start()
    }

    /**
     * Dropping the animator makes isRunning false, so a later start builds a fresh one.
     */
    override fun stop() {
        animator?.cancel()
        animator = null
    }

    override fun isRunning(): Boolean = animator?.isRunning == true
}
