/*
 * Caps its measured height at 300dp (900px at density 3), whatever the parent allows, so content
 * grows up to that height and then scrolls.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import android.widget.ScrollView

class LimitedHeightScrollView(context: Context) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
        val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
