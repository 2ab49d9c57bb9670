package com.renvoro.alarm.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.card.MaterialCardView
import com.renvoro.alarm.R
import com.renvoro.alarm.data.FeedbackRepository
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.CoroutineScope

/**
 * 其他设置组件 - 可复用的自定义View组件
 * 包含反馈功能和应用信息展示
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var feedbackContainer: FrameLayout
    private lateinit var tvDeviceId: TextView
    private lateinit var tvBindDeviceId: TextView
    private lateinit var tvBindEmail: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationTime: TextView
    private lateinit var tvActivationMethod: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var tvActivationNote: TextView
    private lateinit var btnToggleDeviceId: android.widget.ImageView
    private lateinit var btnToggleOrderNo: android.widget.ImageView

    private var feedbackRepository: FeedbackRepository? = null
    private var feedbackComponent: FeedbackComponent? = null

    // Raw values for copy and toggling
    private var rawDeviceId: String = ""
    private var rawOrderId: String = ""
    private var deviceMasked: Boolean = true
    private var orderMasked: Boolean = true

    init {
        // Inflation has to come before initViews, because every findViewById there looks up
        // children of this layout, and an unset lateinit view would throw on first use.
        inflate(context, R.layout.component_other_settings, this)
        initViews()
    }

    private fun initViews() {
        feedbackContainer = findViewById(R.id.feedbackContainer)
        tvDeviceId = findViewById(R.id.tvDeviceId)
        tvBindDeviceId = findViewById(R.id.tvBindDeviceId)
        tvBindEmail = findViewById(R.id.tvBindEmail)
        tvFirstInstallTime = findViewById(R.id.tvFirstInstallTime)
        tvUsageCount = findViewById(R.id.tvUsageCount)
        tvUsageTime = findViewById(R.id.tvUsageTime)
        tvActivationStatus = findViewById(R.id.tvActivationStatus)
        tvActivationTime = findViewById(R.id.tvActivationTime)
        tvActivationMethod = findViewById(R.id.tvActivationMethod)
        tvOrderNo = findViewById(R.id.tvOrderNo)
        tvActivationNote = findViewById(R.id.tvActivationNote)
        btnToggleDeviceId = findViewById(R.id.btnToggleDeviceId)
        btnToggleOrderNo = findViewById(R.id.btnToggleOrderNo)

        // Set up app info card click listener
        val cardAppInfo = findViewById<MaterialCardView>(R.id.cardAppInfo)
        cardAppInfo.setOnClickListener {
            copyAppInfoToClipboard()
        }

        // Set up specific copy listeners: device ID and order number
        tvDeviceId.setOnClickListener {
            copyDeviceIdToClipboard()
        }
        tvOrderNo.setOnClickListener {
            copyOrderNoToClipboard()
        }

        // Toggle visibility via eye buttons
        btnToggleDeviceId.setOnClickListener {
            toggleDeviceIdVisibility()
        }
        btnToggleOrderNo.setOnClickListener {
            toggleOrderNoVisibility()
        }
    }
    
    /**
     * 复制应用信息到剪贴板
     */
    private fun copyAppInfoToClipboard() {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // 构建完整的应用信息文本
            val appInfoText = buildString {
                append("===== 应用信息 =====\n\n")
                
                // 设备号
                val deviceId = if (rawDeviceId.isNotBlank()) rawDeviceId else tvDeviceId.text.toString().trim()
                append("本机设备号: ${deviceId}\n")
                
                // 受邀人设备号
                val bindDeviceId = tvBindDeviceId.text.toString().replace("受邀人设备号: \n", "").replace("受邀人设备号: ", "")
                append("受邀人设备号: $bindDeviceId\n")
                
                // 绑定邮箱
                val bindEmail = tvBindEmail.text.toString().replace("绑定邮箱: ", "")
                append("绑定邮箱: $bindEmail\n")
                
                // 首次安装时间
                val firstInstallTime = tvFirstInstallTime.text.toString().replace("首次安装时间: ", "")
                append("首次安装时间: $firstInstallTime\n")
                
                // 软件打开次数
                val usageCount = tvUsageCount.text.toString().replace("软件打开次数: ", "")
                append("软件打开次数: $usageCount\n")
                
                // 自动提醒次数
                val usageTime = tvUsageTime.text.toString().replace("自动提醒次数: ", "")
                append("自动提醒次数: $usageTime\n")
                
                // 激活状态
                val activationStatus = tvActivationStatus.text.toString().replace("激活状态: ", "")
                append("激活状态: $activationStatus\n")
                
                // 激活方式（如果有）
                if (tvActivationMethod.visibility == View.VISIBLE) {
                    val activationMethod = tvActivationMethod.text.toString().replace("激活方式: ", "")
                    append("激活方式: $activationMethod\n")
                }
                
                // 激活时间（如果有）
                if (tvActivationTime.visibility == View.VISIBLE) {
                    val activationTime = tvActivationTime.text.toString().replace("激活时间: ", "")
                    append("激活时间: $activationTime\n")
                }
                
                // 订单号（如果可见）
                if (tvOrderNo.visibility == View.VISIBLE) {
                    // Uses rawOrderId when present, so the clipboard gets the full number rather
                    // than the masked one on screen.
                    val orderNo = if (rawOrderId.isNotBlank()) rawOrderId else tvOrderNo.text.toString().replace("订单号: ", "").trim()
                    append("订单号: $orderNo\n")
                }
                
                // 备注（如果有）
                if (tvActivationNote.visibility == View.VISIBLE) {
                    val note = tvActivationNote.text.toString().replace("备注: ", "")
                    append("备注: $note\n")
                }
            }
            
            val clip = ClipData.newPlainText(
                cs("应用信息"),
                cs(appInfoText)
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context, 
                cs("应用信息已复制到剪贴板"), 
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制应用信息失败", e)
            Toast.makeText(
                context, 
                cs("复制失败，请重试"), 
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * 复制设备号到剪贴板
     */
    private fun copyDeviceIdToClipboard() {
        try {
            val deviceId = if (rawDeviceId.isNotBlank()) rawDeviceId else tvDeviceId.text.toString().trim()
            
            // 检查是否有效的设备号
            if (deviceId.isEmpty() || deviceId == "未知" || deviceId == "加载失败") {
                Toast.makeText(
                    context, 
                    cs("暂无可用设备号"), 
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                cs("本机设备号"), 
                deviceId
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context, 
                cs("本机设备号已复制到剪贴板"), 
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制设备号失败", e)
            Toast.makeText(
                context, 
                cs("复制失败，请重试"), 
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * 复制订单号到剪贴板
     */
    private fun copyOrderNoToClipboard() {
        try {
            // Only the raw value is checked, so placeholder text shown in tvOrderNo is never
            // copied.
            if (rawOrderId.isBlank()) {
                Toast.makeText(
                    context,
                    cs("暂无可用订单号"),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                cs("订单号"),
                rawOrderId
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context,
                cs("订单号已复制到剪贴板"),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "复制订单号失败", e)
            Toast.makeText(
                context,
                cs("复制失败，请重试"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * 更新订单号显示（显示真实订单号）
     */
    private fun updateOrderNoDisplay(rawOrder: String) {
        val value = rawOrder.trim()
        // Placeholder values, including the empty string, so an input that is blank after trimming
        // takes the placeholder branch.
        val invalidSet = setOf("无", "加载中...", "加载失败", "未知", "")
        if (invalidSet.contains(value)) {
            // 无订单号：隐藏眼睛，并直接显示占位文本
            rawOrderId = ""
            // The mask flag is reset so the next real order number starts out masked.
            orderMasked = true
            btnToggleOrderNo.visibility = View.GONE
            // The placeholder is shown as-is; an empty value displays just "订单号: ".
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: " + value)
        } else {
            // The raw value is kept apart from the text view, which may show only the masked form.
            rawOrderId = value
            renderOrderNo()
        }
    }

    // Update/render device id with eye toggle and masking
    private fun renderDeviceId() {
        val hasRaw = rawDeviceId.isNotBlank()
        if (hasRaw) {
            tvDeviceId.text = if (deviceMasked) maskCore(rawDeviceId) else rawDeviceId
            btnToggleDeviceId.visibility = View.VISIBLE
            // The open-eye icon is shown while the value is masked, and the closed-eye icon while
            // it is revealed.
            btnToggleDeviceId.setImageResource(if (deviceMasked) R.drawable.ic_eye_open else R.drawable.ic_eye_closed)
        } else {
            // 无设备号：不显示眼睛图标
            btnToggleDeviceId.visibility = View.GONE
        }
    }

    // Update/render order no with eye toggle and masking
    private fun renderOrderNo() {
        val hasRaw = rawOrderId.isNotBlank()
        if (hasRaw) {
            val shown = if (orderMasked) maskCore(rawOrderId) else rawOrderId
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: " + shown)
            btnToggleOrderNo.visibility = View.VISIBLE
            btnToggleOrderNo.setImageResource(if (orderMasked) R.drawable.ic_eye_open else R.drawable.ic_eye_closed)
        } else {
            // 无订单号：不显示眼睛图标，并直接显示占位文本加载中
            btnToggleOrderNo.visibility = View.GONE
            // With no raw order number, the loading placeholder is shown. Explicit placeholder
            // values are handled in updateOrderNoDisplay before this is reached.
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: 加载中...")
        }
    }

    private fun toggleDeviceIdVisibility() {
        // Ignored without a raw value, so the mask flag cannot flip while the eye button is
        // hidden.
        if (rawDeviceId.isBlank()) return
        deviceMasked = !deviceMasked
        renderDeviceId()
    }

    private fun toggleOrderNoVisibility() {
        if (rawOrderId.isBlank()) return
        orderMasked = !orderMasked
        renderOrderNo()
    }

    /**
     * 更新绑定设备显示
     */
    fun updateBindDeviceDisplay() {
        try {
            val sharedPref = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasBind = sharedPref.getBoolean("has_bind_device", false)
            val bindDeviceId = sharedPref.getString("bind_device_id", "") ?: ""
            
            // Both the bind flag and a non-empty id are required; either one alone shows "无".
            if (hasBind && bindDeviceId.isNotEmpty()) {
                tvBindDeviceId.text = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
        } catch (e: Exception) {
            // Any failure reading preferences falls back to the "无" display.
            ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
        }
    }

    // 提供外部使用的初始化方法
    fun initializeFeedbackComponent(repository: FeedbackRepository, coroutineScope: CoroutineScope) {
        this.feedbackRepository = repository
        
        // Initialize feedback component
        if (feedbackComponent == null) {
            feedbackComponent = FeedbackComponent(context).apply {
                // Added to the container before initialize runs.
                feedbackContainer.addView(this)
                initialize(repository, coroutineScope)
            }
        }
    }

    // 初始化应用信息显示
    fun initializeAppInfo() {
        refreshAppInfoDisplayLocal()
        // 后端绑定状态同步
        maybeSyncBindStatusFromServer()
    }

    // 支付成功后覆盖一次支付信息
    fun onPaymentSucceeded() {
        // The flag is cleared before the refresh so that the refresh sees it reset; swapping these
        // two lines changes that.
        hasLoadedPaymentInfoThisSession = false
        refreshAppInfoDisplayLocal()
    }
}
