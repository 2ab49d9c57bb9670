package com.renvoro.alarm.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose height follows its width at the drawable's own aspect ratio, so a picture
 * stretched to the full width keeps its shape (CENTER_CROP covers the rest). With no drawable it
 * measures like a plain ImageView.
 */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        if (d == null || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || widthMode == View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val wanted = contentWidth * d.intrinsicHeight / d.intrinsicWidth + paddingTop + paddingBottom
        setMeasuredDimension(width, View.resolveSize(wanted, heightMeasureSpec))
    }
}
