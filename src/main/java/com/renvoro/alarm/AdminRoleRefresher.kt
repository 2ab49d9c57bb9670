/*
 * Reads the registered email from private preferences and hands it, possibly null, to
 * AdminRoleManager.forceRefresh; failures are logged as warnings and never rethrown.
 */
package com.renvoro.alarm

import android.content.Context
import android.util.Log
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.LogUtils

internal suspend fun RenvoRoAlarmApp.refreshAdminRole() {
    try {
        val registeredEmail = getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            .getString("registered_email", null)
        AdminRoleManager.forceRefresh(this, registeredEmail)
        // A logging failure is swallowed here so it is not reported as a failed refresh.
        try {
            LogUtils.d(
                "RenvoRoAlarmApp",
                "管理员角色已刷新, email=${registeredEmail ?: "(未绑定)"}"
            )
        } catch (_: Exception) {
        }
    } catch (e: Exception) {
        Log.w("RenvoRoAlarmApp", "管理员角色刷新失败", e)
    }
}
