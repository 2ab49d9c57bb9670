/*
 * Opens the OEM auto-start settings for the activity, or shows a long toast with manual
 * instructions.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.widget.Toast
import com.renvoro.alarm.utils.OemSettingsHelper

private class AutoStartFallback(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        // The toast appears only when the helper returns false, meaning no settings page was
        // opened.
        if (!OemSettingsHelper.openAutoStartSettingsIfPossible(activity)) {
            Toast.makeText(
                activity,
                UsageComponent.cs(activity, "无法打开自启动设置，请手动在系统设置中搜索「自启动」"),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
