package com.renvoro.alarm.ui.common

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.PersonalInfoNetworkGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These flags live in the companion object, so every instance in the process shares them. Once
     * set, they stay set until the process ends.
     */
    companion object {
        private const val TAG = "OtherSettingsComponent"
        // 本次会话是否已同步过绑定状态
        private var hasSyncedThisSession = false

        // ===== 付款专属缓存 =====
        private var hasLoadedPaymentInfoThisSession = false
    }


    // 预览作者反馈
    private lateinit var feedbackItem: LinearLayout
    private lateinit var feedbackArrow: ImageView
    private lateinit var feedbackContainer: FrameLayout
    private var isFeedbackExpanded = false
    private var feedbackComponent: FeedbackComponent? = null

    // 预览应用信息
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoArrow: ImageView
    private lateinit var appInfoContainer: LinearLayout
    private var isAppInfoExpanded = false


    private lateinit var tvUsageTime: TextView
    lateinit var tvActivationMethod: TextView
    lateinit var tvActivationTime: TextView

    // ===== 刷新计时器 =====
    private val handler = Handler(Looper.getMainLooper())
    private var usageTimeUpdateRunnable: Runnable? = null
    /**
     * Refresh period for the auto-reminder count: 10 000 ms, that is every 10 s.
     */
    private val USAGE_TIME_UPDATE_INTERVAL = 10_000L // 每10秒更新一次

    // 设备管理器
    private var deviceInfoManager: DeviceInfoManager? = null
    private var paymentManager: PaymentManager? = null

    init {
        // 预览及反馈
        feedbackItem = findViewById(R.id.feedback_item)
        feedbackArrow = findViewById(R.id.feedback_arrow)
        feedbackContainer = findViewById(R.id.feedback_container)
        feedbackItem.setOnClickListener { toggleFeedback() }


        // 应用信息初始化
        appInfoItem = findViewById(R.id.app_info_item)
        appInfoArrow = findViewById(R.id.app_info_arrow)
        appInfoContainer = findViewById(R.id.app_info_container)

        // ===== 初始化设备管理器 =====
        deviceInfoManager = DeviceInfoManager(context)

        // ===== 支付相关文字控件 =====
        tvActivationMethod = findViewById(R.id.tv_activation_method)
        tvActivationTime = findViewById(R.id.tv_activation_time)

        paymentManager = PaymentManager.getInstance(context)

        appInfoItem.setOnClickListener {
            // While restricted, the click only calls tryAcquire, whose result is ignored. The
            // panel stays closed and no load starts.
            if (PersonalInfoNetworkGuard.isRestricted()) {
                PersonalInfoNetworkGuard.tryAcquire(
                    "app_info_load",
                    PersonalInfoNetworkGuard.Tier.APP_LAUNCH
                )
                return@setOnClickListener
            }
            toggleAppInfo()
            // 展开应用信息时刷新本地数据并加载付款信息
            if (isAppInfoExpanded) {
                refreshAppInfoDisplayLocal()
                // Payment data is loaded only when the panel opens, not when it closes.
                loadPaymentInfoAsync()
            }
        }

        tvUsageTime = findViewById(R.id.tv_usage_time)

        // 启动设备绑定状态的后台同步
        maybeSyncBindStatusFromServer()
    }

    // 缓存无效且本次会话未同步时，强制查询设备绑定状态
    private fun maybeSyncBindStatusFromServer() {
        try {
            // Recreates the manager if it is null, so the device ID lookup never sees a null
            // manager.
            val deviceId = (deviceInfoManager ?: DeviceInfoManager(context).also {
                deviceInfoManager = it
            }).getDeviceId()
            val sp = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val cachedTimestamp = sp.getLong("last_check_time", 0L)
            val now = System.currentTimeMillis()
            val cachedBindState = sp.getBoolean("has_bind_device", false)
            val cachedBindDeviceId = sp.getString("bind_device_id", "") ?: ""

            // Only a positive binding newer than 3600000 ms (one hour) counts as cached. A cached
            // "not bound" never does, so an unbound device queries once per process.
            val cacheValid = cachedBindState && cachedBindDeviceId.isNotEmpty() &&
                    (now - cachedTimestamp < 3600000L)

            if (cacheValid || hasSyncedThisSession) return

            // The flag is set before the query runs, so a failed query is not retried by later
            // instances in the same process.
            hasSyncedThisSession = true
            checkDeviceBindStatusForced(deviceId)
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "后台同步绑定状态失败: ${e.message}", e)
        }
    }

    // ===== 加载支付信息：先显示缓存，再在后台查询 =====
    private fun loadPaymentInfoAsync(forceRefresh: Boolean = false) {
        // 赞助奖励激活时跳过
        if (paymentManager?.isSponsorRewardActivation() == true) {
            return
        }
        // 非强制刷新时每次会话只加载一次，且需通过网络访问限制
        if (!forceRefresh) {
            if (hasLoadedPaymentInfoThisSession) {
                return
            }
            if (!PersonalInfoNetworkGuard.tryAcquire(
                    "check_payment_ui",
                    PersonalInfoNetworkGuard.Tier.APP_LAUNCH
                )
            ) {
                return
            }
        }
        // The flag is set before the background query finishes, so a failed load still blocks
        // later non-forced loads. Only forceRefresh gets past it.
        hasLoadedPaymentInfoThisSession = true
        // 先从缓存获取支付信息
        val cachedSp = paymentManager?.getSharedPreferences()
        val cachedActivationMethod = cachedSp?.getString("activation_method", null)
        val cachedPayWay = cachedSp?.getString("cached_pay_way", null)
        // Falls back to the older key when the cached one is null. An empty string is kept and
        // then treated as absent.
        val cachedTime = cachedSp?.getString("cached_payment_time", null)
            ?: cachedSp?.getString("last_payment_time", null)
        val cachedOrder = cachedSp?.getString("cached_order_id", null)
            ?: cachedSp?.getString("order_id", null)
        // The cache counts if any one field holds real data. "未知" (time) and "无" (order) are
        // placeholders and count as absent.
        val hasCache = !(cachedActivationMethod == null && (cachedTime.isNullOrEmpty() || cachedTime == "未知")
                && (cachedOrder.isNullOrEmpty() || cachedOrder == "无"))
        if (hasCache) {
            ChineseScriptUtil.setStyledText(tvActivationMethod, context,
                if (cachedPayWay?.isNotBlank() == true && cachedPayWay.trim() == "管理员激活")
                    "激活方式: 免付费特权激活"
                else if (cachedActivationMethod != null) "激活方式: $cachedActivationMethod"
                else "激活方式: 加载中..."
            )
            if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") {
                ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
            }
            if (!cachedOrder.isNullOrEmpty() && cachedOrder != "无") {
                updateOrderNoDisplay(cachedOrder)
            }
        }
        // 后台通过 deviceId 或 email 查询支付信息
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var paymentInfo: PaymentManager.PaymentInfo? = null
                // Failures of the device ID lookup are swallowed here. The outer catch only sees
                // errors from the email path or from the main-thread update.
                try {
                    val deviceId = DeviceInfoManager(this@OtherSettingsComponent.context).getDeviceId()
                    paymentInfo = paymentManager?.getPaymentInfoByDeviceId(deviceId)
                } catch (e: Exception) {
                    LogUtils.d(TAG, "通过deviceId查询支付信息失败: ${e.message}")
                }
                // The email is used only if the device ID lookup gives nothing and the
                // registration flag is set with a non-empty address.
                if (paymentInfo == null) {
                    val emailPrefs = this@OtherSettingsComponent.context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                    val isRegistered = emailPrefs.getBoolean("email_registered", false)
                    val email = emailPrefs.getString("registered_email", "") ?: ""
                    if (isRegistered && email.isNotEmpty()) {
                        paymentInfo = paymentManager?.getPaymentInfoByEmail(email)
                    }
                }
                withContext(Dispatchers.Main) {
                    // 查询到支付信息时刷新显示
                    if (paymentInfo != null) {
                        refreshAppInfoDisplayLocal()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载支付信息失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    // 查询失败时按缓存内容显示
                    if (cachedActivationMethod != null) {
                        ChineseScriptUtil.setStyledText(tvActivationMethod, this@OtherSettingsComponent.context,
                            "激活方式: $cachedActivationMethod")
                    }
                    if (!cachedTime.isNullOrEmpty() && cachedTime != "未知") {
                        ChineseScriptUtil.setStyledText(tvActivationTime, this@OtherSettingsComponent.context,
                            "激活时间: $cachedTime")
                    }
                    if (!cachedOrder.isNullOrEmpty() && cachedOrder != "无") {
                        updateOrderNoDisplay(cachedOrder)
                    }
                }
            }
        }
    }

    private fun toggleFeedback() {
        isFeedbackExpanded = !isFeedbackExpanded

        // 旋转箭头动画
        val targetRotation = if (isFeedbackExpanded) 180f else 0f
        // Starting from the arrow's current rotation lets a tap during a running animation reverse
        // it without a jump.
        val animator = ObjectAnimator.ofFloat(feedbackArrow, "rotation", feedbackArrow.rotation, targetRotation)
        animator.duration = 300
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()

        if (isFeedbackExpanded) {
            feedbackContainer.visibility = View.VISIBLE
        } else {
            feedbackContainer.visibility = View.GONE
        }
    }

    // 供外部调用的方法，用于跳转时打开反馈
    fun openFeedback() {
        // Does nothing when already open. It neither scrolls nor restarts the animation.
        if (!isFeedbackExpanded) {
            isFeedbackExpanded = true
            val targetRotation = 180f
            val animator = ObjectAnimator.ofFloat(feedbackArrow, "rotation", feedbackArrow.rotation, targetRotation)
            animator.duration = 300
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.start()

            feedbackContainer.visibility = View.VISIBLE

            // This is posted so the scroll runs after the container turns VISIBLE. It only scrolls
            // when the direct parent is a NestedScrollView.
            this.post {
                val parent = this.parent
                if (parent is NestedScrollView) {
                    parent.smoothScrollTo(0, feedbackItem.top)
                }
            }
        }
    }

    private fun toggleAppInfo() {
        isAppInfoExpanded = !isAppInfoExpanded
        val targetRotation = if (isAppInfoExpanded) 180f else 0f
        val animator = ObjectAnimator.ofFloat(appInfoArrow, "rotation", appInfoArrow.rotation, targetRotation)
            .apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
            }
        animator.start()

        appInfoContainer.visibility = if (isAppInfoExpanded) View.VISIBLE else View.GONE

        if (isAppInfoExpanded) {
            refreshAppInfoDisplayLocal()
            startUsageTimeUpdater()  // 展开时启动计时更新任务
        } else {
            stopUsageTimeUpdater()   // 收起时停止计时更新任务
        }
    }

    // ===== 启动自动提醒次数定时刷新任务 =====
    fun startUsageTimeUpdater() {
        // Stopping first keeps two loops from posting on the handler at once.
        stopUsageTimeUpdater() // 先停止已有任务
        LogUtils.d(TAG, "==== 开始自动提醒次数更新定时任务 ====")

        usageTimeUpdateRunnable = object : Runnable {
            override fun run() {
                try {
                    // The task reposts itself only while the panel is open and visible. Otherwise
                    // it clears its own reference and ends.
                    if (isAppInfoExpanded && appInfoContainer.visibility == View.VISIBLE) {
                        updateAutoTimerCountDisplay()
                        handler.postDelayed(this, USAGE_TIME_UPDATE_INTERVAL)
                    } else {
                        LogUtils.d(TAG, "应用信息已关闭，停止自动提醒次数更新任务")
                        stopUsageTimeUpdater()
                    }
                } catch (e: Exception) {
                    // An exception thrown before postDelayed ends the loop, because nothing posts
                    // it again.
                    LogUtils.e(TAG, "自动提醒次数更新任务异常: ", e)
                }
            }
        }

        // 立即执行一次更新
        updateAutoTimerCountDisplay()

        // 启动定时刷新
        handler.postDelayed(usageTimeUpdateRunnable!!, USAGE_TIME_UPDATE_INTERVAL)
        LogUtils.d(TAG, "自动提醒次数更新定时任务已启动")
    }

    private fun stopUsageTimeUpdater() {
        usageTimeUpdateRunnable?.let {
            handler.removeCallbacks(it)
            usageTimeUpdateRunnable = null
            LogUtils.d(TAG, "自动提醒次数更新定时任务已停止")
        }
    }

    // 更新自动提醒次数显示
    private fun updateAutoTimerCountDisplay() {
        try {
            val paymentManager = PaymentManager.getInstance(context)
            val autoTimerCount = paymentManager.getAutoTimerCount()
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动提醒次数: ${autoTimerCount}次")
        } catch (e: Exception) {
            // Any failure reading the count shows a fixed failure text instead of throwing into
            // the refresh loop.
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动提醒次数: 加载失败")
        }
    }

    // 重置反馈组件的焦点状态
    fun resetFocusState() {
        feedbackComponent?.resetFocusState()
    }
}
