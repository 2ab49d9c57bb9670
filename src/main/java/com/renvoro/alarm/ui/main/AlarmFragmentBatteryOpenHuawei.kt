/*
 * Opens the Huawei battery detail screen if OemSettingsHelper can; when it reports failure, falls
 * back to the fragment's generic battery-optimization exemption request.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.utils.OemSettingsHelper

internal class AlarmFragmentBatteryOpenHuawei(
    private val fragment: AlarmFragment
) : () -> Unit {
    override fun invoke() {
        val opened = OemSettingsHelper.openHuaweiBatteryDetailIfPossible(fragment.requireContext())
        if (!opened) {
            fragment.requestBatteryOptimizationExemption()
        }
    }
}
