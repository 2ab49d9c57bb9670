package com.renvoro.alarm.utils

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

/**
 * 根据系统栏（状态栏/导航栏）的 [WindowInsetsCompat] 为 View 补偿安全区域的工具。
 */
object StatusBarInsets {

    /**
     * 给 [view] 设置 insets 监听，使其顶部 padding 为状态栏高度加上 [contentPaddingTopPx]。
     *
     * @param view 需要补偿顶部安全区域的 View
     * @param contentPaddingTopPx 在状态栏高度之外额外保留的顶部内容边距
     */
    fun applyTopPadding(view: View, contentPaddingTopPx: Int) {
        // Replaces any earlier insets listener on this view, so one apply call per view wins.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Top is recomputed on every dispatch, e.g. 24px status bar + 8 = 32.
            v.setPadding(
                v.paddingLeft,
                bars.top + contentPaddingTopPx,
                v.paddingRight,
                v.paddingBottom,
            )
            // Returned unconsumed so child views still receive the insets.
            insets
        }
        // Forces a dispatch in case insets were delivered before the listener existed.
        ViewCompat.requestApplyInsets(view)
    }

    fun applyBottomPadding(view: View, contentPaddingBottomPx: Int) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                bars.bottom + contentPaddingBottomPx,
            )
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * 给 [view] 设置 bottomMargin 用于规避底部导航栏。
     * 以 view 当前 layoutParams 的 bottomMargin 作为基线值，在其上累加，
     * 避免覆盖 XML 中已经写好的 margin。
     *
     * @param view 需要向上顶起的 View
     * @param extraBottomPx 额外追加的底部 margin
     */
    fun applyBottomMargin(view: View, extraBottomPx: Int = 0) {
        // Captured once outside the listener so repeated dispatches don't stack: 16 + 48 + 0 = 64
        // every time.
        val baseBottomMargin = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Throws if the view's layoutParams are not MarginLayoutParams.
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = baseBottomMargin + bars.bottom + extraBottomPx
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** 清除 [view] 上已注册的 WindowInsets 监听器。 */
    fun clear(view: View) {
        // Leaves any padding or margin already applied in place.
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
