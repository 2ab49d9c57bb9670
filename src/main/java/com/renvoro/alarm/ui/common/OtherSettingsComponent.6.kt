package com.renvoro.alarm.ui.common

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.alarm.utils.DeviceBindApi
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 其他设置组件
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    companion object {
        private const val TAG = "OtherSettingsComponent"

        /**
         * 遮盖首个与最后一个 '-' 之间的内容
         */
        private fun maskCore(raw: String): String {
            // Blank input comes back unchanged; so does any string with fewer than two dashes.
            if (raw.isBlank()) {
                return raw
            }
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            if (firstDash >= 0 && firstDash < lastDash) {
                // Both outer dashes are kept, so "ab-cd-ef" becomes "ab-******-ef" and "a-b-c-d"
                // becomes "a-******-d".
                return raw.substring(0, firstDash + 1) + "******" + raw.substring(lastDash)
            }
            return raw
        }
    }
    
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var feedbackIcon: android.widget.ImageView
    private var feedbackComponent: FeedbackComponent? = null
    
    private var isAppInfoExpanded: Boolean = false
    private var paymentStatusReceiver: BroadcastReceiver? = null
    private var buyButtonGradientAnimator: ValueAnimator? = null
    private var playVideoAnimatedBorder: AnimatedBorderDrawable? = null
    
    fun saveCurrentInput() {
        // Does nothing when no feedback component has been set.
        feedbackComponent?.saveCurrentInput()
    }
    
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The usage-time updater runs only while this view is visible, the app-info section is
        // expanded and its container is shown. Every other case stops it.
        if (visibility == VISIBLE && isAppInfoExpanded) {
            if (appInfoContainer.visibility == VISIBLE) {
                startUsageTimeUpdater()
            } else {
                stopUsageTimeUpdater()
            }
        } else {
            stopUsageTimeUpdater()
        }
        // 控制 AnimatedImageDrawable（GIF）播放
        try {
            // AnimatedImageDrawable exists only from API 28. Failures are swallowed so that GIF
            // control never breaks visibility handling.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is android.graphics.drawable.AnimatedImageDrawable) {
                    if (visibility == VISIBLE) d.start() else d.stop()
                }
            }
        } catch (_: Exception) {}
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopUsageTimeUpdater()
        // 停止 GIF 播放
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is android.graphics.drawable.AnimatedImageDrawable) {
                    d.stop()
                }
            }
        } catch (_: Exception) {}
        try {
            paymentStatusReceiver?.let {
                context.unregisterReceiver(it)
            }
            // Clearing the field lets the next onAttachedToWindow register a new receiver, because
            // registration only happens while it is null.
            paymentStatusReceiver = null
        } catch (_: Exception) {}
        
        // 清理动画资源
        try {
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = null
        } catch (_: Exception) {}
        
        try {
            playVideoAnimatedBorder?.stop()
            playVideoAnimatedBorder = null
        } catch (_: Exception) {}
        
        // 清理激活更多标签动画资源
        stopActivationMoreBadgeAnimation()
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // 强制刷新，检查是否有新版本
        try {
            // Each attach launches a new update check on IO with an empty callback. This scope is
            // separate from the view and is not cancelled in onDetachedFromWindow.
            CoroutineScope(Dispatchers.IO).launch {
                com.renvoro.alarm.utils.AppUpdateChecker.checkNow(
                    context,
                    showDialogOnLatest = false,  // 不显示"已是最新版本"提示
                    callback = { }
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "强制刷新更新检查失败: ${e.message}", e)
        }
        try {
            // The null check keeps repeated attaches from registering a second receiver for the
            // same actions.
            if (paymentStatusReceiver == null) {
                paymentStatusReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent == null) return
                        try {
                            val action = intent.action ?: return
                            // Any action other than the four in the filter below is dropped here,
                            // even if one reaches this receiver.
                            if (action != "com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED" && action !=
                                "com.renvoro.alarm.ACTION_SYNC_USER_STATUS" &&
                                action != "com.renvoro.alarm.ACTION_USER_STATUS_CHANGED" &&
                                action != "com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED") {
                                return
                            }
                            
                            // The UI work is queued with post so that it runs on this view's
                            // message queue instead of inside onReceive.
                            this@OtherSettingsComponent.post {
                                // An email change only redraws the email line and leaves this
                                // component's visibility alone. The other actions make the
                                // component visible first.
                                if (action == "com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED") {
                                    updateBindEmailDisplay()
                                } else {
                                    setVisibility(VISIBLE)
                                    val forceRefresh = intent.getBooleanExtra("force_refresh", false)
                                    // A payment-status broadcast always takes the payment-success
                                    // path, whatever force_refresh says.
                                    if (action == "com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED") {
                                        onPaymentSucceeded()
                                    } else if (forceRefresh) {
                                        refreshAppInfoDisplayLocal()
                                        loadPaymentInfoAsync(forceRefresh = true)
                                    } else {
                                        refreshAppInfoDisplayLocal()
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
                val filter = IntentFilter().apply {
                    addAction("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
                    addAction("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                    addAction("com.renvoro.alarm.ACTION_USER_STATUS_CHANGED")
                    addAction("com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED")
                }
                // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only
                // gets broadcasts sent from this app.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        paymentStatusReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    context.registerReceiver(paymentStatusReceiver, filter)
                }
            }
        } catch (_: Exception) {}
    }
    


    /**
     * The checks run in a fixed order: already paid, free period from the cached flag, a dialog
     * already showing, and only then the Activity lookup.
     */
    private fun showPaymentDialog() {
        val paymentManager = PaymentManager.getInstance(context)
        
        // 如果用户已经付费，不显示付款弹窗
        if (paymentManager.isPaid()) {
            LogUtils.d(TAG, "用户已付费，不显示激活软件弹窗")
            return
        }
        
        // 如果全员免费期间，不显示付款弹窗（使用缓存判断）
        if (!com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)) {
            LogUtils.d(TAG, "全员免费期间，不显示激活软件弹窗")
            return
        }
        
        // 获取Activity上下文
        val activity = getActivity(context)
        
        // 检查弹窗是否真正在显示状态
        if (PaymentDialog.isReallyShowing()) {
            LogUtils.d(TAG, "已有激活软件弹窗显示中，不再创建新弹窗")
            return
        }
        
        if (activity != null) {
            // 使用统一的PaymentDialog
            val paymentDialog = PaymentDialog(activity)
            paymentDialog.showFromButton { success ->
                if (success) {
                    onPaymentSucceeded()
                }
            }
        } else {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动支付")
            Toast.makeText(
                context,
                cs("无法启动支付，请稍后重试"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * 从Context获取Activity
     */
    private fun getActivity(context: Context): android.app.Activity? {
        // A view's context may be wrapped, for example in a ContextThemeWrapper, so the
        // baseContext chain is walked. The result is null when the chain ends without an Activity.
        return when (context) {
            is android.app.Activity -> context
            is android.content.ContextWrapper -> getActivity(context.baseContext)
            else -> null
        }
    }
    
    /**
     * 强制检查设备绑定状态
     */
    private fun checkDeviceBindStatusForced(deviceId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = DeviceBindApi.checkDeviceBind(
                    context = context,
                    deviceId = deviceId,
                    forceRefresh = false
                )
                
                // A null result leaves the stored bind state and the UI untouched.
                result?.let {
                    // 保存绑定状态
                    val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putBoolean("has_bind_device", it.hasBindDevice)
                        .putString("bind_device_id", if (it.hasBindDevice) it.bindDeviceId else "")
                        .putLong("last_check_time", System.currentTimeMillis())
                        .apply()
                    
                    // 更新UI
                    withContext(Dispatchers.Main) {
                        refreshAppInfoDisplayLocal()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "检查绑定设备失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 创建多色彩设备ID文本（只突出显示设备ID）
     */
    private fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
        val text = cs(prefix) + deviceId
        val spannableString = SpannableString(text)
        
        // 获取设备ID的起始位置
        val deviceIdStart = text.indexOf(deviceId)
        if (deviceIdStart != -1) {
            // 设备ID：粉红色突出显示 + 斜体
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#F44482")),
                deviceIdStart,
                deviceIdStart + deviceId.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                StyleSpan(android.graphics.Typeface.ITALIC),
                deviceIdStart,
                deviceIdStart + deviceId.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        return spannableString
    }
    
    /**
     * 更新绑定邮箱显示状态
     */
    fun updateBindEmailDisplay() {
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isEmailRegistered = emailPrefs.getBoolean("email_registered", false)
            val registeredEmail = emailPrefs.getString("registered_email", "") ?: ""
            
            // A stored email is shown only when the flag is set and the email is non-empty. Any
            // other case, including errors, falls back to the unbound label.
            if (isEmailRegistered && registeredEmail.isNotEmpty()) {
                // 已绑定邮箱：显示真实邮箱
                setBindEmailStyledText(registeredEmail)
            } else {
                // 未绑定邮箱：显示"未绑定"
                setBindEmailStyledText(cs("未绑定"))
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新绑定邮箱显示失败: ${e.message}", e)
            // 出错时默认显示"未绑定"
            setBindEmailStyledText(cs("未绑定"))
        }
    }
    
}
