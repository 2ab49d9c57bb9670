/*
 * Binds the other-permissions guide message, always highlighting three fixed quoted labels, one of
 * them shared with the lock screen guide.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View

private class OtherPermissionsGuide(
    private val activity: Activity,
    private val message: String
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message,
            highlightKeys = listOf("'其他权限'", "'悬浮窗'", "'后台弹窗'")
        )
    }
}
