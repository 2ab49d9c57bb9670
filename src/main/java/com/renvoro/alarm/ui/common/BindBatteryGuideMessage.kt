/*
 * View binder for battery guide dialogs that passes the message, nullable highlight keys and
 * inner-quote flag to the shared message binder unchanged.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View

private class BindBatteryGuideMessage(
    private val activity: Activity,
    private val message: String,
    private val highlightKeys: List<String>?,
    private val innerQuoteHighlight: Boolean
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message,
            highlightKeys = highlightKeys,
            useInnerQuoteHighlight = innerQuoteHighlight
        )
    }
}
