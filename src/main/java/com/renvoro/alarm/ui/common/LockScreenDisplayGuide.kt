/*
 * Binds a lock screen guide message into the dialog view, always highlighting the same two quoted
 * labels whatever the message says.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View

private class LockScreenDisplayGuide(
    private val activity: Activity,
    private val message: String
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message,
            highlightKeys = listOf("'锁屏显示'", "'后台弹出界面'")
        )
    }
}
