/*
 * Binds a lock screen guide message with three fixed highlighted labels: the same two as the
 * display guide plus one more.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View

private class LockScreenGuide(
    private val activity: Activity,
    private val message: String
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message,
            highlightKeys = listOf("'锁屏显示'", "'后台弹出界面'", "'其他权限'")
        )
    }
}
