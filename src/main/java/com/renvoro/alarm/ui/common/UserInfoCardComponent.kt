/*
 * Profile header card view that shows a time-of-day greeting, the user's name, signature and
 * avatar, and switches between read-only text and edit fields, reporting saved edits through
 * OnUserDataChangedListener. Above them sits a one-line rotating banner. updateVersionMarquee
 * rebuilds the banner's message list from cached update, payment, user-type and per-device
 * preference state. That rebuild runs at construction, on attach, on several app broadcasts, on
 * preference changes and from timers. All timers post to the main looper: one handler rotates
 * messages and fires the discount-window end refresh, a second ticks a per-second countdown, and a
 * third moves the greeting to its next hour boundary. onDetachedFromWindow stops all of them and
 * unregisters listeners, and onAttachedToWindow registers and starts them again.
 */
package com.renvoro.alarm.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.imageview.ShapeableImageView
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.Constants
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.OemSettingsHelper
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.StatusBarInsets

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 用户信息卡片组件
 * 负责显示和管理用户信息，支持编辑模式
 */
class UserInfoCardComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Shortcut used for every user-facing string, including greetings, banner lines, toasts and
     * the default name, so they follow the Chinese script chosen through ChineseScriptUtil.
     */
    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * 用户数据类型枚举
     */
    enum class UserDataType {
        // Passed with onUserDataSaved so the receiver knows which field the value belongs to; the
        // focus listeners in this class send USER_NAME and SIGNATURE.
        USER_NAME,
        SIGNATURE,
        AVATAR
    }

    /**
     * 更新跑马灯文案（版本检测 + 付费版新用户/所有用户提示）
     */
    private fun updateVersionMarquee() {
        // Builds the banner list in one pass. An available update replaces every other message.
        // Otherwise a purchase prompt, with a live countdown while a discount window is open, and
        // an optional battery reminder are collected. The whole body sits in a try so any failure
        // hides the banner and drops its shader instead of leaving a half-applied state.
        try {
            val hasUpdate = AppUpdateChecker.hasUpdateCached(context)
            val latest = AppUpdateChecker.getLatestVersionCached(context)
            // The update line needs both a cached "has update" flag and a non-blank latest
            // version; if either is missing it is null and the promo branch is used instead.
            val updateMsg = if (hasUpdate && !latest.isNullOrBlank()) {
                "检测到新版本" + latest + ",请前往应用商店进行更新"
            } else null

            // 当存在更新时，追加两条友好提示作为跑马灯项（更新不影响激活状态）
            val updateTipExtra1 = "保持版本最新状态，享受优化和新功能体验"
            val updateTipExtra2 = "版本升级或者卸载重装不影响已激活软件的激活状态"

            // 付费状态相关
            val pm = PaymentManager.getInstance(context)
            // Each payment query falls back to false when it throws, so a failing payment store
            // makes the user look unpaid, not temporarily activated and not in trial.
            val isPaid = try { pm.isPaid() } catch (e: Exception) { false }
            val tempAct = try { pm.isTemporaryActivated() } catch (e: Exception) { false }
            val inFreeTrial = try { pm.isInFreeTrial() } catch (e: Exception) { false }
            val paymentRequiredServer = AppUpdateChecker.isPaymentRequiredCached(context)
            // When the cached server flag says payment is not required, every user counts as free
            // and shouldShowPayment below is false whatever the paid state.
            val isGlobalFreeUser = !paymentRequiredServer
            // Limited only decides whether the extra trial-ended line is added; it does not decide
            // whether any purchase prompt appears.
            val isLimitedUser = !isPaid && !inFreeTrial && !tempAct

            // A throwing getUserType falls back to 2, which matches neither discount branch and
            // leads to the generic activation wording.
            val userType = try { pm.getUserType() } catch (e: Exception) { 2 }
            // 是否处于 48 小时新用户优惠 / 7天活跃用户优惠时段
            val remainNow = when (userType) {
                0 -> getNewUserRemainText()
                1 -> getActiveUserRemainText()
                else -> ""
            }
            // A window counts only while the remaining-time text is non-blank. Once it has passed,
            // the helpers return "", so a type 0 or 1 user drops to the non-discount branch, yet
            // purchasePromo still uses the type-specific wording.
            val isInDiscountWindow = (userType == 0 || userType == 1) && remainNow.isNotBlank()
            val shouldShowPayment = !isPaid && !tempAct && !isGlobalFreeUser

            // OEM 电池卡片开关：
            // - 华为/荣耀 对应 show_huawei_battery_card
            // - OPPO 对应 show_oppo_battery_card
            // - vivo 对应 show_vivo_battery_card
            val isHuaweiOrHonor = try { OemSettingsHelper.isHuaweiOrHonorDevice() } catch (_: Exception) { false }
            val isOppo = try { OemSettingsHelper.isOppoDevice() } catch (_: Exception) { false }
            val isVivo = try { OemSettingsHelper.isVivoDevice() } catch (_: Exception) { false }
            // The device checks are tried in a fixed order and the first match picks the
            // preference key. An unrecognised device gets a null key and never shows the tip. A
            // recognised one shows it unless that key was saved as false, and a throwing
            // preference read also hides it.
            val shouldShowOemBatteryTip = try {
                val compPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                val key = when {
                    isHuaweiOrHonor -> "show_huawei_battery_card"
                    isOppo -> "show_oppo_battery_card"
                    isVivo -> "show_vivo_battery_card"
                    else -> null
                }
                key?.let { compPrefs.getBoolean(it, true) } ?: false
            } catch (_: Exception) {
                false
            }
            val oemBatteryTip = if (shouldShowOemBatteryTip) {
                "请确保已开启手机权限,否则闹钟会失效"
            } else null

            // Null when no payment prompt should show; otherwise type 0 and type 1 get their
            // discount wording and every other type gets the generic activation line.
            val purchasePromo = when {
                !shouldShowPayment -> null
                userType == 0 -> "新用户特价阶段激活软件最实惠,请勿错过"
                userType == 1 -> "活跃用户阶段激活软件有优惠,请勿错过"
                else -> "如果本软件对您有帮助,请激活软件吧~"
            }

            val messages = ArrayList<String>()
            // Besides taking priority, the update branch clears the end timer, the per-second
            // ticker and discountRemainMessageIndex. The countdown is not in this list, and the
            // ticker writes into whatever index it holds.
            if (!updateMsg.isNullOrBlank()) {
                // 有新版本时优先显示更新提示，其他文案全部让路
                cancelDiscountWindowEndRefresh()
                discountRemainMessageIndex = -1
                stopDiscountRemainTicker()
                messages.add(updateMsg)
                messages.add(updateTipExtra1)
                messages.add(updateTipExtra2)
            } else {
                val shouldShowPurchasePromo = shouldShowPayment
                if (shouldShowPurchasePromo && isInDiscountWindow) {
                    // 特价期间：先展示激活提示，再展示“特价结束还剩…”倒计时，最后用常规提示补充
                    scheduleDiscountWindowEndRefresh()
                    if (!purchasePromo.isNullOrBlank()) {
                        messages.add(purchasePromo)
                    }
                    val remainText = remainNow
                    if (remainText.isNotBlank()) {
                        val typeName = if (userType == 0) "新用户" else "活跃用户"
                        val remainMsg = "距离"+typeName+"特价结束还剩" + remainText
                        // Read before the add, so it equals the countdown's own position; with the
                        // promo already in the list this is 1.
                        discountRemainMessageIndex = messages.size
                        messages.add(remainMsg)
                        // Seeding the last text means the first tick does not redraw an identical
                        // string.
                        lastRemainMessageText = remainMsg
                        startDiscountRemainTicker()
                        messages.add("如果本软件对您有帮助,请激活软件吧~")
                        if (isLimitedUser) {
                            messages.add("软件试用已结束,请激活软件吧~")
                        }
                    } else {
                        discountRemainMessageIndex = -1
                        stopDiscountRemainTicker()
                    }
                } else {
                    // Outside a discount window both timers are cleared, so a stale end refresh
                    // cannot rebuild the list later and a ticker cannot patch a slot that no
                    // longer holds the countdown.
                    cancelDiscountWindowEndRefresh()
                    discountRemainMessageIndex = -1
                    stopDiscountRemainTicker()
                    if (!purchasePromo.isNullOrBlank()) {
                        messages.add(purchasePromo)
                        if (purchasePromo == "如果本软件对您有帮助,请激活软件吧~" && isLimitedUser) {
                            messages.add("软件试用已结束,请激活软件吧~")
                        }
                    }
                }
                // The battery tip is appended after all purchase lines and is never shown together
                // with the update messages.
                if (!oemBatteryTip.isNullOrBlank()) messages.add(oemBatteryTip)
            }

            if (messages.isEmpty()) {
                // 不可见前重置首显标记，避免残留透明态
                marqueeAwaitingFirstShader = false
                // Alpha goes back to the normal 0.9 before hiding, so the next time the banner
                // appears it does not stay invisible from an interrupted first-shader wait.
                versionUpdateMarquee.alpha = 0.9f
                stopMarqueeRotation()
                versionUpdateMarquee.visibility = GONE
                versionUpdateMarquee.isSelected = false
                stopMarqueeGradient()
            } else {
                // Whether something was already on screen decides below between a
                // fade-in-after-shader first show and a plain text swap.
                val hadMarquee = marqueeMessages.isNotEmpty()
                val prevMessages = marqueeMessages
                marqueeMessages = messages
                versionUpdateMarquee.visibility = VISIBLE
                versionUpdateMarquee.isSelected = false
                // List equality compares contents. A rebuild that yields the same strings keeps
                // the shown message and the running gradient, while any difference restarts at
                // index 0.
                val needRestart = (prevMessages != messages)
                if (needRestart) {
                    // 仅在消息发生变化时重置索引与样式，避免周期刷新导致恢复首条
                    marqueeIndex = 0
                    // 切换到“更新可用”卡片时，强制清理可能残留的渐变着色器，避免复用到更新文字
                    if (hadMarquee) {
                        // stopMarqueeGradient also removes any pending layout listener, so this
                        // path and the else path both leave no listener behind.
                        stopMarqueeGradient()
                        // 如果之前没有跑马灯内容（例如直接切到版本更新），也确保监听器被清理
                    } else {
                        removeMarqueeGradientLayoutListener()
                    }
                    // 仅当之前没有跑马灯内容（从不可见到可见）时，隐藏到着色器就绪再显示
                    if (!hadMarquee) {
                        // applyMarqueeGradientIfReady is what sets alpha back to 0.9 once the
                        // shader is installed; its catch branch does the same, so the text cannot
                        // stay hidden after a failure there.
                        marqueeAwaitingFirstShader = true
                        versionUpdateMarquee.alpha = 0f
                    }
                    // 在重新应用着色器前，确保已应用单行+末尾省略样式，再设置首条文案
                    try {
                        versionUpdateMarquee.isSingleLine = true
                        versionUpdateMarquee.ellipsize = TextUtils.TruncateAt.END
                    } catch (_: Exception) {}
                    // With animate = false the text is set directly; setMarqueeText then starts
                    // the gradient because no gradient animator is running at this point.
                    switchMarqueeText(marqueeMessages[marqueeIndex], animate = false)
                    // The first switch comes one interval after this message appears; with a
                    // single message no rotation is posted at all.
                    startMarqueeRotation()
                } else {
                    // Keeps marqueeIndex inside the list before the rotation runnable reads it
                    // again.
                    if (marqueeIndex >= marqueeMessages.size) marqueeIndex = 0
                    // 保持当前展示文案和渐变状态不变
                }
            }
        } catch (_: Exception) {
            // 异常时隐藏并关闭渐变动画，防止残留硬件渐变影响文字渲染
            marqueeAwaitingFirstShader = false
            // Same reset as the empty-list case: restore alpha, hide, and drop the shader and
            // animator.
            versionUpdateMarquee.alpha = 0.9f
            versionUpdateMarquee.visibility = GONE
            versionUpdateMarquee.isSelected = false
            stopMarqueeGradient()
        }
    }

    /**
     * Returns true when the system reports this package as exempt from battery optimizations, and
     * also when the query throws, so a failed check reads as "no prompt needed".
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            true // 无法判断时默认不提示
        }
    }

    /**
     * 秒级动态倒计时：构造剩余时长文案（新用户/活跃用户特价）
     */
    private fun getNewUserRemainText(): String {
        // Start time is resolved in order. First comes the server creation time in ms if positive,
        // then the stored first_install_time string tried against two date patterns, then the
        // package's own first install time. If none resolves the result is "". The window ends 48
        // h = 172,800,000 ms after the start.
        return try {
            val pm = PaymentManager.getInstance(context)
            val sp = pm.getSharedPreferences()
            val serverMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstall = sp.getString("first_install_time", null)
            val startTime = when {
                serverMs > 0L -> Date(serverMs)
                !firstInstall.isNullOrEmpty() -> {
                    val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    var d: Date? = null
                    for (f in fmts) {
                        // Patterns are tried in order; a parse that throws just moves on, and the
                        // loop stops at the first pattern that yields a date.
                        try { d = SimpleDateFormat(f, Locale.getDefault()).parse(firstInstall); if (d != null) break } catch (_: Exception) {}
                    }
                    d
                }
                else -> null
            } ?: run {
                try {
                    val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
                    Date(pkg.firstInstallTime)
                } catch (_: Exception) { null }
            } ?: return ""

            val windowMs = 48L * 60L * 60L * 1000L
            val endTime = startTime.time + windowMs
            val now = System.currentTimeMillis()
            val diff = endTime - now
            // A window that has already ended gives "", which every caller in this class treats as
            // "no discount".
            if (diff <= 0) return ""

            // Units cascade by remainder, and leading zero units are dropped. For example, diff =
            // 90,061,000 ms gives 1 day (86,400,000), then 3,661,000 left is 1 h, 1 min and 1 s,
            // so "1天1小时1分1秒". A diff of 59,000 gives just "59秒".
            val days = diff / (1000 * 60 * 60 * 24)
            val hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
            val minutes = (diff % (1000 * 60 * 60)) / (1000 * 60)
            val seconds = (diff % (1000 * 60)) / 1000
            when {
                days > 0 -> "${days}天${hours}小时${minutes}分${seconds}秒"
                hours > 0 -> "${hours}小时${minutes}分${seconds}秒"
                minutes > 0 -> "${minutes}分${seconds}秒"
                else -> "${seconds}秒"
            }
        } catch (_: Exception) { "" }
    }

    /**
     * Same start-time resolution and formatting as getNewUserRemainText, but the window is 7 days
     * = 604,800,000 ms. Example: a start 6 days 23 h 59 min 30 s ago leaves 30,000 ms and gives
     * "30秒".
     */
    private fun getActiveUserRemainText(): String {
        return try {
            val pm = PaymentManager.getInstance(context)
            val sp = pm.getSharedPreferences()
            val serverMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstall = sp.getString("first_install_time", null)
            val startTime = when {
                serverMs > 0L -> Date(serverMs)
                !firstInstall.isNullOrEmpty() -> {
                    val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    var d: Date? = null
                    for (f in fmts) {
                        try { d = SimpleDateFormat(f, Locale.getDefault()).parse(firstInstall); if (d != null) break } catch (_: Exception) {}
                    }
                    d
                }
                else -> null
            } ?: run {
                try {
                    val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
                    Date(pkg.firstInstallTime)
                } catch (_: Exception) { null }
            } ?: return ""

            val windowMs = 7L * 24L * 60L * 60L * 1000L
            val endTime = startTime.time + windowMs
            val now = System.currentTimeMillis()
            val diff = endTime - now
            if (diff <= 0) return ""

            val days = diff / (1000 * 60 * 60 * 24)
            val hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
            val minutes = (diff % (1000 * 60 * 60)) / (1000 * 60)
            val seconds = (diff % (1000 * 60)) / 1000
            when {
                days > 0 -> "${days}天${hours}小时${minutes}分${seconds}秒"
                hours > 0 -> "${hours}小时${minutes}分${seconds}秒"
                minutes > 0 -> "${minutes}分${seconds}秒"
                else -> "${seconds}秒"
            }
        } catch (_: Exception) { "" }
    }

    /**
     * 在新用户 48 小时 / 活跃用户 7 天优惠时间窗结束时刻触发一次跑马灯刷新，
     * 结束后从跑马灯中移除“特价结束还剩”文案。
     */
    private fun scheduleDiscountWindowEndRefresh() {
        // Cancels any earlier end refresh first, so at most one is pending, then posts a single
        // updateVersionMarquee at start + window on the marquee handler. The start time is
        // resolved like the remain-text helpers. When parsing fails, or no string is stored, the
        // package install time is read directly, and any exception ends the method without
        // scheduling.
        try {
            cancelDiscountWindowEndRefresh()
            val pm = PaymentManager.getInstance(context)
            val sp = pm.getSharedPreferences()
            val serverMs = try { sp.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstall = sp.getString("first_install_time", null)
            val startTimeMs = when {
                serverMs > 0L -> serverMs
                !firstInstall.isNullOrEmpty() -> {
                    var parsed: Date? = null
                    val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                    for (f in fmts) {
                        try {
                            val d = SimpleDateFormat(f, Locale.getDefault()).parse(firstInstall)
                            if (d != null) { parsed = d; break }
                        } catch (_: Exception) {}
                    }
                    parsed?.time ?: run {
                        // 兜底：使用系统 firstInstallTime
                        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
                        pkg.firstInstallTime
                    }
                }
                else -> context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            }
            val userType = try { pm.getUserType() } catch (_: Exception) { 2 }
            // Only types 0 and 1 have a window: 172,800,000 ms for 0 and 604,800,000 ms for 1. Any
            // other type returns without scheduling.
            val windowMs = when (userType) {
                0 -> 48L * 60L * 60L * 1000L
                1 -> 7L * 24L * 60L * 60L * 1000L
                else -> return
            }
            val endMs = startTimeMs + windowMs
            val now = System.currentTimeMillis()
            val delay = endMs - now
            // Reached only if the window closed between the remain-text check and here; the
            // immediate rebuild then finds the remaining text blank and leaves the discount
            // branch.
            if (delay <= 0L) {
                // 已经到达或超过窗口，立即刷新一次以反映“特价结束”状态
                updateVersionMarquee()
                return
            }
            discountEndRunnable = Runnable {
                try {
                    updateVersionMarquee()
                } catch (_: Exception) {}
            }
            // Kept in discountEndRunnable so cancelDiscountWindowEndRefresh, which
            // stopMarqueeRotation also calls, can remove exactly this callback.
            marqueeSwitchHandler.postDelayed(discountEndRunnable!!, delay)
        } catch (_: Exception) {
            // 安静失败
        }
    }

    /**
     * Removes the pending end refresh by its stored reference and clears it; when none is pending
     * nothing happens.
     */
    private fun cancelDiscountWindowEndRefresh() {
        try {
            discountEndRunnable?.let {
                marqueeSwitchHandler.removeCallbacks(it)
                discountEndRunnable = null
            }
        } catch (_: Exception) {}
    }

    // 跑马灯多文案轮询
    private var marqueeMessages: List<String> = emptyList()
    /**
     * Index of the message on screen. It wraps modulo the list size in the rotation runnable and
     * resets to 0 whenever the list contents change.
     */
    private var marqueeIndex: Int = 0
    private val marqueeSwitchIntervalMs: Long = Constants.USER_INFO_MARQUEE_SWITCH_INTERVAL_MS // 每条文案停留 5 秒
    /**
     * Main-looper handler shared by message rotation and the discount end refresh; removing
     * callbacks from it does not touch the separate ticker handler.
     */
    private val marqueeSwitchHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Advances one message and re-posts itself after the interval. It stops re-posting once the
     * list has fewer than two entries, so shrinking to one message ends rotation. Example: with
     * three messages at index 2 the next index is (2 + 1) % 3 = 0.
     */
    private val marqueeSwitchRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                if (marqueeMessages.isEmpty()) return
                if (marqueeMessages.size <= 1) return
                marqueeIndex = (marqueeIndex + 1) % marqueeMessages.size
                val next = marqueeMessages[marqueeIndex]
                switchMarqueeText(next, animate = false)
                marqueeSwitchHandler.postDelayed(this, marqueeSwitchIntervalMs)
            } catch (_: Exception) {}
        }
    }
    private var discountEndRunnable: Runnable? = null

    // 特价剩余时间秒级倒计时
    private var discountRemainTickerHandler: Handler? = null
    private var discountRemainTickerRunnable: Runnable? = null
    /**
     * -1 means the countdown line is not in the list; any other value is the slot the ticker
     * overwrites each second.
     */
    private var discountRemainMessageIndex: Int = -1
    private var lastRemainMessageText: String = ""

    /**
     * Replaces any earlier ticker with a new handler and runnable, runs the first tick at once,
     * then one every 1000 ms. Each tick re-checks payment state and user type. When the prompt
     * should no longer show, or the window ended, it stops itself and rebuilds through
     * updateVersionMarquee. Otherwise it writes the fresh countdown into its slot and redraws only
     * if that slot is on screen.
     */
    private fun startDiscountRemainTicker() {
        try {
            stopDiscountRemainTicker()
            discountRemainTickerHandler = Handler(Looper.getMainLooper())
            discountRemainTickerRunnable = object : Runnable {
                override fun run() {
                    try {
                        val pm = PaymentManager.getInstance(context)
                        val userType = try { pm.getUserType() } catch (_: Exception) { 2 }
                        val isPaid = try { pm.isPaid() } catch (_: Exception) { false }
                        val paymentRequiredServer = AppUpdateChecker.isPaymentRequiredCached(context)
                        val isGlobalFree = !paymentRequiredServer
                        val tempAct = try { pm.isTemporaryActivated() } catch (_: Exception) { false }
                        val shouldShowPayment = (!isPaid) && (!tempAct) && (!isGlobalFree)
                        if (!shouldShowPayment || (userType != 0 && userType != 1)) {
                            stopDiscountRemainTicker(); updateVersionMarquee(); return
                        }
                        val remainText = if (userType == 0) getNewUserRemainText() else getActiveUserRemainText()
                        if (remainText.isBlank()) { stopDiscountRemainTicker(); updateVersionMarquee(); return }
                        val typeName = if (userType == 0) "新用户" else "活跃用户"
                        val newRemain = "距离"+typeName+"特价结束还剩" + remainText
                        // 更新 messages 中占位项
                        if (discountRemainMessageIndex >= 0 && discountRemainMessageIndex < marqueeMessages.size) {
                            // marqueeMessages is a read-only List, so the slot is replaced by
                            // copying into a mutable list and reassigning it.
                            val m = marqueeMessages.toMutableList(); m[discountRemainMessageIndex] = newRemain; marqueeMessages = m
                        }
                        // 仅当当前正在展示该索引时，做局部更新
                        if (discountRemainMessageIndex == marqueeIndex) {
                            // Only the visible slot is redrawn; other slots get the new text the
                            // next time rotation reaches them.
                            if (newRemain != lastRemainMessageText) {
                                setMarqueeText(newRemain)
                            }
                        }
                        lastRemainMessageText = newRemain
                    } catch (_: Exception) {}
                    // The re-post sits outside the try, so a tick that throws still schedules the
                    // next one. The early returns above skip it, and after
                    // stopDiscountRemainTicker the handler is null and nothing is posted.
                    discountRemainTickerHandler?.postDelayed(this, 1000L)
                }
            }
            discountRemainTickerHandler?.post(discountRemainTickerRunnable!!)
        } catch (_: Exception) {}
    }

    /**
     * Removes the pending tick by the saved runnable and drops both references, so the next start
     * builds a new handler; with nothing running it only reassigns the nulls.
     */
    private fun stopDiscountRemainTicker() {
        try {
            val runnable = discountRemainTickerRunnable
            if (runnable != null) discountRemainTickerHandler?.removeCallbacks(runnable)
        } catch (_: Exception) {}
        discountRemainTickerRunnable = null
        discountRemainTickerHandler = null
    }

    /**
     * Goes through stopMarqueeRotation first, which removes any pending rotation, cancels an
     * in-flight text animation and also cancels the discount end refresh.
     */
    private fun startMarqueeRotation() {
        try {
            stopMarqueeRotation()
            if (marqueeMessages.size > 1) {
                marqueeSwitchHandler.postDelayed(marqueeSwitchRunnable, marqueeSwitchIntervalMs)
            }
        } catch (_: Exception) {}
    }

    private fun stopMarqueeRotation() {
        try {
            marqueeSwitchHandler.removeCallbacks(marqueeSwitchRunnable)
            textSwitchAnimator?.cancel()
            textSwitchAnimator = null
            cancelDiscountWindowEndRefresh()
        } catch (_: Exception) {}
    }

    /**
     * Shows the script-converted text and makes sure the gradient runs. It returns early only when
     * the text already matches and the gradient animator is running. If the animator is not
     * running, the gradient start is posted so it runs after the new text is laid out.
     */
    private fun setMarqueeText(text: String) {
        val out = cs(text)
        val current = versionUpdateMarquee.text?.toString() ?: ""
        val sameText = current == out
        val animatorStarted = marqueeGradientAnimator?.isRunning == true
        if (sameText && animatorStarted) {
            // 文本和动画均已就绪，避免重复设置导致闪烁
            return
        }
        versionUpdateMarquee.text = out
        if (!animatorStarted) {
            // 渐变动画未开启时才触发重启
            versionUpdateMarquee.post { startMarqueeGradient() }
        }
    }

    /**
     * 文本轮播切换（由 5s 轮询触发）：
     * - 需要动画时，先播放“旧文案上移淡出”，再切换文本并播放“新文案从下方上移淡入”。
     */
    private var textSwitchAnimator: android.animation.AnimatorSet? = null
    /**
     * Animated path: the old text slides up one view height while fading out over 250 ms, then the
     * view jumps below, takes the new text and slides back to 0 while fading in over another 250
     * ms. A view with no measured height changes text at once.
     */
    private fun switchMarqueeText(nextText: String, animate: Boolean) {
        if (!animate) {
            setMarqueeText(nextText)
            return
        }
        try {
            val height = versionUpdateMarquee.height
            if (height <= 0) { setMarqueeText(nextText); return }
            textSwitchAnimator?.cancel()
            val outUp = android.animation.ObjectAnimator.ofFloat(versionUpdateMarquee, TRANSLATION_Y, 0f, -height.toFloat())
            val outFade = android.animation.ObjectAnimator.ofFloat(versionUpdateMarquee, ALPHA, 1f, 0f)
            val inFromBelow = android.animation.ObjectAnimator.ofFloat(versionUpdateMarquee, TRANSLATION_Y, height.toFloat(), 0f)
            val inFade = android.animation.ObjectAnimator.ofFloat(versionUpdateMarquee, ALPHA, 0f, 1f)
            outUp.duration = 250
            outFade.duration = 250
            inFromBelow.duration = 250
            inFade.duration = 250
            textSwitchAnimator = AnimatorSet().apply {
                playTogether(outUp, outFade)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            // The view is moved to the in-animation's start position and alpha
                            // before the text swap, so the new text does not flash at the old
                            // position.
                            versionUpdateMarquee.translationY = height.toFloat()
                            versionUpdateMarquee.alpha = 0f
                            setMarqueeText(nextText)
                            textSwitchAnimator = AnimatorSet().apply {
                                playTogether(inFromBelow, inFade)
                                start()
                            }
                        } catch (_: Exception) {}
                    }
                })
                start()
            }
        } catch (_: Exception) {
            setMarqueeText(nextText)
        }
    }

    // ========== 跑马灯高级特效（Shader 渐变 + 进场动画） ==========
    private var marqueeGradient: LinearGradient? = null
    private var marqueeGradientMatrix: Matrix? = null
    /**
     * Infinite animator that moves the gradient; its isRunning state is what setMarqueeText checks
     * to decide whether the gradient needs starting.
     */
    private var marqueeGradientAnimator: ValueAnimator? = null
    /**
     * Pending retry for a view that had no width yet; held so it can be removed once the shader is
     * applied or the gradient is stopped.
     */
    private var marqueeGradientLayoutListener: View.OnLayoutChangeListener? = null
    // “更新可用 / 版本状态”跑马灯首次显示前保持透明，待渐变动画启动再显示，避免先黑后彩的闪烁
    private var marqueeAwaitingFirstShader: Boolean = false

    /**
     * Removes and forgets the pending layout listener; it does nothing when none is registered.
     */
    private fun removeMarqueeGradientLayoutListener() {
        try {
            marqueeGradientLayoutListener?.let {
                versionUpdateMarquee.removeOnLayoutChangeListener(it)
                marqueeGradientLayoutListener = null
            }
        } catch (_: Exception) {}
    }

    /**
     * 在跑马灯已有宽度时应用渐变着色器并启动渐变动画；宽度未就绪时返回 false。
     */
    private fun applyMarqueeGradientIfReady(): Boolean {
        // The gradient spans exactly the view width w and mirrors beyond it. The animator shifts
        // it from 0 to w over 5 s and restarts, so with w = 600 px it moves 120 px per second.
        // Each successful call builds a new gradient, matrix and animator and cancels the earlier
        // animator.
        return try {
            val w = versionUpdateMarquee.width
            // 宽度为 0 时无法创建着色器，等待布局完成后重试
            if (w <= 0) return false
            // 绚丽配色：珊瑚红 -> 紫色 -> 亮蓝 -> 黑色 -> 亮蓝 -> 紫色 -> 珊瑚红（无缝衔接）
            // 使用镜像模式实现平滑的无缝连接，确保起点和终点颜色一致
            val colors = intArrayOf(
                Color.parseColor("#FF5252"), // 珊瑚红
                Color.parseColor("#9C27B0"), // 亮紫色
                Color.parseColor("#2196F3"), // 亮蓝色
                Color.parseColor("#000000"), // 黑色
                Color.parseColor("#2196F3"), // 亮蓝色
                Color.parseColor("#9C27B0"), // 亮紫色
                Color.parseColor("#FF5252")  // 珊瑚红（与第一个颜色相同，确保无缝连接）
            )
            // 先创建并设置着色器，再启动渐变动画，避免“先黑闪一帧再渐变”
            marqueeGradient = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR)
            marqueeGradientMatrix = Matrix()

            // 立即应用静态渐变着色器，确保第一帧就显示渐变效果（不等待动画）
            versionUpdateMarquee.paint.shader = marqueeGradient

            // 处理可能存在的重复动画（例如窗口尺寸变化后重试）
            marqueeGradientAnimator?.cancel()
            marqueeGradientAnimator = ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                duration = 5000L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                // dx 从 0 到 w 平移渐变，形成流动效果
                addUpdateListener { animation ->
                    val dx = animation.animatedValue as Float
                    // One matrix is reused for every frame; invalidate makes the TextView redraw
                    // with the shifted shader.
                    marqueeGradientMatrix?.setTranslate(dx, 0f)
                    marqueeGradient?.setLocalMatrix(marqueeGradientMatrix)
                    versionUpdateMarquee.invalidate()
                }
            }
            marqueeGradientAnimator?.start()

            // 文字已“上屏且有颜色”，可以安全显示了
            if (marqueeAwaitingFirstShader) {
                // Only the first-show path hid the text, so alpha is restored only when that flag
                // is set.
                marqueeAwaitingFirstShader = false
                versionUpdateMarquee.alpha = 0.9f
            }
            true
        } catch (_: Exception) {
            // 避免卡在隐藏状态
            marqueeAwaitingFirstShader = false
            versionUpdateMarquee.alpha = 0.9f
            false
        }
    }

    /**
     * Posts to the view's queue, then applies the shader at once if the view has width. Otherwise
     * it registers a layout listener that retries on each layout until a width appears and then
     * removes itself. The earlier listener is removed in both cases, so at most one is registered.
     */
    private fun startMarqueeGradient() {
        // 先取消旧监听避免重复添加
        versionUpdateMarquee.post {
            try {
                // 如果已经有尺寸，直接应用；否则注册布局监听，待首次布局完成再应用
                if (applyMarqueeGradientIfReady()) {
                    removeMarqueeGradientLayoutListener()
                } else {
                    removeMarqueeGradientLayoutListener()
                    val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        if (applyMarqueeGradientIfReady()) {
                            removeMarqueeGradientLayoutListener()
                        }
                    }
                    marqueeGradientLayoutListener = listener
                    versionUpdateMarquee.addOnLayoutChangeListener(listener)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Besides cancelling the animator, it clears the shader from the TextView's paint and
     * invalidates, so the text draws in its normal colour; removing the layout listener also stops
     * a pending first-shader retry.
     */
    private fun stopMarqueeGradient() {
        try {
            removeMarqueeGradientLayoutListener()
            marqueeGradientAnimator?.cancel()
            marqueeGradientAnimator = null
            marqueeGradientMatrix = null
            marqueeGradient = null
            versionUpdateMarquee.paint.shader = null
            versionUpdateMarquee.invalidate()
        } catch (_: Exception) {}
    }
    
    /**
     * 用户数据变更监听器
     */
    interface OnUserDataChangedListener {
        /**
         * 用户名变更
         */
        fun onUserNameChanged(name: String)
        
        /**
         * 用户签名变更
         */
        fun onUserSignatureChanged(signature: String)
        
        /**
         * 头像点击
         */
        fun onAvatarClick()
        
        /**
         * 用户数据保存
         */
        fun onUserDataSaved(dataType: UserDataType, value: String)
    }
    
    // 长度限制与节流
    private val MAX_USERNAME_LENGTH = 10
    /**
     * Both limits are counted in Unicode code points through charCount, so an emoji stored as a
     * surrogate pair counts as one.
     */
    private val MAX_SIGNATURE_LENGTH = 30
    private val OVER_LIMIT_TOAST_DEBOUNCE_MS = 1500L
    /**
     * Each field keeps its own last-toast time; an over-limit toast within 1500 ms of the previous
     * one for the same field is dropped, e.g. attempts at 0 ms and 1000 ms show one toast.
     */
    private var lastUsernameOverLimitToastAtMs: Long = 0L
    private var lastSignatureOverLimitToastAtMs: Long = 0L
    
    // 问候语定时刷新（无需感知 App 启动/后台回到前台）
    private val greetingRefreshHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending greeting update so stopGreetingRefresh can remove it.
     */
    private var greetingRefreshRunnable: Runnable? = null
    
    // 组件视图
    private lateinit var avatar: ShapeableImageView
    private lateinit var greetingPrefix: TextView
    private lateinit var userNameText: TextView
    private lateinit var userNameEdit: EditText
    private lateinit var userSignatureText: TextView
    private lateinit var userSignatureEdit: EditText
    /**
     * Kotlin runs property initialisers and init in declaration order, so every handler and field
     * above is ready before init reaches updateVersionMarquee, and this view is assigned in init
     * before that call.
     */
    private lateinit var versionUpdateMarquee: TextView
    // 在构造函数中注册应用更新状态广播和组件可见性偏好监听
    private var appUpdateReceiver: BroadcastReceiver? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * because the same instance is needed to unregister it on detach.
     */
    private var componentPrefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    
    // 数据监听器
    private var onUserDataChangedListener: OnUserDataChangedListener? = null
    
    // 编辑状态管理
    private var isEditable = false
    
    // 临时变量
    private var tempName = "朋友"
    /**
     * Same text the signature focus listener treats as a placeholder to clear and restore.
     */
    private var tempSignature = "赴时光之约 · 柔声轻唤 · 伴你同行 🌿"
    /**
     * Stored by setUserData; the avatar image itself is set directly there.
     */
    private var tempAvatarUri: Uri? = null

    
    /**
     * Order matters: views are looked up before updateGreeting and updateVersionMarquee touch
     * them. Listeners are registered here, so the first onAttachedToWindow finds non-null fields
     * and does not register twice.
     */
    init {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_card, this, true)

        // 让头部内容与状态栏保持足够间距，避免遮挡
        val profileHeroHeader = findViewById<View>(R.id.profile_hero_header)
        if (profileHeroHeader != null) {
            // Padding is applied only when the inflated layout contains that header view.
            val marginPx = resources.getDimensionPixelSize(R.dimen.main_tab_hero_status_content_padding)
            StatusBarInsets.applyTopPadding(profileHeroHeader, marginPx)
        }

        // 初始化视图
        avatar = findViewById(R.id.avatar)
        greetingPrefix = findViewById(R.id.greeting_prefix)
        userNameText = findViewById(R.id.user_name_text)
        userNameEdit = findViewById(R.id.user_name_edit)
        userSignatureText = findViewById(R.id.user_signature_text)
        userSignatureEdit = findViewById(R.id.user_signature_edit)
        versionUpdateMarquee = findViewById(R.id.version_update_marquee)
        
        // 确保头像为方形圆角，不显示描边
        // 获取圆角半径
        val cornerRadius = resources.getDimension(R.dimen.avatar_corner_radius)
        // 设置所有角为圆角
        avatar.shapeAppearanceModel = avatar.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(cornerRadius)
            .build()
        // 移除描边
        avatar.strokeWidth = 0f
        avatar.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
        // 移除可能存在的选择器效果，避免点击时出现蓝色描边
        avatar.foreground = null
        // 用户名加粗
        userNameText.setTypeface(null, Typeface.BOLD)
        userNameEdit.setTypeface(null, Typeface.BOLD)
        
        // 设置默认头像
        avatar.setImageResource(R.drawable.avatar)
        
        // 显示基于时间的问候语
        updateGreeting()

        // 初始加载跑马灯
        updateVersionMarquee()

        // Registration here means broadcasts can refresh the banner even before the view is first
        // attached.
        registerStatusListeners()

        // 设置文本监听器
        setupTextWatchers()
        
        // 添加焦点监听器，处理从编辑模式退出的情况
        setupFocusListeners()
        
        // 初始化为非编辑状态
        setEditable(false)
    }
    
    /**
     * 设置数据监听器
     */
    fun setOnUserDataChangedListener(listener: OnUserDataChangedListener) {
        // Only one listener is kept; a later call replaces the earlier one, and edits made with no
        // listener set are not reported.
        this.onUserDataChangedListener = listener
    }

    /**
     * 只读点击场景：
     * - 不改变原有编辑逻辑；
     * - 仅把外部传入的点击行为防抖后转发出去；
     * - 传入 null 时清除监听。
     */
    fun setReadOnlyClickHandlers(
        onNameClick: (() -> Unit)? = null,
        onSignatureClick: (() -> Unit)? = null,
        onAvatarClick: (() -> Unit)? = null
    ) {
        // Each view becomes clickable only when a handler is given, and focusability is turned off
        // either way. DebounceUtils gets a 2000 ms window. A later setEditable call resets the
        // avatar's clickability and listener, replacing the handler set here.
        try {
            // 名称
            userNameText.isClickable = onNameClick != null
            userNameText.isFocusable = false
            if (onNameClick != null) {
                DebounceUtils.setOnClickListener(userNameText, 2000L) { onNameClick() }
            } else {
                userNameText.setOnClickListener(null)
            }

            // 签名
            userSignatureText.isClickable = onSignatureClick != null
            userSignatureText.isFocusable = false
            if (onSignatureClick != null) {
                DebounceUtils.setOnClickListener(userSignatureText, 2000L) { onSignatureClick() }
            } else {
                userSignatureText.setOnClickListener(null)
            }

            // 头像
            avatar.isClickable = onAvatarClick != null
            avatar.isFocusable = false
            if (onAvatarClick != null) {
                DebounceUtils.setOnClickListener(avatar, 2000L) { onAvatarClick() }
            } else {
                avatar.setOnClickListener(null)
            }
        } catch (_: Exception) {}
    }

    /**
     * 设置组件为可编辑模式
     */
    fun setEditable(editable: Boolean) {
        // Admin state comes from a cached check that falls back to non-admin on error. An admin
        // keeps the read-only name even in edit mode, while the signature always switches to its
        // input field.
        isEditable = editable
        // 管理员固定名称：若当前为管理员，则强制该卡片的名字不可编辑
        val isAdmin = try { AdminRoleManager.isAdminCached(context) } catch (_: Exception) { false }
        val nameEditable = editable && !isAdmin
        
        if (editable) {
            // 非管理员才切换成名字输入框；管理员保持只读但显示映射后的名称
            if (nameEditable) {
                userNameText.visibility = GONE
                userNameEdit.visibility = VISIBLE
            } else {
                userNameText.visibility = VISIBLE
                userNameEdit.visibility = GONE
                // 管理员名称显示需要按当前语言脚本（简/繁体）动态刷新
                refreshLocalizedDisplay()
            }
            
            // 签名始终从只读切换到输入框
            userSignatureText.visibility = GONE
            userSignatureEdit.visibility = VISIBLE
            
            userNameEdit.setTypeface(null, Typeface.BOLD)
            
            // 使头像可交互
            avatar.isClickable = true
            avatar.isFocusable = true
            // With no listener set, the click does nothing.
            avatar.setOnClickListener {
                onUserDataChangedListener?.onAvatarClick()
            }
        } else {
            // 切换回文本显示
            userNameText.visibility = VISIBLE
            userNameEdit.visibility = GONE
            userSignatureText.visibility = VISIBLE
            userSignatureEdit.visibility = GONE
            
            // 用户名加粗
            userNameText.setTypeface(null, Typeface.BOLD)
            
            // 非可编辑状态下，不允许头像交互
            avatar.isClickable = false
            // Leaving edit mode clears the avatar listener, including one installed by
            // setReadOnlyClickHandlers.
            avatar.isFocusable = false
            avatar.setOnClickListener(null)
        }
    }
    
    /**
     * 设置用户数据（更新原始数据与UI）
     */
    fun setUserData(name: String, signature: String, avatarUri: Uri?) {
        // 缓存原始值
        tempName = AdminRoleManager.getDisplayUserName(context, name)
        // These cached values feed refreshLocalizedDisplay and are what the focus listeners
        // compare new input against. The name is cached in the display form returned by
        // AdminRoleManager, not as the raw argument.
        tempSignature = signature
        tempAvatarUri = avatarUri

        // 按当前语言脚本（简/繁体）刷新姓名 UI（包含管理员固定名称）
        refreshLocalizedDisplay()
        
        // 设置头像
        if (avatarUri != null) {
            try {
                // 先清除，避免图片缓存
                avatar.setImageDrawable(null)
                avatar.invalidate()
                avatar.setImageURI(avatarUri)
            } catch (e: Exception) {
                // If loading the URI throws, the bundled default avatar is shown instead.
                avatar.setImageResource(R.drawable.avatar)
            }
        } else {
            avatar.setImageResource(R.drawable.avatar)
        }
    }

    /**
     * 管理员激活/恢复时：刷新姓名展示，不改变 SharedPreferences 的原始存储值。
     * 由广播 ACTION_SYNC_USER_STATUS(reason=admin_role_updated) 触发。
     */
    private fun refreshAdminDisplayName() {
        // Reads the stored raw name (default 朋友) from UserInfoPrefs instead of tempName, maps it
        // through AdminRoleManager and re-renders. In edit mode setEditable(true) runs again so
        // the name field's visibility follows the new admin state.
        try {
            val prefs = context.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
            val rawName = prefs.getString("user_name", "朋友") ?: "朋友"
            tempName = AdminRoleManager.getDisplayUserName(context, rawName)
            refreshLocalizedDisplay()

            // 如果当前处于编辑模式，也要同步更新输入框文本
            if (isEditable) {
                // 复用现有编辑态切换逻辑，保证 UI 一致性
                setEditable(true)
            }
        } catch (e: Exception) {
            LogUtils.e("UserInfoCardComponent", "刷新管理员展示名失败", e)
        }
    }

    /**
     * 刷新当前组件内文本的中文脚本（简/繁体）。
     *
     * - 同时重新应用字重和问候语/用户名等特殊逻辑。
     */
    fun refreshLocalizedDisplay() {
        // Clears script tags, then re-sets the greeting, name and signature from tempName and
        // tempSignature, so the read-only and edit views always show the same cached text;
        // failures from the final style pass are ignored.
        ChineseScriptUtil.clearScriptTags(this)

        // 问候语从静态 XML 文本转换为当前脚本
        updateGreeting()

        // 管理员/名称相关文本
        ChineseScriptUtil.setStyledText(userNameText, context, tempName)
        ChineseScriptUtil.setStyledText(userNameEdit, context, tempName)
        userNameText.setTypeface(null, Typeface.BOLD)
        userNameEdit.setTypeface(null, Typeface.BOLD)

        // 个性签名
        ChineseScriptUtil.setStyledText(userSignatureText, context, tempSignature)
        ChineseScriptUtil.setStyledText(userSignatureEdit, context, tempSignature)

        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(this, context)
        } catch (_: Exception) {}
    }
    
    /**
     * 更新问候语显示
     * 动态切换问候文字，实现拟人化交互体验
     */
    private fun updateGreeting() {
        // Uses the device's local hour; called from init, from refreshLocalizedDisplay and at each
        // scheduled boundary.
        val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        
        val greeting = getGreetingForHour(hourOfDay)
        greetingPrefix.text = cs(greeting)
    }
    
    /**
     * 根据小时称呼
     * 0-4时：夜深了~
     * 4-6时：凌晨了~
     * 6-9时：早上好~
     * 9-12时：上午好~
     * 12-13时：中午好~
     * 13-18时：下午好~
     * 18-20时：傍晚了~
     * 20-24时：晚上好~
     */
    private fun getGreetingForHour(hourOfDay: Int): String {
        // Ranges are inclusive and cover 0 to 23 without gaps: hour 12 alone is midday, and 20 to
        // 23 fall to the else branch.
        return when {
            hourOfDay in 0..3 -> "夜深了~"
            hourOfDay in 4..5 -> "凌晨了~"
            hourOfDay in 6..8 -> "早上好~"
            hourOfDay in 9..11 -> "上午好~"
            hourOfDay == 12 -> "中午好~"
            hourOfDay in 13..17 -> "下午好~"
            hourOfDay in 18..19 -> "傍晚了~"
            else -> "晚上好~"  // 20-24点
        }
    }
    
    /**
     * 计算距离下一次问候语变化的延迟时间（毫秒）
     * 时间节点：0(24点), 4, 6, 9, 12, 13, 18, 20
     */
    private fun computeNextGreetingChangeDelayMs(): Long {
        // Picks the first boundary strictly after the current hour. At 14:30 the next is 18, so
        // the delay is 3 h 30 min = 12,600,000 ms. At 21:10 the next is 24, which becomes 00:00
        // the following day. The result is at least 1000 ms, so a boundary hit exactly never
        // re-posts with zero delay.
        val now = Calendar.getInstance()
        val currentHour = now.get(Calendar.HOUR_OF_DAY)
        
        // 定义时间节点（包含0点作为新的一天开始）
        val changePoints = intArrayOf(4, 6, 9, 12, 13, 18, 20, 24)
        
        // 找到下一个变化点
        val nextChangePoint = changePoints.firstOrNull { it > currentHour } ?: 24
        
        // 计算下一个变化点的时间
        val nextChange = Calendar.getInstance()
        if (nextChangePoint == 24) {
            // 如果是24点，设置为明天0点
            nextChange.add(Calendar.DAY_OF_YEAR, 1)
            nextChange.set(Calendar.HOUR_OF_DAY, 0)
        } else {
            nextChange.set(Calendar.HOUR_OF_DAY, nextChangePoint)
        }
        nextChange.set(Calendar.MINUTE, 0)
        nextChange.set(Calendar.SECOND, 0)
        nextChange.set(Calendar.MILLISECOND, 0)
        
        val delay = nextChange.timeInMillis - now.timeInMillis
        // 确保至少1秒后执行
        return delay.coerceAtLeast(1000L)
    }
    
    /**
     * 启动问候语定时刷新
     * 只在时间节点变化时更新，不使用分钟轮询
     */
    private fun startGreetingRefresh() {
        // Called from onAttachedToWindow; stopping first means repeated attaches never leave two
        // chains of greeting updates.
        stopGreetingRefresh()
        // 立即更新一次
        updateGreeting()
        // 调度下一次检查
        scheduleNextGreetingRefresh()
    }
    
    /**
     * 调度下一次问候语变化检查
     */
    private fun scheduleNextGreetingRefresh() {
        // Each run creates a new runnable before posting, so greetingRefreshRunnable always names
        // the pending one that stopGreetingRefresh removes.
        greetingRefreshRunnable = Runnable {
            updateGreeting()
            // 调度下一次变化
            scheduleNextGreetingRefresh()
        }
        
        // 计算到下一个时间节点的延迟
        val delay = computeNextGreetingChangeDelayMs()
        greetingRefreshHandler.postDelayed(greetingRefreshRunnable!!, delay)
    }
    
    /**
     * 停止问候语定时刷新
     */
    private fun stopGreetingRefresh() {
        greetingRefreshRunnable?.let { 
            greetingRefreshHandler.removeCallbacks(it) 
        }
        greetingRefreshRunnable = null
    }
    
    /**
     * 处理超限提示（带节流）
     */
    private fun showUsernameOverLimitToast() {
        // Throttled per field through lastUsernameOverLimitToastAtMs; see the 1500 ms window
        // above.
        val now = System.currentTimeMillis()
        if (now - lastUsernameOverLimitToastAtMs < OVER_LIMIT_TOAST_DEBOUNCE_MS) return
        lastUsernameOverLimitToastAtMs = now
        Toast.makeText(context, cs("用户名最多支持" + MAX_USERNAME_LENGTH + "个汉字"), Toast.LENGTH_SHORT).show()
    }
    
    private fun showSignatureOverLimitToast() {
        val now = System.currentTimeMillis()
        if (now - lastSignatureOverLimitToastAtMs < OVER_LIMIT_TOAST_DEBOUNCE_MS) return
        lastSignatureOverLimitToastAtMs = now
        Toast.makeText(context, cs("个性签名最多支持" + MAX_SIGNATURE_LENGTH + "个汉字"), Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Counts code points, not UTF-16 chars: 🌿 is 2 chars but 1 code point.
     */
    private fun charCount(str: String): Int {
        return str.codePointCount(0, str.length)
    }
    
    private fun truncateByCodePoint(str: String, maxCodePoints: Int): String {
        if (charCount(str) <= maxCodePoints) return str
        // offsetByCodePoints gives the char index after maxCodePoints code points, so a surrogate
        // pair is never split. For example, 9 letters plus 🌿🌿 (11 code points, 13 chars) becomes 9
        // letters plus 🌿, which is 11 chars.
        val endIndex = str.offsetByCodePoints(0, maxCodePoints)
        return str.substring(0, endIndex)
    }
    
    /**
     * 设置焦点监听器
     */
    private fun setupFocusListeners() {
        // 用户名焦点监听
        userNameEdit.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && isEditable) {
                // Runs only when the name field loses focus in edit mode. Blank input becomes 朋友,
                // input over 10 code points is cut and saved, and otherwise the listener hears
                // only when the trimmed text differs from tempName. In all three cases the
                // read-only name then shows tempName.
                val name = userNameEdit.text.toString().trim()
                if (name.isEmpty()) {
                    userNameEdit.setText(cs("朋友"))
                    tempName = "朋友"
                    onUserDataChangedListener?.onUserNameChanged(tempName)
                    onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                } else {
                    // Like the signature, the name limit counts code points.
                    if (charCount(name) > MAX_USERNAME_LENGTH) {
                        val limited = truncateByCodePoint(name, MAX_USERNAME_LENGTH)
                        userNameEdit.setText(limited)
                        // setSelection takes a char index, so the String length of the cut text
                        // puts the caret at its end.
                        userNameEdit.setSelection(limited.length)
                        tempName = limited
                        showUsernameOverLimitToast()
                        onUserDataChangedListener?.onUserNameChanged(tempName)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                    } else if (name != tempName) {
                        tempName = name
                        onUserDataChangedListener?.onUserNameChanged(tempName)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.USER_NAME, tempName)
                    }
                }
                userNameText.setTypeface(null, Typeface.BOLD)
                userNameEdit.setTypeface(null, Typeface.BOLD)
                userNameText.text = cs(tempName)
            }
        }
        
        // 签名焦点监听
        userSignatureEdit.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (isEditable) {
                // On gaining focus the placeholder is cleared so typing starts in an empty field.
                // On losing focus a blank field gets the placeholder back and it is saved as the
                // signature.
                val defaultSignature = "赴时光之约 · 柔声轻唤 · 伴你同行 🌿"
                if (hasFocus) {
                    val currentText = userSignatureEdit.text.toString()
                    if (currentText == defaultSignature) {
                        userSignatureEdit.setText("")
                    }
                } else {
                    val signature = userSignatureEdit.text.toString().trim()
                    if (signature.isEmpty()) {
                        ChineseScriptUtil.setStyledText(userSignatureEdit, context, defaultSignature)
                        tempSignature = defaultSignature
                        onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                        onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                    } else {
                        // Same limit, cut and notify rules as the name field, but using
                        // MAX_SIGNATURE_LENGTH.
                        if (charCount(signature) > MAX_SIGNATURE_LENGTH) {
                            val limited = truncateByCodePoint(signature, MAX_SIGNATURE_LENGTH)
                            userSignatureEdit.setText(limited)
                            userSignatureEdit.setSelection(limited.length)
                            tempSignature = limited
                            showSignatureOverLimitToast()
                            onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                            onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                        } else if (signature != tempSignature) {
                            tempSignature = signature
                            onUserDataChangedListener?.onUserSignatureChanged(tempSignature)
                            onUserDataChangedListener?.onUserDataSaved(UserDataType.SIGNATURE, tempSignature)
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 设置文本监听器
     */
    private fun setupTextWatchers() {
        // Enforces the limits while typing: over-limit text is cut back and the caret moved to its
        // end. The watcher removes itself around setText, because setText would otherwise call
        // afterTextChanged on it again.
        userNameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && charCount(s.toString()) > MAX_USERNAME_LENGTH) {
                    val truncatedText = truncateByCodePoint(s.toString(), MAX_USERNAME_LENGTH)
                    userNameEdit.removeTextChangedListener(this)
                    userNameEdit.setText(truncatedText)
                    userNameEdit.setSelection(truncatedText.length)
                    userNameEdit.addTextChangedListener(this)
                    showUsernameOverLimitToast()
                }
            }
        })
        
        userSignatureEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && charCount(s.toString()) > MAX_SIGNATURE_LENGTH) {
                    val truncatedText = truncateByCodePoint(s.toString(), MAX_SIGNATURE_LENGTH)
                    userSignatureEdit.removeTextChangedListener(this)
                    userSignatureEdit.setText(truncatedText)
                    userSignatureEdit.setSelection(truncatedText.length)
                    userSignatureEdit.addTextChangedListener(this)
                    showSignatureOverLimitToast()
                }
            }
        })
    }
    
    /**
     * 切换编辑模式
     */
    fun toggleEditMode(isEditable: Boolean) {
        // Unlike setEditable, this only swaps the name views and shows or hides the keyboard; the
        // signature fields and avatar click stay as they are, and the admin check is not made.
        this.isEditable = isEditable
        editModeSwitch(isEditable)
    }

    /**
     * 辅助方法：执行编辑模式切换逻辑
     */
    private fun editModeSwitch(isEditable: Boolean) {
        if (isEditable) {
            // 切换到输入框模式
            userNameText.visibility = GONE
            userNameEdit.visibility = VISIBLE
            // Puts tempName into the input without script conversion, then requests focus so
            // showSoftInput has a focused target.
            userNameEdit.setText(tempName)
            userNameEdit.requestFocus()
            // 显示键盘
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(userNameEdit, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // 切换回文本显示模式
            userNameText.visibility = VISIBLE
            userNameEdit.visibility = GONE
            userNameText.text = cs(tempName)
            // 用户名加粗
            userNameText.setTypeface(null, Typeface.BOLD)
            userNameEdit.setTypeface(null, Typeface.BOLD)
            // 隐藏键盘
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the name field's window token; if the field is not attached, the token is null.
            imm.hideSoftInputFromWindow(userNameEdit.windowToken, 0)
        }
    }
    
    /**
     * 注册状态广播与组件可见性偏好监听；init 时注册，分离（onDetachedFromWindow 注销）后重新附加时再注册
     */
    private fun registerStatusListeners() {
        // 注册应用更新状态广播，收到后立即刷新跑马灯提示内容
        try {
            // Every listed action ends in updateVersionMarquee; ACTION_SYNC_USER_STATUS with
            // reason admin_role_updated first refreshes the displayed name.
            val filter = IntentFilter().apply {
                addAction("com.renvoro.alarm.ACTION_APP_UPDATE_STATUS_CHANGED")
                addAction("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
                addAction("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                addAction("com.renvoro.alarm.ACTION_USER_STATUS_CHANGED")
                addAction("com.renvoro.alarm.ACTION_APP_UPDATE_CHECKED")
            }
            appUpdateReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    when (intent?.action) {
                        "com.renvoro.alarm.ACTION_USER_STATUS_CHANGED" -> {
                            // 用户状态变化广播：立即刷新跑马灯，确保新用户优惠/更新状态能及时同步
                            LogUtils.i("UserInfoCardComponent", "收到用户状态变化广播，立即刷新跑马灯")
                            updateVersionMarquee()
                        }
                        "com.renvoro.alarm.ACTION_SYNC_USER_STATUS" -> {
                            // 当原因是 admin_role_updated（从服务器同步了管理员状态）时，
                            // 立即更新管理员展示名
                            val reason = intent.getStringExtra("reason")
                            if (reason == "admin_role_updated") {
                                refreshAdminDisplayName()
                            }
                            updateVersionMarquee()
                        }
                        else -> {
                            // 其他广播（应用更新状态变化、版本检查完成等）：刷新跑马灯
                            updateVersionMarquee()
                        }
                    }
                }
            }
            // From API 33 the RECEIVER_NOT_EXPORTED flag is passed, so these actions are only
            // delivered when sent from inside this app.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                    appUpdateReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(appUpdateReceiver, filter)
            }
        } catch (_: Exception) {}

        // 监听组件可见性偏好变化（华为/荣耀、OPPO、vivo 电池卡片开关）
        try {
            val compPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            // Only the three battery-card keys trigger a rebuild; changes to any other key in
            // ComponentVisibilityPrefs are ignored.
            componentPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                when (key) {
                    // 华为/荣耀电池
                    // OPPO 电池
                    // vivo 电池
                    "show_huawei_battery_card",
                    "show_oppo_battery_card",
                    "show_vivo_battery_card" -> try { updateVersionMarquee() } catch (_: Exception) {}
                }
            }
            compPrefs.registerOnSharedPreferenceChangeListener(componentPrefsListener)
        } catch (_: Exception) {}
    }

    /**
     * 在组件从窗口移除时释放刷新、动画与监听资源
     */
    override fun onDetachedFromWindow() {
        // 停止问候语刷新
        stopGreetingRefresh()
        // 停止跑马灯轮播
        marqueeAwaitingFirstShader = false
        // Clearing the first-shader flag and stopping rotation, gradient, end refresh and ticker
        // leaves no callback posted on the main looper that would touch this view after detach.
        stopMarqueeRotation()
        // 停止跑马灯高级特效、移除布局监听
        stopMarqueeGradient()
        // 取消折扣窗口结束时的精确刷新
        cancelDiscountWindowEndRefresh()
        stopDiscountRemainTicker()
        // 注销广播与监听
        try {
            // Both fields are set back to null after unregistering; onAttachedToWindow uses that
            // null state to decide whether to register again.
            appUpdateReceiver?.let { context.unregisterReceiver(it); appUpdateReceiver = null }
            componentPrefsListener?.let {
                val compPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                compPrefs.unregisterOnSharedPreferenceChangeListener(it)
                componentPrefsListener = null
            }
        } catch (_: Exception) {}
        
        super.onDetachedFromWindow()
    }
    
    /**
     * 在组件附加到窗口时启动问候语定时刷新
     */
    override fun onAttachedToWindow() {
        // Registers again only when both fields are null. Detach leaves them null, but init leaves
        // them set, so the first attach does not register twice. marqueeMessages is emptied so the
        // rebuild counts as a change: it restarts at index 0 and keeps the text hidden until the
        // gradient is ready.
        super.onAttachedToWindow()
        // 分离时已注销广播与偏好监听，重新附加时再注册
        if (appUpdateReceiver == null && componentPrefsListener == null) registerStatusListeners()
        // 分离时已停止轮播、渐变与倒计时，清空旧文案以强制重新启动
        marqueeMessages = emptyList()
        updateVersionMarquee()
        // 启动问候语刷新
        startGreetingRefresh()
    }
}
