/*
 * Per-theme window styling: status bar icon choice, navigation bar color, page backgrounds and
 * root padding. Each choice is a `when` over RingTheme. syncPageBackground switches the content
 * views between the theme background and black, depending on whether the theme overlay is shown.
 * The two padding helpers set only the top and bottom padding and keep the existing left and right
 * padding.
 */
package com.renvoro.alarm.utils

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi

/**
 * 主题窗口辅助：状态栏图标色、导航栏颜色、页面背景与内边距
 */
object RingThemeWindowInsets {

    /**
     * Returns true for exactly one theme; every other theme gets false.
     */
    fun usesLightStatusBarIcons(theme: RingTheme): Boolean = theme == RingTheme.TENCENT_MEETING

    /**
     * This `when` has no else branch, so adding a RingTheme entry will not compile until it is
     * given a color here.
     */
    fun navigationBarColor(theme: RingTheme): Int = when (theme) {
        RingTheme.TENCENT_MEETING -> Color.WHITE
        RingTheme.QQ_VOICE -> 0xFF0A1525.toInt()
        RingTheme.PHONE_CALL -> 0xFF2A3E41.toInt()
        RingTheme.WECHAT_VOICE, RingTheme.WECHAT_VIDEO -> 0xFF1A1A1A.toInt()
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> Color.BLACK
    }

    /** 同步 decorView 与各内容区背景：覆盖层可见时使用主题背景，否则使用黑色 */
    fun syncPageBackground(
        decorView: View,
        contentRoot: View?,
        overlayHost: FrameLayout?,
        defaultRoot: View?,
        theme: RingTheme,
        overlayVisible: Boolean
    ) {
        val bgRes = RingThemeUi.pageBackgroundRes(theme)
        // The decor view gets the theme background whether or not the overlay is visible.
        decorView.setBackgroundResource(bgRes)
        if (overlayVisible) {
            contentRoot?.setBackgroundResource(bgRes)
            overlayHost?.setBackgroundResource(bgRes)
            // The default root is cleared so the theme background behind it shows through.
            defaultRoot?.setBackgroundResource(android.R.color.transparent)
        } else {
            contentRoot?.setBackgroundResource(android.R.color.black)
            overlayHost?.setBackgroundResource(android.R.color.transparent)
            defaultRoot?.setBackgroundResource(android.R.color.black)
        }
    }

    /**
     * 主题覆盖层根布局：按主题设置顶/底内边距
     */
    fun applyToOverlayRoot(root: View, theme: RingTheme) {
        val density = root.resources.displayMetrics.density
        // Converts dp to pixels, truncating. At density 2.75, 12 dp gives 33 px, 8 dp gives 22 px
        // and 16 dp gives 44 px.
        val topPx = when (theme) {
            RingTheme.TENCENT_MEETING -> (12 * density).toInt()
            RingTheme.PHONE_CALL,
            RingTheme.WECHAT_VOICE,
            RingTheme.WECHAT_VIDEO -> (8 * density).toInt()
            else -> (16 * density).toInt()
        }
        val bottomPx = when (theme) {
            RingTheme.PHONE_CALL,
            RingTheme.WECHAT_VOICE,
            RingTheme.WECHAT_VIDEO -> (16 * density).toInt()
            else -> (24 * density).toInt()
        }
        // Left and right padding are reapplied unchanged, so only the vertical insets change.
        root.setPadding(root.paddingLeft, topPx, root.paddingRight, bottomPx)
    }

    fun applyToDefaultRoot(root: View) {
        val density = root.resources.displayMetrics.density
        // Fixed values regardless of theme: 24 dp top and 16 dp bottom. This is the reverse of the
        // overlay's else branch, which uses 16 dp top and 24 dp bottom.
        val topPx = (24 * density).toInt()
        val bottomPx = (16 * density).toInt()
        root.setPadding(root.paddingLeft, topPx, root.paddingRight, bottomPx)
    }
}
