/*
 * Decides whether the current user is restricted and applies or lifts alarm restrictions only when
 * that status changes, keeping the sample alarm at its defaults while restricted. The status
 * combines the cached payment-required check with three PaymentManager checks. It is compared with
 * a stored flag, and the matching ActivationRestrictionManager steps run. Any exception is logged
 * and swallowed, so callers never see a failure.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.utils.ActivationRestrictionManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.PaymentManager

/**
 * 应用激活限制逻辑
 */
internal suspend fun AlarmFragment.applyActivationLimit() {
    try {
        val paymentManager = PaymentManager.getInstance(requireContext())
        
        // 检查是否需要付费
        val isDirectDownloadUser = AppUpdateChecker.isPaymentRequiredCached(requireContext())
        
        // 判断是否需要付费、未付费、不在免费体验期，也不是临时激活
        val isPaid = paymentManager.isPaid()
        val isInFreeTrial = paymentManager.isInFreeTrial()
        val isTemporaryActivated = paymentManager.isTemporaryActivated()
        
        // A user is limited only when all four conditions hold. For example, a direct-download
        // user who has paid gives false.
        val isLimitedUser = isDirectDownloadUser && !isPaid && !isInFreeTrial && !isTemporaryActivated
        
        // 获取上次状态
        val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", android.content.Context.MODE_PRIVATE)
        // Defaults to false, so a limited user with no stored flag takes the entry branch and gets
        // a backup.
        val lastIsLimitedUser = prefs.getBoolean("last_is_limited_alarm", false)
        
        // 根据状态变化处理限制，受限状态下确保示例闹钟合规
        if (isLimitedUser && !lastIsLimitedUser) {
            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "首次进入限制状态，备份并应用限制")
            ActivationRestrictionManager.ensureSampleAlarmExists(requireContext(), alarmRepository)
            // The backup is taken after the sample alarm is made to exist and before it is reset,
            // so it holds the alarm's parameters from before the reset.
            ActivationRestrictionManager.backupSampleAlarmIfNeeded(requireContext(), alarmRepository)
            ActivationRestrictionManager.resetSampleAlarmToDefault(requireContext(), alarmRepository)
            ActivationRestrictionManager.applyActivationRestrictions(requireContext(), alarmRepository, paymentManager)
            // The flag is saved only after every step succeeds. If one throws, it stays false and
            // the next call retries the entry path.
            prefs.edit().putBoolean("last_is_limited_alarm", true).apply()
        } else if (!isLimitedUser && lastIsLimitedUser) {
            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "退出限制状态，恢复闹钟启用状态和示例闹钟参数")
            ActivationRestrictionManager.restoreAllAlarmsEnabledStates(requireContext(), alarmRepository)
            ActivationRestrictionManager.restoreSampleAlarmFromBackup(requireContext(), alarmRepository)
            // Same as above: the flag stays true on failure, so restoring is retried next time.
            prefs.edit().putBoolean("last_is_limited_alarm", false).apply()
        } else if (isLimitedUser) {
            // Staying limited repeats the restrictions but skips the backup, so the backup made on
            // entry is not overwritten.
            ActivationRestrictionManager.ensureSampleAlarmExists(requireContext(), alarmRepository)
            ActivationRestrictionManager.resetSampleAlarmToDefault(requireContext(), alarmRepository)
            ActivationRestrictionManager.applyActivationRestrictions(requireContext(), alarmRepository, paymentManager)
        }
        
        com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "已处理激活限制: isLimitedUser=$isLimitedUser, lastLimited=$lastIsLimitedUser")
    } catch (e: Exception) {
        com.renvoro.alarm.utils.LogUtils.e("AlarmFragment", "处理激活限制失败: ${e.message}")
    }
}
