/*
 * Makes a floating add button, or the container around it when one is given, draggable inside its
 * parent, and tells a tap from a drag using the system touch slop. init first restores the last
 * saved position and schedules an animated ring border on the button. It then puts one touch
 * listener on both views, so they share the down and last coordinates and the drag flags. A drag
 * moves the container if present, otherwise the button, clamped to the parent. On release the
 * position is saved as fractions of the free space. release removes the listeners and stops the
 * border's animator.
 */
package com.renvoro.alarm.ui.common

import android.content.Context
import android.graphics.Color
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs
import kotlin.math.max

/**
 * 알람 추가 버튼 공통 동작을 제공하는 Helper 클래스
 * 드래그, 테두리 애니메이션, 위치 저장/복원 기능을 제공합니다.
 */
class AddAlarmButtonHelper(
    private val fragment: Fragment,
    private val button: FloatingActionButton,
    private val container: FrameLayout? = null,
    private val onClick: () -> Unit
) {
    /**
     * Raw screen coordinates of the ACTION_DOWN, used only to test whether the finger has moved
     * past the slop.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Position of the previous move event; each drag step applies only the change since here, so
     * the target follows the finger step by step.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f
    /**
     * isDragging turns on once the slop is exceeded; hasExceededTouchSlop stays set until up or
     * cancel, so a moved finger never counts as a tap.
     */
    private var isDragging = false
    private var hasExceededTouchSlop = false
    /**
     * Slop in pixels, scaled to the display; requireContext throws if the fragment is not
     * attached, so the helper must be built while it is.
     */
    private val touchSlop = ViewConfiguration.get(fragment.requireContext()).scaledTouchSlop

    /**
     * Kept so release and a later setupBorder can stop its infinite animator.
     */
    private var addButtonAnimatedBorder: AnimatedBorderDrawable? = null

    /**
     * Helper 초기화
     */
    fun init() {
        // Both this and setupBorder post their work, so they take effect only after the views are
        // laid out and have sizes.
        applySavedPosition()
        setupBorder()

        // A single listener drives both views, so a touch on either the button or the container
        // starts the same gesture.
        val touchListener = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                // A down resets all gesture state so nothing leaks from a previous touch;
                // returning true claims the gesture so the moves and the up are delivered here.
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                    hasExceededTouchSlop = false
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // With a slop of 24 px, a move 30 px right of the down point starts the drag;
                    // later moves skip this test.
                    if (!hasExceededTouchSlop) {
                        val dx = abs(event.rawX - downRawX)
                        val dy = abs(event.rawY - downRawY)
                        if (dx > touchSlop || dy > touchSlop) {
                            hasExceededTouchSlop = true
                            startDrag()
                        }
                    }
                    // On the first drag move lastRawX is still the down point, so the target jumps
                    // by the whole distance travelled, including the slop, and catches up with the
                    // finger.
                    if (isDragging) {
                        val cdx = event.rawX - lastRawX
                        val cdy = event.rawY - lastRawY
                        moveBy(cdx, cdy)
                        lastRawX = event.rawX
                        lastRawY = event.rawY
                    }
                    true
                }
                // Only an up with no slop crossing counts as a click; a cancel never clicks, and a
                // finished drag saves its position.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        finishDrag()
                    } else if (!hasExceededTouchSlop && event.actionMasked == MotionEvent.ACTION_UP) {
                        onClick()
                    }
                    // Cleared on both up and cancel so the next down starts fresh.
                    isDragging = false
                    hasExceededTouchSlop = false
                    true
                }
                else -> false
            }
        }

        button.setOnTouchListener(touchListener)
        // With no container only the button listens.
        container?.setOnTouchListener(touchListener)
        button.setOnClickListener {
            onClick()
        }
    }

    /**
     * Helper 해제
     */
    fun release() {
        button.setOnTouchListener(null)
        container?.setOnTouchListener(null)
        // The animator repeats forever and keeps invalidating until it is cancelled.
        addButtonAnimatedBorder?.stop()
        addButtonAnimatedBorder = null
    }

    /**
     * The guard keeps haptic feedback and the setup from repeating. Lowered alpha shows the drag.
     * The disallow-intercept request stops the parent from taking the following moves.
     * bringToFront draws the target above its siblings.
     */
    private fun startDrag() {
        if (isDragging) return
        val dragTarget: View = container ?: button
        isDragging = true
        button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        dragTarget.alpha = 0.85f
        dragTarget.parent?.requestDisallowInterceptTouchEvent(true)
        dragTarget.bringToFront()
    }

    /**
     * Saves before restoring alpha and then releases the parent's intercept lock that startDrag
     * set.
     */
    private fun finishDrag() {
        val dragTarget: View = container ?: button
        savePosition()
        dragTarget.alpha = 1f
        dragTarget.parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Keeps the target fully inside its parent. With parent width 1080 and target width 168, maxX
     * is 912, so x 900 plus a delta of 40 gives 940, clamped to 912. If the target fills the
     * parent or has no size yet, it stays put.
     */
    private fun moveBy(deltaX: Float, deltaY: Float) {
        val dragTarget: View = container ?: button
        val parentWithSize = dragTarget.parent as? View ?: return
        val maxX = (parentWithSize.width - dragTarget.width).toFloat()
        val maxY = (parentWithSize.height - dragTarget.height).toFloat()
        if (maxX <= 0f || maxY <= 0f) return
        val newX = (dragTarget.x + deltaX).coerceIn(0f, maxX)
        val newY = (dragTarget.y + deltaY).coerceIn(0f, maxY)
        dragTarget.x = newX
        dragTarget.y = newY
    }

    /**
     * Stores the position as a fraction of the free space, so it still fits after size changes: x
     * 456 of maxX 912 is saved as 0.5. apply() writes asynchronously, and nothing is saved when
     * there is no free space.
     */
    private fun savePosition() {
        val dragTarget: View = container ?: button
        val parentWithSize = dragTarget.parent as? View ?: return
        val maxX = (parentWithSize.width - dragTarget.width).toFloat()
        val maxY = (parentWithSize.height - dragTarget.height).toFloat()
        if (maxX <= 0f || maxY <= 0f) return
        val xPercent = (dragTarget.x / maxX).coerceIn(0f, 1f)
        val yPercent = (dragTarget.y / maxY).coerceIn(0f, 1f)
        val prefs = fragment.requireContext().getSharedPreferences(ADD_BUTTON_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putFloat(KEY_X, xPercent).putFloat(KEY_Y, yPercent).apply()
    }

    /**
     * A saved fraction always lies in 0..1, so the default of -1 means nothing was saved and the
     * layout position is kept. The post waits for layout, when parent sizes are known. A fraction
     * of 0.5 with parent width 1200 and target width 168 gives maxX 1032 and x 516.
     */
    private fun applySavedPosition() {
        val prefs = fragment.requireContext().getSharedPreferences(ADD_BUTTON_PREFS, Context.MODE_PRIVATE)
        val xPercent = prefs.getFloat(KEY_X, -1f)
        val yPercent = prefs.getFloat(KEY_Y, -1f)
        if (xPercent < 0f || yPercent < 0f) return

        val dragTarget: View = container ?: button
        dragTarget.post {
            val parentWithSize = dragTarget.parent as? View ?: return@post
            val maxX = (parentWithSize.width - dragTarget.width).toFloat()
            val maxY = (parentWithSize.height - dragTarget.height).toFloat()
            if (maxX <= 0f || maxY <= 0f) return@post
            val newX = (xPercent * maxX).coerceIn(0f, maxX)
            val newY = (yPercent * maxY).coerceIn(0f, maxY)
            dragTarget.x = newX
            dragTarget.y = newY
        }
    }

    /**
     * Posted so the button is measured. Any border already in the foreground, such as one from an
     * earlier init, is stopped first so two animators never run. Exceptions are swallowed, which
     * leaves the button without a border. An unmeasured button falls back to a 56 dp size, and a
     * radius of half the size makes the drawable draw a circle.
     */
    private fun setupBorder() {
        button.post {
            try {
                val existingDrawable = button.foreground
                if (existingDrawable is AnimatedBorderDrawable) {
                    existingDrawable.stop()
                }
            } catch (_: Exception) {
            }

            try {
                val density = fragment.resources.displayMetrics.density
                val sizePx = max(button.width, button.height).takeIf { it > 0 } ?: (56f * density).toInt()
                val strokePx = 2f * density
                val colors = intArrayOf(
                    Color.parseColor("#FF9800"),
                    Color.parseColor("#FFEB3B"),
                    Color.parseColor("#9C27B0")
                )
                val drawable = AnimatedBorderDrawable(
                    strokeWidthPx = strokePx,
                    cornerRadiusPx = sizePx / 2f,
                    colors = colors,
                    animationDurationMs = 3000L
                )
                button.foreground = drawable
                drawable.start()
                addButtonAnimatedBorder = drawable
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The saved x and y are fractions in 0..1, not pixels.
     */
    companion object {
        private const val ADD_BUTTON_PREFS = "AddAlarmButtonPrefs"
        private const val KEY_X = "AddButtonX"
        private const val KEY_Y = "AddButtonY"
    }
}
