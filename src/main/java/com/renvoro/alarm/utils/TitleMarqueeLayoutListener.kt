/*
 * One-shot layout listener for the dialog title: once the title has a positive width, it calls the
 * dialog's remove hook and posts the gradient step.
 */
package com.renvoro.alarm.utils

import android.view.View

/** 待标题完成布局（宽度大于 0）后再应用渐变。 */
class TitleMarqueeLayoutListener(
    private val dialog: SponsorDialog,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // A width of zero means the title is not measured yet, so the listener stays and waits.
        if (dialog.binding.tvTitle.width <= 0) return
        dialog.removeTitleMarqueeLayoutListener()
        dialog.binding.tvTitle.post { dialog.applyTitleMarqueeGradientIfReady() }
    }
}
