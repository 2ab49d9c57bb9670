/*
 * Callback that asks the OEM helper to open the permission manager page for the held activity.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import com.renvoro.alarm.utils.OemSettingsHelper

private class OtherPermissionsFallback(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        OemSettingsHelper.openPermissionManagerIfPossible(activity)
    }
}
