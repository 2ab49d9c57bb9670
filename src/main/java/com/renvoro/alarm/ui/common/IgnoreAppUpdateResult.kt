/*
 * A result callback that discards every update-check result it receives.
 */
package com.renvoro.alarm.ui.common

import com.renvoro.alarm.utils.AppUpdateChecker

/**
 * 忽略更新检查结果的回调
 */
internal object IgnoreAppUpdateResult : (AppUpdateChecker.Result) -> Unit {
    override fun invoke(it: AppUpdateChecker.Result) {
    }
}
