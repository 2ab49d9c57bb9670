/*
 * Draws a crop box over an image, dims the area outside it, and lets the user move it with one
 * finger, resize it from a corner, or pinch to scale it. Corner resizes and pinches keep a 16:9
 * shape. Each touch event goes to the scale detector first. While a pinch is active, onTouchEvent
 * drops any drag or resize. Otherwise ACTION_DOWN chooses resize or drag, and ACTION_MOVE hands
 * the finger position to handleResize or handleDrag. Every change is clamped to imageBounds, or to
 * the view size while those bounds are empty, and then reported through the listener; setCropRect
 * must supply the starting box, since an empty one is never drawn.
 */
package com.renvoro.alarm.ui.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 裁剪框覆盖层
 * 用于在ImageView上显示可拖动的裁剪框
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Crop box in view pixel coordinates; drawing, touch handling and the listener all read this
     * one rectangle.
     */
    private val cropRect = RectF()
    private val handleRect = RectF()
    
    private var imageMatrix: Matrix? = null
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var imageScale: Float = 1.0f
    /**
     * While its width or height is zero, each clamp falls back to 0..width or 0..height of this
     * view on that axis.
     */
    private val imageBounds: RectF = RectF() // 图片在ImageView中的实际显示区域
    private var isDragging: Boolean = false
    private var isResizing: Boolean = false
    private var isScaling: Boolean = false  // 是否正在双指缩放
    /**
     * Uses the same numbering as the return value of getCornerAtPoint and the when branches in
     * handleResize; -1 means no corner is held.
     */
    private var resizeCorner: Int = -1 // 0=左上, 1=右上, 2=右下, 3=左下
    /**
     * Finger position from the previous event; handleDrag moves the box by the difference from it.
     */
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    private var initialCropRect: RectF = RectF() // 用于双指缩放
    
    // 双指缩放检测器
    private val scaleGestureDetector: ScaleGestureDetector =
        ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Returning true makes the detector go on to deliver onScale; the flag makes
            // onTouchEvent ignore single-finger handling until the pinch ends.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                isScaling = true
                initialCropRect.set(cropRect)
                return true
            }
            
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // scaleFactor is relative to the previous scale event, and it is applied to the
                // current cropRect each time, so the steps compound: 1.1 then 1.1 gives 1.21
                // overall.
                val scaleFactor = detector.scaleFactor
                val focusX = detector.focusX
                val focusY = detector.focusY
                
                // 根据缩放因子调整裁剪框大小
                handlePinchScale(scaleFactor, focusX, focusY)
                // Returning true consumes this factor, so the next scaleFactor is measured from
                // this event's span.
                return true
            }
            
            // Clearing the flag returns later events to normal handling, but a new ACTION_DOWN is
            // needed before a drag or resize starts again.
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                isScaling = false
            }
        })

    private val borderPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }

    private val overlayPaint = Paint().apply {
        color = 0x80000000.toInt() // 半透明黑色
        style = Paint.Style.FILL
    }

    private val cornerPaint = Paint().apply {
        color = 0xFFFF69B4.toInt() // 粉色
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    companion object {
        private const val TAG = "CropOverlayView"
        private const val TOUCH_TOLERANCE = 20f // 触摸容差
        /**
         * Minimum crop width in pixels; resize and pinch require a height of at least this times
         * 9/16, which is 56.25.
         */
        private const val MIN_CROP_SIZE = 100f // 最小裁剪框尺寸
        /**
         * Radius in pixels around each corner point that counts as grabbing that corner.
         */
        private const val HANDLE_SIZE = 40f // 角点检测区域
    }

    /**
     * 设置裁剪框大小和位置
     */
    fun setCropRect(left: Float, top: Float, right: Float, bottom: Float) {
        // Values are stored as given: no clamping, no 16:9 enforcement and no listener call.
        cropRect.set(left, top, right, bottom)
        invalidate()
    }

    /**
     * 获取裁剪框矩形
     */
    fun getCropRect(): RectF? {
        // Returns a copy, so callers cannot change the internal box; an empty or inverted box
        // gives null.
        return if (cropRect.width() > 0 && cropRect.height() > 0) {
            RectF(cropRect)
        } else {
            null
        }
    }

    /**
     * 设置图片矩阵和尺寸（用于坐标转换）
     */
    fun setImageMatrix(matrix: Matrix, width: Int, height: Int, scale: Float) {
        // Copies the matrix, so later changes the caller makes to its own instance are not seen
        // here.
        this.imageMatrix = Matrix(matrix)
        this.imageWidth = width
        this.imageHeight = height
        this.imageScale = scale
    }
    
    /**
     * 设置图片在ImageView中的实际位置
     */
    fun setImageBounds(left: Float, top: Float, right: Float, bottom: Float) {
        // Only stored here; the new bounds take effect on the next drag, resize or pinch.
        imageBounds.set(left, top, right, bottom)
    }

    /**
     * Receives left, top, right and bottom in view coordinates after each accepted drag, resize or
     * pinch.
     */
    private var onCropChangeListener: ((Float, Float, Float, Float) -> Unit)? = null

    /**
     * 设置裁剪区域改变监听器
     */
    fun setOnCropChangeListener(listener: (Float, Float, Float, Float) -> Unit) {
        onCropChangeListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (cropRect.width() <= 0 || cropRect.height() <= 0) {
            return
        }

        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()

        // 判断是否是最大尺寸（占满整个视图）
        val isMaxSize = cropRect.left <= 2f && cropRect.top <= 2f &&
                        cropRect.right >= viewWidth - 2f && cropRect.bottom >= viewHeight - 2f

        // A box within 2px of every view edge counts as full size, so no dim strips are drawn; for
        // a 1080x1920 view, (1, 0, 1079, 1920) counts.
        if (!isMaxSize) {
            // 绘制半透明遮罩（裁剪框外部区域）
            // 顶部
            if (cropRect.top > 0) {
                // The top and bottom strips span the full width and the side strips span only
                // between them, so no area is dimmed twice.
                canvas.drawRect(0f, 0f, viewWidth, cropRect.top, overlayPaint)
            }
            // 底部
            if (cropRect.bottom < viewHeight) {
                canvas.drawRect(0f, cropRect.bottom, viewWidth, viewHeight, overlayPaint)
            }
            // 左侧
            if (cropRect.left > 0) {
                canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, overlayPaint)
            }
            // 右侧
            if (cropRect.right < viewWidth) {
                canvas.drawRect(cropRect.right, cropRect.top, viewWidth, cropRect.bottom, overlayPaint)
            }
        }

        // 绘制裁剪框边框
        canvas.drawRect(cropRect, borderPaint)

        // 绘制四个角指示器
        val cornerLength = 60f
        // 左上角
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left + cornerLength, cropRect.top, cornerPaint)
        // Each corner gets two 60px strokes along its edges; at the 56.25px minimum height, the
        // vertical strokes from the top and bottom corners overlap.
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + cornerLength, cornerPaint)
        // 右上角
        canvas.drawLine(cropRect.right - cornerLength, cropRect.top, cropRect.right, cropRect.top, cornerPaint)
        canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + cornerLength, cornerPaint)
        // 右下角
        canvas.drawLine(cropRect.right - cornerLength, cropRect.bottom, cropRect.right, cropRect.bottom, cornerPaint)
        canvas.drawLine(cropRect.right, cropRect.bottom - cornerLength, cropRect.right, cropRect.bottom, cornerPaint)
        // 左下角
        canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left + cornerLength, cropRect.bottom, cornerPaint)
        canvas.drawLine(cropRect.left, cropRect.bottom - cornerLength, cropRect.left, cropRect.bottom, cornerPaint)

        // 绘制三等分网格线（用于对齐）- 最大尺寸时不显示
        if ((isDragging || isResizing) && !isMaxSize) {
            // Drawn only during a one-finger drag or resize; a pinch clears both flags, so no grid
            // shows then. Despite the name, centerX is a third of the width, giving lines at 1/3
            // and 2/3.
            val centerX = cropRect.width() / 3
            val centerY = cropRect.height() / 3
            // The copy keeps the white colour, stroke style and anti-aliasing of the border, with
            // a thinner line.
            val linePaint = Paint(borderPaint).apply {
                strokeWidth = 1f
            }
            // 垂直线
            canvas.drawLine(cropRect.left + centerX, cropRect.top, cropRect.left + centerX, cropRect.bottom, linePaint)
            canvas.drawLine(cropRect.left + centerX * 2, cropRect.top, cropRect.left + centerX * 2, cropRect.bottom, linePaint)
            // 水平线
            canvas.drawLine(cropRect.left, cropRect.top + centerY, cropRect.right, cropRect.top + centerY, linePaint)
            canvas.drawLine(cropRect.left, cropRect.top + centerY * 2, cropRect.right, cropRect.top + centerY * 2, linePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 优先处理双指缩放
        scaleGestureDetector.onTouchEvent(event)
        
        // 如果正在缩放，不处理其他触摸事件
        if (isScaling) {
            // Clearing these means that when one finger lifts after a pinch, the remaining finger
            // does not continue an old drag from a stale lastTouch position.
            isDragging = false
            isResizing = false
            resizeCorner = -1
            return true
        }
        
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y

                // 检查是否点击在角点上（调整大小）
                val corner = getCornerAtPoint(x, y)
                // Corners are tested before the interior, so a touch inside the box within 40px of
                // a corner starts a resize, not a drag.
                if (corner >= 0) {
                    isResizing = true
                    resizeCorner = corner
                    lastTouchX = x
                    lastTouchY = y
                    return true
                }

                // 检查是否点击在裁剪框内（移动）
                if (cropRect.contains(x, y)) {
                    isDragging = true
                    lastTouchX = x
                    lastTouchY = y
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Resize wins over drag; only one of the two flags is set per ACTION_DOWN.
                if (isResizing) {
                    handleResize(event.x, event.y)
                    // The position is updated even when the handler rejected the move, so each
                    // drag delta covers only one event.
                    lastTouchX = event.x
                    lastTouchY = event.y
                    invalidate()
                    return true
                } else if (isDragging) {
                    handleDrag(event.x, event.y)
                    lastTouchX = event.x
                    lastTouchY = event.y
                    invalidate()
                    return true
                }
            }

            // Both end paths reset all gesture state, so the next ACTION_DOWN starts clean.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                isResizing = false
                resizeCorner = -1
                return true
            }
        }

        // A down outside the box and its corners falls through here; unless the view is clickable,
        // the default handling returns false and the rest of that gesture is not delivered to this
        // view.
        return super.onTouchEvent(event)
    }

    /**
     * 获取点击的角点
     * @return 0=左上, 1=右上, 2=右下, 3=左下, -1=不在角点
     */
    private fun getCornerAtPoint(x: Float, y: Float): Int {
        // Uses Euclidean distance. Corners are tested in order 0 to 3, so when two corners are
        // both in range on a short box, the lower index wins. For example, on a 60px-tall box, a
        // touch on the left edge 30px down picks corner 0.
        val tolerance = HANDLE_SIZE

        // 左上角
        if (sqrt((x - cropRect.left).pow(2) + (y - cropRect.top).pow(2)) <= tolerance) {
            return 0
        }
        // 右上角
        if (sqrt((x - cropRect.right).pow(2) + (y - cropRect.top).pow(2)) <= tolerance) {
            return 1
        }
        // 右下角
        if (sqrt((x - cropRect.right).pow(2) + (y - cropRect.bottom).pow(2)) <= tolerance) {
            return 2
        }
        // 左下角
        if (sqrt((x - cropRect.left).pow(2) + (y - cropRect.bottom).pow(2)) <= tolerance) {
            return 3
        }
        return -1
    }

    /**
     * 处理拖动
     */
    private fun handleDrag(x: Float, y: Float) {
        // Movement since the previous event; handleDrag uses relative motion, not the absolute
        // finger position.
        val deltaX = x - lastTouchX
        val deltaY = y - lastTouchY

        // 计算新的位置
        val newLeft = cropRect.left + deltaX
        val newTop = cropRect.top + deltaY
        val newRight = cropRect.right + deltaX
        val newBottom = cropRect.bottom + deltaY

        // 确保不超出图片范围
        val minLeft = if (imageBounds.width() > 0) imageBounds.left else 0f
        val minTop = if (imageBounds.height() > 0) imageBounds.top else 0f
        val maxRight = if (imageBounds.width() > 0) imageBounds.right else width.toFloat()
        val maxBottom = if (imageBounds.height() > 0) imageBounds.bottom else height.toFloat()

        var actualDeltaX = deltaX
        var actualDeltaY = deltaY

        // Overshoot pins the edge to the bound instead of rejecting the move: with left 10,
        // minLeft 0 and a delta of -25, actualDeltaX becomes -10 and left ends at 0.
        if (newLeft < minLeft) {
            actualDeltaX = minLeft - cropRect.left
        } else if (newRight > maxRight) {
            actualDeltaX = maxRight - cropRect.right
        }

        if (newTop < minTop) {
            actualDeltaY = minTop - cropRect.top
        } else if (newBottom > maxBottom) {
            actualDeltaY = maxBottom - cropRect.bottom
        }

        // 两个方向都没有移动时不更新
        if (actualDeltaX == 0f && actualDeltaY == 0f) {
            return
        }

        // The offset keeps the size, so a drag never changes the box's shape; the caller does the
        // invalidate.
        cropRect.offset(actualDeltaX, actualDeltaY)
        notifyCropChange()
    }

    /**
     * 处理调整大小（保持16:9比例）
     */
    private fun handleResize(x: Float, y: Float) {
        val ratio = 9f / 16f // 高/宽 = 9/16

        // 计算可用空间的边界
        val minLeft = if (imageBounds.width() > 0) imageBounds.left else 0f
        val minTop = if (imageBounds.height() > 0) imageBounds.top else 0f
        val maxRight = if (imageBounds.width() > 0) imageBounds.right else width.toFloat()
        val maxBottom = if (imageBounds.height() > 0) imageBounds.bottom else height.toFloat()

        // 限制触摸点在可用区域内
        val limitedX = x.coerceIn(minLeft, maxRight)

        // 保持原有区域，只移动触摸点对应的那个角点
        var left = cropRect.left
        var top = cropRect.top
        var right = cropRect.right
        var bottom = cropRect.bottom

        // Only the finger's x, clamped to the bounds, drives a resize; y is ignored and the height
        // is width times 9/16, measured from the fixed opposite edge. Example for corner 2: left
        // 100, top 200 and a finger at x 420 give width 320, height 180 and bottom 380.
        when (resizeCorner) {
            0 -> { // 左上角
                // 左边 X
                left = limitedX
                // 由宽度计算高度
                val width = right - left
                val height = width * ratio
                // 顶边 = 底边 - 高度
                top = bottom - height
            }
            1 -> { // 右上角
                // 右边 X
                right = limitedX
                // 由宽度计算高度
                val width = right - left
                val height = width * ratio
                // 顶边 = 底边 - 高度
                top = bottom - height
            }
            2 -> { // 右下角
                // 右边 X
                right = limitedX
                // 由宽度计算高度
                val width = right - left
                val height = width * ratio
                // 底边 = 顶边 + 高度
                bottom = top + height
            }
            3 -> { // 左下角
                // 左边 X
                left = limitedX
                // 由宽度计算高度
                val width = right - left
                val height = width * ratio
                // 底边 = 顶边 + 高度
                bottom = top + height
            }
        }

        // 计算当前尺寸
        val currentWidth = right - left
        val currentHeight = bottom - top

        // 检查是否小于最小尺寸
        if (currentWidth < MIN_CROP_SIZE || currentHeight < MIN_CROP_SIZE * ratio) {
            // Width under 100 (or inverted, when the finger crosses the opposite edge) leaves the
            // box as it was for this event.
            return // 不更新
        }

        // 确保四个角都在可用区域内
        when (resizeCorner) {
            // If the computed vertical edge leaves the bounds, it is pinned and the width is
            // recomputed from the height. For example, with bottom 500 and minTop 0, the height
            // caps at 500 and the width becomes 500/(9/16), about 888.9, so left moves to right
            // minus 888.9.
            0 -> { // 左上角：固定右下角
                if (left < minLeft) {
                    left = minLeft
                    // 反向重算尺寸
                    val width = right - left
                    val height = width * ratio
                    top = bottom - height
                }
                if (top < minTop) {
                    top = minTop
                    val width = (bottom - top) / ratio
                    left = right - width
                }
            }
            1 -> { // 右上角：固定左下角
                if (right > maxRight) {
                    right = maxRight
                    val width = right - left
                    val height = width * ratio
                    top = bottom - height
                }
                if (top < minTop) {
                    top = minTop
                    val width = (bottom - top) / ratio
                    right = left + width
                }
            }
            2 -> { // 右下角：固定左上角
                if (right > maxRight) {
                    right = maxRight
                    val width = right - left
                    val height = width * ratio
                    bottom = top + height
                }
                if (bottom > maxBottom) {
                    bottom = maxBottom
                    val width = (bottom - top) / ratio
                    right = left + width
                }
            }
            3 -> { // 左下角：固定右上角
                if (left < minLeft) {
                    left = minLeft
                    val width = right - left
                    val height = width * ratio
                    bottom = top + height
                }
                if (bottom > maxBottom) {
                    bottom = maxBottom
                    val width = (bottom - top) / ratio
                    left = right - width
                }
            }
        }

        // 再次检查最小尺寸
        val finalWidth = right - left
        val finalHeight = bottom - top
        // The pinning above can shrink the box, so the minimum size is checked again.
        if (finalWidth < MIN_CROP_SIZE || finalHeight < MIN_CROP_SIZE * ratio) {
            return // 不更新
        }

        // 最终范围检查
        if (left >= minLeft && top >= minTop && right <= maxRight && bottom <= maxBottom) {
            cropRect.set(left, top, right, bottom)
            notifyCropChange()
        }
    }

    /**
     * 通知裁剪区域改变
     */
    private fun notifyCropChange() {
        // Sends a snapshot of the four edges; the listener never receives the RectF itself.
        onCropChangeListener?.invoke(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom)
    }
    
    /**
     * 处理双指缩放
     */
    private fun handlePinchScale(scaleFactor: Float, focusX: Float, focusY: Float) {
        // 计算可用空间的边界
        val minLeft = if (imageBounds.width() > 0) imageBounds.left else 0f
        // Same fallback as in drag and resize: when imageBounds is empty on an axis, the view's
        // size limits it.
        val minTop = if (imageBounds.height() > 0) imageBounds.top else 0f
        val maxRight = if (imageBounds.width() > 0) imageBounds.right else width.toFloat()
        val maxBottom = if (imageBounds.height() > 0) imageBounds.bottom else height.toFloat()
        
        // 获取当前裁剪框中心
        val centerX = cropRect.centerX()
        // Scaling is anchored on the box's current centre; any overflow is shifted back
        // afterwards.
        val centerY = cropRect.centerY()
        
        // 计算新的尺寸，并限制最小和最大宽度
        val newWidth = (cropRect.width() * scaleFactor).coerceAtLeast(MIN_CROP_SIZE).coerceAtMost(maxRight - minLeft)
        // The width is first clamped to between 100 and the available width. Example: width 400
        // with factor 1.5 gives 600, so the height is 337.5.
        val newHeight = newWidth * 9f / 16f // 保持16:9
        
        // 高度被可用区域限制时，根据最终高度重新计算宽度
        val limitedHeight = newHeight.coerceAtMost(maxBottom - minTop)
        // If the height does not fit, the width is recomputed from the capped height to keep 16:9.
        // With 1000x400 bounds, a width of 900 needs 506.25, so the height becomes 400 and the
        // width about 711.1.
        val limitedWidth = if (limitedHeight < newHeight) limitedHeight * 16f / 9f else newWidth
        
        // 根据缩放后的尺寸，以中心点为锚点计算新位置
        var newLeft = centerX - limitedWidth / 2f
        // Because the size already fits the bounds, the shifts below move the box back inside
        // without shrinking it.
        var newTop = centerY - limitedHeight / 2f
        var newRight = centerX + limitedWidth / 2f
        var newBottom = centerY + limitedHeight / 2f
        
        // 确保不超出可用区域
        if (newLeft < minLeft) {
            // The coerce calls keep the opposite edge from passing the far bound while the box is
            // shifted back inside.
            newLeft = minLeft
            newRight = (newLeft + limitedWidth).coerceAtMost(maxRight)
        }
        
        if (newRight > maxRight) {
            newRight = maxRight
            newLeft = (newRight - limitedWidth).coerceAtLeast(minLeft)
        }
        
        if (newTop < minTop) {
            newTop = minTop
            newBottom = (newTop + limitedHeight).coerceAtMost(maxBottom)
        }
        
        if (newBottom > maxBottom) {
            newBottom = maxBottom
            newTop = (newBottom - limitedHeight).coerceAtLeast(minTop)
        }
        
        // 尺寸满足最小要求时才更新裁剪框
        val finalWidth = newRight - newLeft
        val finalHeight = newBottom - newTop
        // If the available area is under 100px wide, the final width falls below the minimum and
        // the pinch leaves the box unchanged.
        if (finalWidth >= MIN_CROP_SIZE && finalHeight >= MIN_CROP_SIZE * 9f / 16f) {
            cropRect.set(newLeft, newTop, newRight, newBottom)
            notifyCropChange()
            // The invalidate is needed here because onTouchEvent returns during a pinch without
            // redrawing.
            invalidate()
        }
    }
}
