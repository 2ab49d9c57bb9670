package com.renvoro.alarm.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * 隐藏第一个与最后一个 "-" 之间的部分
         */
        private fun maskCore(raw: String): String {
            // Blank input is returned as is, so an empty id never shows as bare asterisks.
            if (raw.isBlank()) {
                return raw
            }
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            if (firstDash >= 0 && firstDash < lastDash) {
                // Keeps both outer dashes and masks everything between them. For example,
                // "AB-12-34-CD" becomes "AB-******-CD". With no dash, or only one, the string is
                // returned unchanged.
                return raw.substring(0, firstDash + 1) + "******" + raw.substring(lastDash)
            }
            return raw
        }
    }

    // 设备信息卡片
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var feedbackItem: LinearLayout
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvDeviceId: TextView
    internal lateinit var tvBindDeviceId: TextView
    private lateinit var btnToggleDeviceId: ImageView

    // 激活相关显示
    private lateinit var tvActivationStatus: TextView
    internal lateinit var tvActivationMethod: TextView
    internal lateinit var tvActivationTime: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationTransferMore: TextView
    private lateinit var tvActivationTransferTip: TextView
    private lateinit var btnBuyFullVersion: MaterialButton
    private lateinit var btnPlayVideo: TextView

    private var deviceInfoManager: DeviceInfoManager? = null
    private var paymentManager: PaymentManager? = null

    // 状态缓存
    private var rawDeviceId: String = ""
    private var isAppInfoExpanded: Boolean = false

    /**
     * 使用本地数据刷新应用信息显示
     */
    internal fun refreshAppInfoDisplayLocal() {
        try {
            // 初始化管理器
            deviceInfoManager = DeviceInfoManager(context)
            paymentManager = PaymentManager.getInstance(context)

            // 获取真实设备号
            val deviceId = deviceInfoManager?.deviceId ?: "未知"
            var realDeviceId: String? = deviceId
            // The "未知" fallback counts as having no device id. In that case rawDeviceId ends up
            // empty and the toggle is hidden.
            if (realDeviceId.isNullOrBlank() || realDeviceId == "未知") {
                realDeviceId = null
            }

            // This must run before renderDeviceId, which works from the cached raw id.
            rawDeviceId = realDeviceId ?: ""

            // 更新设备号显示
            if (realDeviceId != null) {
                renderDeviceId()
            } else {
                btnToggleDeviceId.visibility = GONE
                // This shows the fallback text (possibly "未知" or blank) without masking, since
                // there is nothing to hide.
                tvDeviceId.text = deviceId
            }

            // 更新受邀设备号信息
            val bindPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasBindDevice = bindPrefs.getBoolean("has_bind_device", false)
            val bindDeviceId = bindPrefs.getString("bind_device_id", "")
            // The flag alone is not enough. A stored, non-empty id is also needed before the
            // golden text is built.
            if (hasBindDevice && !bindDeviceId.isNullOrEmpty()) {
                tvBindDeviceId.text = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }

            // 更新绑定邮箱信息
            updateBindEmailDisplay()

            // 读取并显示首次安装时间
            runCatching {
                val pm = paymentManager ?: PaymentManager.getInstance(context)
                // 优先使用服务器创建时间，其次是缓存的首次安装时间，最后读取包信息
                val prefs = pm.sharedPreferences

                // getLong throws if this key holds a value of another type. That case is treated
                // as 0, meaning no server time.
                val cachedMillis = try {
                    prefs.getLong("server_create_time_ms", 0L)
                } catch (e: Exception) {
                    0L
                }
                var firstInstall: String? = prefs.getString("first_install_time", null)
                // The server creation time wins over the cached string. Package info is read only
                // when both are missing, and its result is not written back to prefs.
                if (cachedMillis > 0L) {
                    firstInstall = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        .format(java.util.Date(cachedMillis))
                } else if (firstInstall.isNullOrEmpty()) {
                    firstInstall = try {
                        // 获取精确的首次安装时间并格式化显示
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        val installTime = packageInfo.firstInstallTime
                        // 格式化显示精确时间
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                            .format(java.util.Date(installTime))
                    } catch (e: Exception) {
                        "未知"
                    }
                }
                
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: $firstInstall")
            }.onFailure {
                // Any failure inside the block only marks this one field, leaving the rest of the
                // refresh running.
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            }
            
            val usageCount = paymentManager?.loginCount ?: 0
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: ${usageCount}次")
            
            updateAutoTimerCountDisplay()
            
            // 更新激活相关信息
            val isActivated = paymentManager?.isPaid ?: false
            val isTemporaryActivated = paymentManager?.isTemporaryActivated ?: false

            // 控制"转移更多"标签显示：临时激活或赞助打赏激活时隐藏
            try {
                val isSponsorReward = paymentManager?.isSponsorRewardActivation == true
                // The badge hides for temporary or sponsor-reward activation, without checking
                // isActivated. Its animation is started or stopped to match the final visibility.
                tvActivationTransferMore.visibility = if (isTemporaryActivated) GONE else (if (isSponsorReward) GONE else VISIBLE)
                if (tvActivationTransferMore.visibility == VISIBLE) startActivationMoreBadgeAnimation() else stopActivationMoreBadgeAnimation()
            } catch (e: Exception) {
                tvActivationTransferMore.visibility = GONE
                stopActivationMoreBadgeAnimation()
            }

            // 更新激活状态
            val activationStatus = if (isTemporaryActivated) {
                "已激活(临时)"
            } else if (isActivated) {
                "已激活(永久)"
            } else {
                "未激活"
            }
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: $activationStatus")

            // Sponsor-reward activation shows only the method line. It falls back to a fixed label
            // when the cached method is missing or blank.
            if (!isActivated) {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = GONE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE
            } else if (paymentManager?.isSponsorRewardActivation == true) {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = VISIBLE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE

                val cachedMethod = paymentManager?.sharedPreferences?.getString("activation_method", null)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

                val displayMethod = cachedMethod ?: "赞助打赏激活"
                ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $displayMethod")
            } else {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = VISIBLE
                tvActivationTime.visibility = VISIBLE
                tvOrderNo.visibility = VISIBLE
                
                val prefs = paymentManager?.sharedPreferences
                val cachedMethod = prefs?.getString("activation_method", null)
                val cachedPayWay = prefs?.getString("cached_pay_way", null)
                // Each value falls back to an alternate key when the primary one is absent.
                val cachedTime = prefs?.getString("cached_payment_time", null) ?: prefs?.getString("last_payment_time", null)
                val cachedOrderId = prefs?.getString("cached_order_id", null) ?: prefs?.getString("order_id", null)
                
                // The admin pay way overrides any cached activation method.
                if (!cachedPayWay.isNullOrBlank() && cachedPayWay.trim() == "管理员激活") {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 免付费特权激活")
                } else if (cachedMethod != null) {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $cachedMethod")
                } else {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载中...")
                }
                
                // Null, empty and the "未知" placeholder all count as missing. The same applies to
                // "无" for the order id.
                if (cachedTime != null && cachedTime.isNotEmpty() && cachedTime != "未知") {
                    ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
                } else {
                    ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载中...")
                }
                
                if (cachedOrderId != null && cachedOrderId.isNotEmpty() && cachedOrderId != "无") {
                    updateOrderNoDisplay(cachedOrderId)
                } else {
                    updateOrderNoDisplay("加载中...")
                }
                
                // This is started only after the placeholders above are in place.
                loadPaymentInfoAsync()
            }

            // 转移提醒文案：仅永久激活且非赞助打赏激活时显示
            try {
                // The tip shows only for permanent, non-sponsor activation.
                val shouldShowTransferTip = isActivated && !isTemporaryActivated && paymentManager?.isSponsorRewardActivation != true
                if (shouldShowTransferTip) {
                    val transferTipText = cs("温馨提示:请务必保存好本机设备号和订单号,以便更换手机后可以免费进行激活转移.")
                    val transferTipKeywords = listOf(
                        cs("温馨提示"),
                        cs("本机设备号"),
                        cs("订单号"),
                        cs("免费"),
                        cs("激活转移")
                    )
                    tvActivationTransferTip.text = highlightKeywords(transferTipText, transferTipKeywords)
                    tvActivationTransferTip.visibility = VISIBLE
                } else {
                    tvActivationTransferTip.visibility = GONE
                }
            } catch (e: Exception) {
                tvActivationTransferTip.visibility = GONE
            }
            
            // When payment is not required (cached check), the buy button stays hidden even for
            // unactivated devices.
            val isGlobalFreeMode = !AppUpdateChecker.isPaymentRequiredCached(context)
            val shouldShowBuyButton = !isActivated && !isTemporaryActivated && !isGlobalFreeMode
            
            // 检查设备是否已达到免费用户反馈限制 (使用 feedback_state 持久化标记)
            val feedbackPrefs = context.getSharedPreferences("feedback_state", Context.MODE_PRIVATE)
            val isFeedbackLimitReached = feedbackPrefs.getBoolean("feedback_limit_reached", false)
            
            // This block sets the row visibility again, overriding the branch above. Unlike the
            // status text, paid takes precedence over temporary here.
            if (isActivated) {
                // For paid devices, the expanded state follows isPaid.
                isAppInfoExpanded = paymentManager?.isPaid ?: false
                val isSponsorReward = paymentManager?.isSponsorRewardActivation == true
                if (isSponsorReward) {
                     tvActivationNote.visibility = GONE
                     tvActivationMethod.visibility = VISIBLE
                     tvActivationTime.visibility = GONE
                     tvOrderNo.visibility = GONE
                } else {
                     tvActivationNote.visibility = GONE
                     tvActivationMethod.visibility = VISIBLE
                     tvActivationTime.visibility = VISIBLE
                     tvOrderNo.visibility = VISIBLE
                }
                btnBuyFullVersion.visibility = GONE
                val visibilityPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                visibilityPrefs.getBoolean("show_software_notice_info", true)
                btnPlayVideo.visibility = GONE
                val showAppInfoCard = visibilityPrefs.getBoolean("show_app_info_card", true)
                appInfoItem.visibility = if (showAppInfoCard) VISIBLE else GONE
                // The container is shown only when the card item is visible and expanded.
                appInfoContainer.visibility = if (appInfoItem.visibility == VISIBLE && isAppInfoExpanded) VISIBLE else GONE
                feedbackItem.visibility = if (isFeedbackLimitReached) GONE else VISIBLE
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background)
            } else if (isTemporaryActivated) {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = GONE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE
                btnBuyFullVersion.visibility = GONE
                btnPlayVideo.visibility = GONE
                appInfoItem.visibility = GONE
                appInfoContainer.visibility = GONE
                // Temporary activation hides the whole info card. Only the feedback entry may
                // remain, depending on the stored limit flag.
                feedbackItem.visibility = if (isFeedbackLimitReached) GONE else VISIBLE
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            } else {
                // Unactivated devices are always expanded, so the info container follows only the
                // card preference.
                isAppInfoExpanded = true
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = GONE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE
                btnBuyFullVersion.visibility = if (shouldShowBuyButton) VISIBLE else GONE
                val visibilityPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                visibilityPrefs.getBoolean("show_software_notice_info", true)
                btnPlayVideo.visibility = GONE
                val showAppInfoCard = visibilityPrefs.getBoolean("show_app_info_card", true)
                appInfoItem.visibility = if (showAppInfoCard) VISIBLE else GONE
                appInfoContainer.visibility = if (appInfoItem.visibility == VISIBLE && isAppInfoExpanded) VISIBLE else GONE
                feedbackItem.visibility = if (isFeedbackLimitReached) GONE else VISIBLE
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            }

            // 按偏好设置同步组件可见性
            try {
                applyComponentVisibilityFromPrefs()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            // On any earlier failure, every field shows the failure text and the buy button is
            // forced visible. This happens regardless of activation.
            LogUtils.e("OtherSettingsComponent", "初始化应用信息失败", e)
            rawDeviceId = ""
            btnToggleDeviceId.visibility = GONE
            tvDeviceId.text = "加载失败"
            ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动提醒次数: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationStatus, context, "激活状态: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载失败")
            ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载失败")
            updateOrderNoDisplay("加载失败")
            ChineseScriptUtil.setStyledText(tvActivationNote, context, "备注: 加载失败")
            btnBuyFullVersion.visibility = VISIBLE
            appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
        }
        // This runs on both the success and failure paths, after all text has been set.
        applyScript()
    }
}
