/*
 * A text view that still reports taps while disabled. On ACTION_UP in the disabled state it calls
 * the registered callback and consumes the event; every other case goes to normal TextView
 * handling.
 */
package com.renvoro.alarm.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

class AlwaysClickableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    
    private var onDisabledClickListener: (() -> Unit)? = null
    
    fun setOnDisabledClickListener(listener: () -> Unit) {
        onDisabledClickListener = listener
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_UP -> {
                // Only the up is intercepted; down and move still reach the superclass.
                if (!isEnabled) {
                    onDisabledClickListener?.invoke()
                    true
                } else {
                    super.onTouchEvent(event)
                }
            }
            else -> super.onTouchEvent(event)
        }
    }
}
