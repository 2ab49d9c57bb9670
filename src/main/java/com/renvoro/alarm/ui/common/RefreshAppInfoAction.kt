/*
 * Refreshes the component's app info display and silently ignores any exception the refresh
 * throws.
 */
package com.renvoro.alarm.ui.common

class RefreshAppInfoAction(private val component: OtherSettingsComponent) : () -> Unit {
    override fun invoke() {
        try {
            component.refreshAppInfoDisplayLocal()
        } catch (_: Exception) {}
    }
}
