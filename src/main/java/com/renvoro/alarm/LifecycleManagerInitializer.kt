/*
 * Suspends for Constants.APP_DELAY_LIFECYCLE_INIT_MS before calling AppLifecycleManager.init,
 * logging rather than propagating any exception from either step.
 */
package com.renvoro.alarm

import com.renvoro.alarm.utils.AppLifecycleManager
import com.renvoro.alarm.utils.Constants
import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.delay

internal suspend fun initLifecycleManager() {
    try {
        delay(Constants.APP_DELAY_LIFECYCLE_INIT_MS)
        AppLifecycleManager.init()
    } catch (e: Exception) {
        LogUtils.e("RenvoRoAlarmApp", "初始化生命周期管理器失败", e)
    }
}
