/*
 * Delegates entirely to handleActivationTransitionIfNeeded, adding no logic of its own.
 */
package com.renvoro.alarm

/**
 * 应用支付状态处理器
 */
internal suspend fun RenvoRoAlarmApp.appPaymentStatusHandler() {
    handleActivationTransitionIfNeeded()
}
