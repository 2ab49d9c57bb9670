/*
 * A singleton callback that logs an AppUpdateChecker.Result's message and latest version at debug
 * level, taking no other action.
 */
package com.renvoro.alarm

import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.LogUtils

internal object UpdateCheckResultLogger : (AppUpdateChecker.Result) -> Unit {
    override fun invoke(result: AppUpdateChecker.Result) {
        LogUtils.d(
            "RenvoRoAlarmApp",
            "版本检查: ${result.message} 最新=${result.latestVersion}"
        )
    }
}
