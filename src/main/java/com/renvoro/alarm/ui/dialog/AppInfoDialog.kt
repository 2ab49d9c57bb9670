/*
 * Shows an app information dialog with the device number, the inviter's device number, the open
 * count, a live usage time, the activation details and an optional "activate" button. onCreate
 * runs setupDialogContent first, which creates the lateinit views. It then sizes the window and
 * calls initializeData to fill the text. Last, it starts a main-thread Runnable that refreshes the
 * usage time once a second. The buy button is created lazily on the first initializeData call and
 * is only shown or hidden after that. Its click opens PaymentDialog, whose success callback
 * re-runs initializeData. dismiss removes the repeating Runnable and cancels the button's gradient
 * animator.
 */
package com.renvoro.alarm.ui.dialog

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.AnimatedHorizontalGradientDrawable
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * 应用信息弹窗
 */
class AppInfoDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {
    /**
     * Supplies the open count, paid and temporary flags, payment time, order id and usage time
     * that this dialog displays.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    
    /**
     * These views must be assigned by setupDialogContent before initializeData or
     * updateUsageTimeDisplay touch them, or the property access throws.
     */
    private lateinit var tvDeviceId: TextView
    private lateinit var tvBindDeviceId: TextView
    private lateinit var tvUsageCount: TextView
    private lateinit var tvUsageTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationTime: TextView
    private lateinit var tvOrderNo: TextView
    /**
     * Created only in setupOrCreateBuyButton; its isInitialized check is what keeps the button
     * from being built twice.
     */
    private lateinit var btnBuyFullVersion: MaterialButton
    private lateinit var infoContainer: LinearLayout
    /**
     * Kept so the same Runnable instance can be passed to removeCallbacks when the updater
     * restarts or the dialog closes.
     */
    private var usageTimeUpdateRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the posted Runnable updates views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var buyButtonGradientAnimator: ValueAnimator? = null // 购买按钮渐变动画
    
    // 缓存使用时长显示，避免频繁格式化
    private var cachedFormattedUsageTime: String? = null
    /**
     * Starts at 0, so the first updateUsageTimeDisplay call always takes the refresh branch,
     * because the time since 0 far exceeds the interval.
     */
    private var lastUsageTimeUpdateTime: Long = 0L
    /**
     * Used both as the cache lifetime and as the repost delay for the updater.
     */
    private val USAGE_TIME_UPDATE_INTERVAL = 1000L // 1秒更新一次显示

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置透明背景
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 加载布局
        setupDialogContent()
        
        // 设置弹窗样式
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Only the gravity is changed; the width set by setLayout just above is kept in the same
        // attributes object.
        window?.attributes = window?.attributes?.apply {
            gravity = android.view.Gravity.CENTER
        }
        
        // 初始化数据
        initializeData()
        
        // 启动使用时长更新监听
        startUsageTimeUpdater()
    }
    
    private fun setupDialogContent() {
        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 标题
        val titleText = TextView(context).apply {
            text = "应用信息"
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
        }
        dialogView.addView(titleText)
        
        // 信息容器
        infoContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (16 * context.resources.displayMetrics.density).toInt()
            }
            val padding = (12 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // 背景在 initializeData() 中根据激活状态设置
        }
        
        // 设备号顶部区域
        val deviceIdTopContainer = RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        // 复制图标
        val copyIcon = ImageView(context).apply {
            // Gives the icon a runtime id, needed by any RelativeLayout rule that refers to it.
            id = View.generateViewId()
            layoutParams = RelativeLayout.LayoutParams(
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt()
            ).apply {
                // These rules pin the icon to the top-right corner of its own full-width row,
                // above the text lines.
                addRule(RelativeLayout.ALIGN_PARENT_END) // 靠右对齐
                addRule(RelativeLayout.ALIGN_PARENT_TOP) // 顶部对齐
            }
            setImageResource(R.drawable.ic_copy)
            background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
            isClickable = true
            isFocusable = true
            val padding = (2 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            contentDescription = "复制应用信息"
            imageTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
            setOnClickListener {
                copyDeviceId()
            }
        }
        deviceIdTopContainer.addView(copyIcon)
        
        // 创建文本视图
        tvDeviceId = TextView(context)
        tvBindDeviceId = TextView(context)
        tvUsageCount = TextView(context)
        tvUsageTime = TextView(context)
        tvActivationStatus = TextView(context)
        tvActivationTime = TextView(context)
        tvOrderNo = TextView(context)
        
         // 将顶部容器添加到信息容器
         infoContainer.addView(deviceIdTopContainer)
        
        // 信息文本
        val textViews = listOf(tvDeviceId, tvBindDeviceId, tvUsageCount, tvUsageTime, tvActivationStatus, tvActivationTime, tvOrderNo)
        textViews.forEach { textView ->
            textView.setTextColor(Color.parseColor("#000000"))
            textView.textSize = 14f
            infoContainer.addView(textView)
        }
        
        dialogView.addView(infoContainer)
        
        // 关闭按钮
        val closeButton = MaterialButton(context).apply {
            text = "关闭"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (20 * context.resources.displayMetrics.density).toInt()
            }
            setOnClickListener {
                dismiss()
            }
        }
        dialogView.addView(closeButton)
        
        setContentView(dialogView)
    }
    
    /**
     * The whole body sits in one try. If a call throws partway through, the rows after it keep
     * whatever text they had before, which on first show is empty. It also runs again after a
     * successful payment, so it can be called more than once.
     */
    private fun initializeData() {
        try {
            // 获取设备ID（本机设备号）
            var deviceId = "未知"
            try {
                val deviceInfoManager = DeviceInfoManager(context)
                deviceId = deviceInfoManager.getDeviceId()
            } catch (e: Exception) {
                // 获取失败时使用默认值
            }
            tvDeviceId.text = "本机设备号: $deviceId"
            
            // 获取受邀人设备号
            val sharedPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasInviterDevice = sharedPrefs.getBoolean("has_bind_device", false)
            val inviterDeviceId = sharedPrefs.getString("bind_device_id", "") ?: ""
            // A device number is shown only when the flag is true and the stored id is non-empty;
            // a flag without an id counts as no binding.
            if (hasInviterDevice && inviterDeviceId.isNotEmpty()) {
                // 使用带渐变光效的文字
                tvBindDeviceId.text = createGoldenDeviceIdText("受邀人设备号: \n", inviterDeviceId)
            } else {
                tvBindDeviceId.text = "受邀人设备号: 无"
            }
            
            // 软件打开次数
            val openCount = paymentManager.getLoginCount()
            tvUsageCount.text = "软件打开次数: $openCount"
            
            // 使用时长（实时更新）- 使用缓存优化性能
            updateUsageTimeDisplay()
            
             // 激活状态
             val activated = paymentManager.isPaid()
             val temporaryActivated = paymentManager.isTemporaryActivated()
            // The temporary flag is checked first, so if both flags are true the status reads
            // temporary.
            val activationStatus = when {
                temporaryActivated -> "已激活(临时)"
                activated -> "已激活(永久)"
                else -> "未激活"
            }
             // Depends only on isPaid, so a temporary-only activation shows its status but hides
             // the time and order-number rows.
             val showActivationEntry = activated
            tvActivationStatus.text = "激活状态: $activationStatus"
            
            // 激活时间
            val activationTimeText = paymentManager.getPaymentTime()
            tvActivationTime.text = "激活时间: $activationTimeText"
             // 仅在已激活时显示激活时间行
             tvActivationTime.visibility = if (showActivationEntry) View.VISIBLE else View.GONE
            
            // 订单号
            val orderNo = paymentManager.getOrderId()
            tvOrderNo.text = "订单号: $orderNo"
             // 仅在已激活时显示订单号行
             tvOrderNo.visibility = if (showActivationEntry) View.VISIBLE else View.GONE
            
             // 设备号行始终显示；如未绑定则更新为“受邀人设备号: 无”
            if (!hasInviterDevice || inviterDeviceId.isEmpty()) {
                tvBindDeviceId.text = "受邀人设备号: 无"
            }
            
             // 设置信息容器背景（根据激活状态）
             infoContainer.setBackgroundResource(
                 if (activated) R.drawable.app_info_container_background
                 else R.drawable.app_info_container_background_inactive
             )
            
            // 购买完整版按钮：统一在代码中创建/复用
            setupOrCreateBuyButton()
            // 免费期结束 → 未激活时显示购买按钮；免费期内 → 始终不显示购买按钮
            val isFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            // The button shows only when all three hold: not paid, not temporarily activated, and
            // payment required by the cached check. If any one fails, the button is GONE.
            btnBuyFullVersion.visibility = if (!activated && !temporaryActivated && !isFree) View.VISIBLE else View.GONE
            
        } catch (e: Exception) {
            // 异常时不处理
        }
    }

    // 统一的购买按钮：创建一次后仅显隐，避免重复创建
    private fun setupOrCreateBuyButton() {
        // addView on a view that already has a parent throws, so the button is built and attached
        // only once.
        if (!::btnBuyFullVersion.isInitialized) {
            // 创建 MaterialButton
            btnBuyFullVersion = MaterialButton(context).apply {
                text = "激活软件"
                setTextColor(ContextCompat.getColor(context, android.R.color.black))
                // 尝试清除潜在的 backgroundTint，避免覆盖我们的渐变 drawable
                try {
                    backgroundTintList = null
                    backgroundTintMode = null
                } catch (_: Exception) {}
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * context.resources.displayMetrics.density).toInt() }
                setPadding(
                    (16 * context.resources.displayMetrics.density).toInt(),
                    (12 * context.resources.displayMetrics.density).toInt(),
                    (16 * context.resources.displayMetrics.density).toInt(),
                    (12 * context.resources.displayMetrics.density).toInt()
                )
                setOnClickListener { showPaymentDialog() }
            }
            // 设置渐变动画背景
            try {
                // The list starts and ends with the same pink, so the colours match at the edges
                // of the pattern.
                val freeColors = intArrayOf(
                    Color.parseColor("#FF4081"), // 粉
                    Color.parseColor("#FF9800"), // 橙
                    Color.parseColor("#FF4081")
                )
                val radiusPx = 18f * context.resources.displayMetrics.density
                val freeDrawable = AnimatedHorizontalGradientDrawable(radiusPx, freeColors)
                btnBuyFullVersion.background = freeDrawable
                // 启动持续横向游走动画（尺寸自适应）
                buyButtonGradientAnimator?.cancel()
                // The animator runs 0..1 and each frame scales that by the button's current width.
                // For a 600px button at 0.5, the shift is 300px. Frames before layout, when width
                // is 0, are skipped.
                buyButtonGradientAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 5000L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    interpolator = LinearInterpolator()
                    addUpdateListener { va ->
                        val w = btnBuyFullVersion.width.toFloat()
                        if (w > 0f) {
                            val dx = (va.animatedValue as Float) * w
                            freeDrawable.setTranslateX(dx)
                        }
                    }
                    start()
                }
            } catch (e: Exception) {
                // 设置失败不影响后续逻辑
            }
            // Appended to infoContainer after the order-number row, so it sits at the bottom of
            // the info box.
            infoContainer.addView(btnBuyFullVersion)
        }
    }
    
    
    /**
     * It returns silently when the user has paid, when payment is not required, when a
     * PaymentDialog is already showing, or when no Activity can be found. This stops duplicate or
     * needless payment dialogs.
     */
    private fun showPaymentDialog() {
        try {
            // 已激活则直接返回
            val pm = PaymentManager.getInstance(context)
            if (pm.isPaid()) {
                // 已激活用户点击购买按钮，不应该发生，直接返回
                return
            }
            
            // 免费期内无需付费
            if (!AppUpdateChecker.isPaymentRequiredCached(context)) {
                return
            }
            
            // 检查PaymentDialog是否已经显示（使用PaymentDialog的静态方法）
            if (PaymentDialog.isReallyShowing()) {
                return
            }
            
            val activity = getActivity(context) ?: return
            val paymentDialog = PaymentDialog(activity)
            // On success, initializeData refreshes every row, which also re-evaluates whether the
            // buy button is visible.
            paymentDialog.showFromButton { success ->
                if (success) {
                    // 支付成功，刷新界面
                    initializeData()
                }
            }
        } catch (e: Exception) {
            // 异常时不处理
        }
    }
    
    /**
     * Walks the ContextWrapper chain down to an Activity. The Activity check must come first,
     * because an Activity is itself a ContextWrapper and would otherwise be unwrapped past.
     */
    private fun getActivity(context: Context): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> getActivity(context.baseContext)
            else -> null
        }
    }
    
    /**
     * It reuses the cached text only when the last refresh was under 1000ms ago and a cached value
     * exists. For example, with a refresh at t=10,000, a call at 10,400 uses the cache, while a
     * call at 11,000 refreshes, since 1000 is not less than 1000.
     */
    private fun updateUsageTimeDisplay() {
        try {
            // 使用缓存机制，避免频繁调用时间格式化方法
            val currentTime = System.currentTimeMillis()
            val timeSinceLastUpdate = currentTime - lastUsageTimeUpdateTime
            
            // 如果距离上次更新时间不足1秒，且缓存有效，直接使用缓存
            if (timeSinceLastUpdate < USAGE_TIME_UPDATE_INTERVAL && cachedFormattedUsageTime != null) {
                val cachedText = "使用时长: $cachedFormattedUsageTime"
                tvUsageTime.text = cachedText
            } else {
                val usageTimeMs = paymentManager.getTotalUsageTimeWithCurrentSession()
                val formattedUsageTime = paymentManager.formatTime(usageTimeMs)
                
                // 更新显示和缓存
                val usageTimeText = "使用时长: $formattedUsageTime"
                tvUsageTime.text = usageTimeText
                
                cachedFormattedUsageTime = formattedUsageTime
                lastUsageTimeUpdateTime = currentTime
            }
        } catch (e: Exception) {
            // 异常时不处理
        }
    }
    
    private fun startUsageTimeUpdater() {
        try {
            // 停止之前的定时器
            usageTimeUpdateRunnable?.let { handler.removeCallbacks(it) }
        } catch (e: Exception) {
            // 忽略异常
        }
        
        usageTimeUpdateRunnable = object : Runnable {
            override fun run() {
                try {
                    updateUsageTimeDisplay()
                } catch (e: Exception) {
                    // 静默处理异常，不影响其他功能
                }
                // This sits outside the try, so the chain keeps rescheduling itself even after a
                // failed update, until dismiss removes it.
                handler.postDelayed(this, USAGE_TIME_UPDATE_INTERVAL) // 每秒更新一次，减轻性能压力
            }
        }
        
        // The first tick comes one second after onCreate; initializeData has already shown the
        // starting value.
        handler.postDelayed(usageTimeUpdateRunnable!!, USAGE_TIME_UPDATE_INTERVAL)
    }
    
    private fun copyDeviceId() {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // 只复制设备号数字部分
            val deviceIdText = tvDeviceId.text.toString()
            // It copies only the text after the fixed label. When the device number could not be
            // read, that leaves the fallback text.
            val deviceIdValue = if (deviceIdText.startsWith("本机设备号: ")) {
                deviceIdText.substring("本机设备号: ".length)
            } else {
                deviceIdText
            }
            
            val clip = ClipData.newPlainText("设备号", deviceIdValue)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "本机设备号已复制到剪贴板", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // 复制失败时不处理
        }
    }
    
    override fun dismiss() {
        // 停止定时器
        try {
            // Without this, the self-reposting Runnable would keep running after the dialog
            // closes.
            usageTimeUpdateRunnable?.let { handler.removeCallbacks(it) }
        } catch (e: Exception) {
            // 忽略异常
        }
        // 停止购买按钮渐变动画
        try {
            buyButtonGradientAnimator?.cancel()
            buyButtonGradientAnimator = null
        } catch (_: Exception) {}
        super.dismiss()
    }
}

/**
 * Returns prefix + deviceId with the id span set to pink italic. indexOf finds the first match, so
 * with prefix "受邀人设备号: \n" (9 characters) and id "ABC", the span covers 9..12. If the id also
 * appears inside the prefix, the span lands on that earlier match instead.
 */
fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
    val fullText = prefix + deviceId
    val spannable = SpannableString(fullText)
    val startIndex = fullText.indexOf(deviceId)

    // Because fullText ends with deviceId, indexOf never returns -1 here.
    if (startIndex >= 0) {
        // 文字颜色
        spannable.setSpan(
            ForegroundColorSpan(android.graphics.Color.parseColor("#F44482")),
            startIndex,
            startIndex + deviceId.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 斜体
        spannable.setSpan(
            StyleSpan(android.graphics.Typeface.ITALIC),
            startIndex,
            startIndex + deviceId.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    return spannable
}
