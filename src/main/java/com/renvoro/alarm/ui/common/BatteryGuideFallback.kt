/*
 * No-argument callback that forwards each call to the wrapped battery fallback function.
 */
package com.renvoro.alarm.ui.common

private class BatteryGuideFallback(
    private val openBatteryFallback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        openBatteryFallback()
    }
}
