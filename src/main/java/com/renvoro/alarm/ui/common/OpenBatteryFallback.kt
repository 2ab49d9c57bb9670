/*
 * Opens the OEM battery management page if it can, otherwise the standard battery optimization
 * settings.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import com.renvoro.alarm.utils.OemSettingsHelper

private class OpenBatteryFallback(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        // The standard settings are opened only when the OEM helper returns false.
        if (!OemSettingsHelper.openBatteryManagementSettingsIfPossible(activity)) {
            UsageComponent.openBatteryOptimizationSettings(activity)
        }
    }
}
