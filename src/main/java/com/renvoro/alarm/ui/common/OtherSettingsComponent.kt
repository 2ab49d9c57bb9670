package com.renvoro.alarm.ui.common

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.data.FeedbackRepository
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.PaymentManager

/**
 * Settings card with feedback, app-info, policy and purchase rows, inflated from
 * layout_renvoro_card.
 */
class OtherSettingsComponent(
    context: Context,
    attrs: android.util.AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 在线反馈相关
    private lateinit var feedbackItem: LinearLayout
    private lateinit var feedbackIcon: ImageView
    private lateinit var feedbackArrow: ImageView
    private lateinit var feedbackContainer: FrameLayout
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoArrow: ImageView
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var tvDeviceId: TextView
    private lateinit var tvBindDeviceId: TextView
    private lateinit var llBindEmail: LinearLayout
    private lateinit var tvBindEmail: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationTransferMore: TextView
    private var activationMoreBadgeAlphaAnimator: android.animation.ObjectAnimator? = null
    private var activationMoreBadgeScaleXAnimator: android.animation.ObjectAnimator? = null
    private var activationMoreBadgeScaleYAnimator: android.animation.ObjectAnimator? = null
    private lateinit var tvActivationMethod: TextView
    private lateinit var tvActivationTime: TextView
    // 订单号
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var tvActivationTransferTip: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    // 复制按钮：整块应用信息的复制按钮
    private lateinit var btnCopyAppInfo: ImageView
    // 订单号/机器码行：中间字段显示/隐藏按钮
    private lateinit var btnToggleDeviceId: ImageView
    private lateinit var btnToggleOrderNo: ImageView

    private var feedbackComponent: FeedbackComponent? = null
    private var feedbackRepository: FeedbackRepository? = null

    // 中部卡片内容区
    private lateinit var infoCollectionItem: LinearLayout
    private lateinit var infoSharingItem: LinearLayout
    private lateinit var privacyItem: LinearLayout
    private lateinit var userAgreementItem: LinearLayout
    private lateinit var btnPlayVideo: TextView
    // 播放视频按钮：渐变流动色彩边框（内联 AnimatedBorderDrawable）
    private var playVideoAnimatedBorder: AnimatedBorderDrawable? = null

    // 购买完整版按钮
    private var btnBuyFullVersion: MaterialButton? = null
    private var buyButtonGradientAnimator: ValueAnimator? = null

    private var deviceInfoManager: DeviceInfoManager? = null

    private var isAppInfoExpanded = false
    private var isFeedbackExpanded = false

    // 支付管理
    private var paymentManager: PaymentManager? = null

 // 应用使用时长相关变量
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    private var usageTimeUpdateRunnable: Runnable? = null
    /**
     * Given in milliseconds.
     */
    private val USAGE_TIME_UPDATE_INTERVAL = 1000L // 每秒更新一次

    // 支付状态广播接收器
    private var paymentStatusReceiver: BroadcastReceiver? = null

    // 机器码/订单号掩码状态（默认隐藏）
    private var rawDeviceId: String = ""
    private var rawOrderId: String = ""
    private var orderMasked = true
    // 本次进程内是否已加载支付信息/已同步
    companion object {
        private const val MASK = "******"
        /**
         * These flags live in the companion object, so all instances share them for the life of
         * the process.
         */
        private var hasLoadedPaymentInfoThisSession = false
        private var hasSyncedThisSession = false

        /**
         * Hides the part between the first and last '-' and keeps both dashes, e.g.
         * "AB12-3456-7890-CD34" gives "AB12-******-CD34". Blank input, input with no dash, or
         * input with only one dash comes back unchanged.
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val s = raw.indexOf('-')
            val e = raw.lastIndexOf('-')
            return if (s in 0..(e - 1)) raw.substring(0, s + 1) + MASK + raw.substring(e) else raw
        }
    }
    /**
     * Hidden by default, like orderMasked.
     */
    private var deviceMasked = true

    /**
     * The layout must be inflated into this view before initViews(), because every findViewById
     * there looks only inside it. applyScript() runs last so it converts the text the views
     * already hold.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_renvoro_card, this, true)

        initViews()
        setupClickListeners()

        // 应用当前配置的繁简转换
        applyScript()
    }

    /**
     * Converts a string to the script the app is currently set to use.
     */
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    private fun applyScript() {
        // Any failure of the conversion is ignored and leaves the original text in place.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(this, context)
        } catch (_: Exception) {}
    }

    fun refreshLocalizedDisplay() {
        // 逐项独立刷新，互不影响
        try { ChineseScriptUtil.applyStyleChange(this, context) } catch (_: Exception) {}
        try { refreshAppInfoDisplayLocal() } catch (_: Exception) {}
        try { updateBindEmailDisplay() } catch (_: Exception) {}
        try { updateBindDeviceDisplay() } catch (_: Exception) {}
    }



    fun applyComponentVisibilityFromPrefs() {
        val showAppInfo: Boolean
        val pm: PaymentManager
        // If the prefs or PaymentManager cannot be read, the method returns and leaves every
        // visibility as it was.
        try {
            val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            showAppInfo = prefs.getBoolean("show_app_info_card", true)
            prefs.getBoolean("show_software_notice_info", true)
            pm = PaymentManager.getInstance(context)
        } catch (_: Exception) {
            return
        }

        // 如果处于临时激活状态，强制隐藏“应用信息”栏目
        val isTemp = try { pm.isTemporaryActivated() } catch (_: Exception) { false }
        try {
            if (showAppInfo && !isTemp) {
                appInfoItem.visibility = VISIBLE
                // The container follows the saved expand state, so calling this again does not
                // collapse a card the user opened.
                appInfoContainer.visibility = if (isAppInfoExpanded) VISIBLE else GONE
            } else {
                appInfoItem.visibility = GONE
            appInfoContainer.visibility = GONE }
        } catch (_: Exception) {
        }

        // 隐藏“播放视频”按钮（保留代码逻辑但不显示）
        try {
            btnPlayVideo.visibility = GONE
        } catch (_: Exception) {}
    }

    private fun initViews() {
        // 在线反馈
        feedbackItem = findViewById(R.id.feedback_item)
        feedbackIcon = findViewById(R.id.feedback_icon)
        feedbackArrow = findViewById(R.id.feedback_arrow)
        feedbackContainer = findViewById(R.id.feedback_container)

        // 应用信息
        appInfoItem = findViewById(R.id.app_info_item)
        appInfoArrow = findViewById(R.id.app_info_arrow)
        appInfoContainer = findViewById(R.id.app_info_container)
        // 默认折叠
        appInfoContainer.visibility = GONE
        appInfoArrow.rotation = 0f

        tvDeviceId = findViewById(R.id.tv_device_id)
        tvBindDeviceId = findViewById(R.id.tv_bind_device_id)
        llBindEmail = findViewById(R.id.ll_bind_email)
        tvBindEmail = findViewById(R.id.tv_bind_email)
        tvFirstInstallTime = findViewById(R.id.tv_first_install_time)
        tvActivationTransferTip = findViewById(R.id.tv_activation_transfer_tip)
        tvUsageCount = findViewById(R.id.tv_usage_count)
        tvUsageTime = findViewById(R.id.tv_usage_time)
        tvActivationStatus = findViewById(R.id.tv_activation_status)
        tvActivationTransferMore = findViewById(R.id.tv_activation_transfer_more)
        tvActivationMethod = findViewById(R.id.tv_activation_method)
        tvActivationTime = findViewById(R.id.tv_activation_time)
        tvOrderNo = findViewById(R.id.tv_order_no)
        tvActivationNote = findViewById(R.id.tv_activation_note)
        btnCopyAppInfo = findViewById(R.id.btn_copy_app_info)
        // 机器码/订单号：行内切换显示/隐藏的小按钮
        btnToggleDeviceId = findViewById(R.id.btn_toggle_device_id)
        btnToggleOrderNo = findViewById(R.id.btn_toggle_order_no)
        btnToggleDeviceId.setOnClickListener { toggleDeviceIdVisibility() }
        btnToggleOrderNo.setOnClickListener { toggleOrderNoVisibility() }

        // 中部卡片内容区
        privacyItem = findViewById(R.id.privacy_item)
        infoCollectionItem = findViewById(R.id.info_collection_item)
        infoSharingItem = findViewById(R.id.info_sharing_item)
        userAgreementItem = findViewById(R.id.user_agreement_item)
        btnPlayVideo = findViewById(R.id.btn_play_video)

        // 播放视频按钮：流动色彩渐变边框动画
        try {
            // Sizes are given in dp and scaled to pixels. At density 2.0 the border is 2px wide
            // with a 6px corner radius.
            val d = resources.displayMetrics.density
            val bw = 1f * d
            val cr = 3f * d
            val colors = intArrayOf(
                Color.parseColor("#FF9800"), // 橙
                Color.parseColor("#FFEB3B"), // 黄
                Color.parseColor("#9C27B0")  // 紫
            )
            val border = AnimatedBorderDrawable(bw, cr, colors, 3000L)
            btnPlayVideo.foreground = border
            border.start()
            // This is set only after start() succeeds. On any exception the button has no animated
            // foreground and this field stays null.
            playVideoAnimatedBorder = border
        } catch (_: Exception) {
        }

        // 添加购买完整版按钮
        createBuyFullVersionButton()

    }

}
