package com.renvoro.alarm.utils

/**
 * 广播Action常量定义
 */
object BroadcastConstants {

    /**
     * 邮箱状态变更广播Action
     */
    const val ACTION_EMAIL_STATUS_CHANGED = "com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED"

    /**
     * 应用更新状态变更广播Action
     */
    const val ACTION_APP_UPDATE_STATUS_CHANGED =
        "com.renvoro.alarm.ACTION_APP_UPDATE_STATUS_CHANGED"

    /**
     * 应用版本检查完成广播Action
     */
    const val ACTION_APP_UPDATE_CHECKED = "com.renvoro.alarm.ACTION_APP_UPDATE_CHECKED"

    /**
     * 用户状态变更广播Action
     */
    const val ACTION_USER_STATUS_CHANGED = "com.renvoro.alarm.ACTION_USER_STATUS_CHANGED"

    /**
     * 同步用户状态广播Action
     */
    const val ACTION_SYNC_USER_STATUS = "com.renvoro.alarm.ACTION_SYNC_USER_STATUS"

    /**
     * 支付状态变更广播Action
     */
    const val ACTION_PAYMENT_STATUS_CHANGED = "com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED"

    /**
     * 进程存活检测广播Action
     */
    const val ACTION_PROCESS_ALIVE_CHECK = "com.renvoro.alarm.ACTION_PROCESS_ALIVE_CHECK"

    /**
     * 重新计算闹钟触发时间广播Action
     */
    const val ACTION_RECALCULATE_ALARM_TIME = "com.renvoro.alarm.ACTION_RECALCULATE_ALARM_TIME"
}
