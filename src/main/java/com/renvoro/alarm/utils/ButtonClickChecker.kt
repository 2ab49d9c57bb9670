/*
 * Decides on a click whether the user must be asked to pay, and if so opens a payment dialog. It
 * reads three activation flags from PaymentManager and a cached payment-required flag from
 * AppUpdateChecker. Only when none of the four grants access does it pick a dialog by button type.
 * A true result tells the caller to stop its own action.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.RenvoRoAlarmApp

/**
 * 按钮点击检查工具类
 * 统一处理按钮点击时需要检查是否需要弹出支付按钮弹窗
 * 使用方式：
 * if (ButtonClickChecker.checkAndShowPaymentDialog(context)) {
 *     return // 已弹出支付弹窗，不继续执行
 * }
 * 
 * // 或者指定按钮类型
 * if (ButtonClickChecker.checkAndShowPaymentDialog(context, ButtonClickChecker.ButtonType.TIMER_START)) {
 *     return
 * }
 */
object ButtonClickChecker {
    
    private const val TAG = "ButtonClickChecker"
    
    /**
     * 按钮类型枚举
     */
    enum class ButtonType {
        /**
         * DEFAULT is the only constant not listed in the when of checkAndShowPaymentDialog, so it
         * falls to the else branch and uses the application-level dialog.
         */
        DEFAULT,          // 默认按钮
        TIMER_START,      // 计时器首次启动按钮
        BASE_CONVERT,      // 进制转换按钮
        SAVE_SETTINGS,    // 保存设置按钮
        VOICE_SET,        // 声音设置按钮
        DATE_REMINDER,    // 日期提醒按钮
        MUSIC_PLAYER,     // 音乐播放器按钮
        ALARM_SAVE,       // 新建闹钟保存按钮
        RING_THEME_SAVE,  // 添加铃声主题保存按钮
        BARRAGE_FULLSCREEN, // 弹幕进入全屏按钮
        WORK_SCHEDULE_SAVE // 作息方案保存按钮
    }
    
    /**
     * 检查并显示支付弹窗（默认按钮类型）
     * @param context 可以是Activity或ApplicationContext
     * @return 如果弹出了支付弹窗返回true，否则返回false
     */
    @JvmStatic
    fun checkAndShowPaymentDialog(context: Context): Boolean {
        // Passing DEFAULT means the application's showPaymentDialog is used whenever payment is
        // needed.
        return checkAndShowPaymentDialog(context, ButtonType.DEFAULT)
    }
    
    /**
     * 检查并显示支付弹窗
     * @param context 可以是Activity或ApplicationContext
     * @param buttonType 按钮类型，用于决定使用哪种弹窗
     * @return 如果弹出了支付弹窗返回true，否则返回false
     */
    @JvmStatic
    fun checkAndShowPaymentDialog(context: Context, buttonType: ButtonType): Boolean {
        val paymentManager = PaymentManager.getInstance(context)
        
        val isPaid = paymentManager.isPaid()
        val isInFreeTrial = paymentManager.isInFreeTrial()
        val isTemporaryActivated = paymentManager.isTemporaryActivated()
        // Global free mode is the negation of this flag: when payment is not required, every user
        // passes the check.
        val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
        val isGlobalFreeMode = !isPaymentRequired
        
        LogUtils.d(TAG, "检查按钮点击: 是否已付费=$isPaid, 是否在试用期内=$isInFreeTrial, 是否临时激活=$isTemporaryActivated, 是否全员免费=$isGlobalFreeMode")
        
        // Any one condition is enough to allow the click. For example, unpaid, out of trial and
        // not temporarily activated, but with payment not required, gives false here and the
        // caller proceeds.
        val shouldShowPayment = !isPaid && !isInFreeTrial && !isTemporaryActivated && !isGlobalFreeMode
        if (shouldShowPayment) {
            LogUtils.d(TAG, "需要付费且未激活，显示激活软件弹窗")
            
            // This cast throws if the application context is not RenvoRoAlarmApp. It is reached
            // only on the payment branch.
            val app = context.applicationContext as RenvoRoAlarmApp
            // The cast above runs before this choice, so it applies to every button type, even
            // those whose branch never uses app.
            when (buttonType) {
                ButtonType.TIMER_START,
                ButtonType.BASE_CONVERT,
                ButtonType.SAVE_SETTINGS,
                ButtonType.VOICE_SET,
                ButtonType.DATE_REMINDER,
                ButtonType.MUSIC_PLAYER,
                ButtonType.ALARM_SAVE,
                ButtonType.RING_THEME_SAVE,
                ButtonType.BARRAGE_FULLSCREEN,
                ButtonType.WORK_SCHEDULE_SAVE -> {
                    // The callback only logs the payment outcome; this method's return value does
                    // not depend on it.
                    val paymentDialog = PaymentDialog(context)
                    paymentDialog.showFromButton { paymentSuccess ->
                        LogUtils.d(TAG, "支付结果: $paymentSuccess")
                    }
                }
                else -> {
                    app.showPaymentDialog(context)
                }
            }
            // True means a dialog was opened, not that payment succeeded; callers are expected to
            // return early on it.
            return true
        } else {
            LogUtils.d(TAG, "允许使用: 已付费=$isPaid, 试用期=$isInFreeTrial, 临时激活=$isTemporaryActivated, 全员免费=$isGlobalFreeMode")
            return false
        }
    }
}
