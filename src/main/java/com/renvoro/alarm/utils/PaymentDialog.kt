/*
 * Shows a modal payment prompt, works out a discounted activation price, and starts WeChat, Alipay
 * or QR checkout from it. The companion object holds process-wide state: whether a prompt is up,
 * which instance owns it, when it was last dismissed, and a session flag that clears itself after
 * a timer. Each instance first loads the device-bind status from SharedPreferences. A background
 * POST then refreshes cachedHasBindDevice and redraws the price, and that value picks the price
 * tier in getCurrentPayAmount and the two price-display helpers. A pay click can pass through
 * email binding and a bind check before processPurchase closes the prompt and opens the method
 * chooser. Order matters in show(): flags are set, the dialog is built and stored in dialog, a
 * dismiss listener is attached, and only then is it shown and the countdown started.
 */
package com.renvoro.alarm.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.alarm.R
import com.renvoro.alarm.payment.AlipayHelper
import com.renvoro.alarm.payment.PaymentCallback
import com.renvoro.alarm.payment.PaymentMethodDialog
import com.renvoro.alarm.payment.QRPaymentDialog
import com.renvoro.alarm.payment.WeChatPayHelper
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 付款对话框
 * 管理与付款相关的UI弹窗
 */
class PaymentDialog(private val context: Context) {

    /**
     * Everything declared here is static, so the flags and timers are shared by every
     * PaymentDialog in the process. That is how one instance can tell that another already has a
     * prompt on screen, and how dismissAll() can close a prompt it did not create.
     */
    companion object {
        /**
         * Checked only by show(), not by showFromButton(). If the last dismissal was at t=100000
         * ms, a request at t=150000 gives 50000 < 60000 and is dropped without a log line; a
         * request at t=160000 gives exactly 60000 and passes.
         */
        private const val MIN_DIALOG_INTERVAL = 60000L // 1分钟冷却时间，避免频繁弹出
        /**
         * Delay before an automatic re-show. It is used when the user cancels email binding, and
         * when "later" is tapped with a device already bound. Because it equals
         * MIN_DIALOG_INTERVAL, the re-show lands just outside the cooldown started by that same
         * dismissal.
         */
        private const val LATER_BUTTON_DELAY = 60000L // "再说"按钮延后时间：1分钟
        /**
         * Written only by the dismiss listeners installed in show() and showFromButton(). It
         * starts at 0, so the first show() passes the cooldown because the current epoch time is
         * far above 60000.
         */
        private var lastDismissTime = 0L // 记录上次关闭时间
        /**
         * Set to true before the dialog is built, so a second request made while the first is
         * still being set up is rejected. Cleared by the dismiss listener, dismiss(),
         * resetShowingFlag() and the early-return and error paths of the show methods.
         */
        private var isShowingDialog = false // 标记是否正在显示对话框
        /**
         * Bound to the main looper, so the session-reset runnable always runs on the UI thread,
         * whichever thread called markShownInSession().
         */
        private val resetHandler = Handler(Looper.getMainLooper()) // 会话重置Handler
        private var resetSessionRunnable: Runnable? = null // 会话重置任务
        /**
         * Window after the last show() during which hasShownInSession() reports true to outside
         * callers.
         */
        private const val SESSION_RESET_DELAY = 60000L // 60秒后允许再次自动弹出
        /**
         * Lets the static dismissAll() and isReallyShowing() reach the live instance and its
         * private dialog field. It is assigned in both show methods and cleared wherever
         * isShowingDialog is cleared.
         */
        private var currentDialogInstance: PaymentDialog? = null // 当前显示的对话框实例，用于自动关闭

        /**
         * 检查用户是否在当前会话中看到过激活软件弹窗（供外部调用）
         */
        fun hasShownInSession(): Boolean = hasShownInCurrentSession

        /**
         * 标记用户已看到激活软件弹窗（进入会话状态）
         */
        private fun markShownInSession() {
            // Only show() calls this, after dialog.show(); showFromButton() does not touch the
            // session flag.
            hasShownInCurrentSession = true
            // Cancelling first restarts the timer, so the flag clears SESSION_RESET_DELAY after
            // the most recent show, not the first. For example, shows at t=0 and t=40 s keep it
            // true until t=100 s.
            cancelResetSessionTask()
            resetSessionRunnable = Runnable {
                hasShownInCurrentSession = false
                LogUtils.d("PaymentDialog", "会话标记已重置，允许再次自动弹出激活软件弹窗")
            }
            // The !! cannot fail here because the runnable was assigned just above on the same
            // thread.
            resetHandler.postDelayed(resetSessionRunnable!!, SESSION_RESET_DELAY)
        }

        /**
         * 取消会话重置任务
         */
        private fun cancelResetSessionTask() {
            // removeCallbacks only drops a pending run; a runnable that has already run has
            // nothing left to remove.
            resetSessionRunnable?.let {
                resetHandler.removeCallbacks(it)
            }
            resetSessionRunnable = null
        }

        /**
         * Declared after the functions that use it. That is fine in a companion object, because
         * those functions read the property at call time, after initialisation.
         */
        private var hasShownInCurrentSession = false // 当前会话是否已显示过

        /**
         * 检查是否有对话框正在显示
         */
        fun isDialogShowing(): Boolean = isShowingDialog

        /**
         * 重置显示标志位
         */
        fun resetShowingFlag() {
            // Clears bookkeeping only and does not close any dialog. Callers use it when the flag
            // no longer matches what is on screen.
            isShowingDialog = false
            currentDialogInstance = null
        }

        /**
         * 检查对话框是否真的在显示（幽灵状态检测）
         * @return true表示对话框真实显示，false表示幽灵状态或未显示
         */
        fun isReallyShowing(): Boolean {
            // Returns true only when the flag is set and the tracked instance's Dialog reports
            // isShowing. With the flag false the result is false. With the flag true but no
            // instance, or a Dialog that is not showing (a stuck flag), it resets the flags and
            // returns false, so the next show attempt can go ahead.
            val isSystemShowing = isShowingDialog && currentDialogInstance?.dialog?.isShowing == true
            val isFlagTrue = isShowingDialog

            // 幽灵状态检测：标记为true但实际未显示
            if (isFlagTrue && !isSystemShowing) {
                // Reached when, for example, an early return left the flag set or the window was
                // torn down without the dismiss listener running.
                LogUtils.w("PaymentDialog", "检测到幽灵显示状态(标记=true但Dialog未显示),自动复位")
                resetShowingFlag()
                return false
            }

            return isSystemShowing
        }

        /**
         * 自动关闭弹窗（用户状态变更为无需付费时调用）
         */
        fun dismissAll() {
            // Closes whatever prompt the static state points at, for use when payment is no longer
            // required. Any exception still ends in resetShowingFlag(), so the flag cannot stay
            // stuck at true.
            try {
                // 关闭当前对话框
                if (isShowingDialog && currentDialogInstance != null) {
                    LogUtils.d("PaymentDialog", "自动关闭付费弹窗：用户状态已变更为无需付费")
                    // The instance dismiss() clears isShowingDialog itself and also fires the
                    // Dialog's dismiss listener, which records lastDismissTime. An automatic close
                    // therefore still starts the 60-second cooldown.
                    currentDialogInstance?.dismiss()
                    currentDialogInstance = null
                }

                // 强制复位显示标记，避免幽灵状态
                if (isShowingDialog) {
                    // Covers a flag that is true while currentDialogInstance is null, which the
                    // branch above skips.
                    LogUtils.w("PaymentDialog", "dismissAll 后仍处于显示中状态，强制复位标记")
                    resetShowingFlag()
                }
            } catch (e: Exception) {
                LogUtils.e("PaymentDialog", "自动关闭弹窗时出错: ${e.message}", e)
                // 出错也强制复位，避免锁死
                resetShowingFlag()
            }
        }
    }

    private val TAG = "PaymentDialog"
    /**
     * Shared manager that answers paid, user-type, skip and temporary-activation questions and
     * stores order info.
     */
    private val paymentManager = PaymentManager.getInstance(context)
    private val deviceInfoManager = DeviceInfoManager(context) // 设备信息管理器

    // 使用 lazy 延迟初始化支付 Helper
    private val weChatPayHelper by lazy { 
        // The WeChat helper is fetched and init(context) is called on first access, which happens
        // only inside processWechatPayment. A prompt the user never pays from never initialises
        // it.
        WeChatPayHelper.getInstance().also { helper ->
            helper.init(context)
        }
    }

    /**
     * Created lazily on first use in processAlipayPayment.
     */
    private val alipayHelper by lazy { AlipayHelper() }
    /**
     * Main-thread handler used by the email-bind callbacks to go back to the UI thread after the
     * blocking bind check, and to schedule delayed re-shows.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * The dialog this instance manages. It is null until show()/showFromButton() stores it and is
     * set back to null by dismiss(). updatePriceDisplay, updateUIWithLatestData and the preload
     * refresh all read it and do nothing while it is null.
     */
    private var dialog: Dialog? = null
    private var updateJob: Job? = null // 协程任务用于定期更新
    /**
     * Set to true when "later" is tapped and reset to false during each show.
     */
    private var userClickedLater = false // 标记用户是否点击了"以后再说"
    /**
     * Three states: null means unknown, true or false means a result from the cache or the server.
     * It picks the price tier, and on a pay click a null value makes the click wait for a network
     * check before processPurchase. Background threads write it as well as the main thread.
     */
    private var cachedHasBindDevice: Boolean? = null // 缓存设备绑定状态

    // 简繁转换：根据保存的样式转换可见文本
    private fun convertScript(text: String): String = ChineseScriptUtil.convertText(context, text)

    // === 设备绑定状态持久化（降低首次弹窗延迟）===
    private val PREF_NAME = "payment_dialog_prefs"
    /**
     * Stored as an int rather than a boolean so that "never saved" can be told apart: 1 means
     * bound, 0 means not bound, and the missing default -1 means unknown.
     */
    private val KEY_LAST_KNOWN_BIND_DEVICE = "last_known_bind_device"

    private fun getPrefs(): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Maps 1 to true, 0 to false and anything else, including the -1 default, to null.
     * getBestEffortBindStatusCached falls back to this when the fresher record has expired.
     */
    private fun readLastKnownBindDevice(): Boolean? {
        val v = getPrefs().getInt(KEY_LAST_KNOWN_BIND_DEVICE, -1)
        return when (v) {
            1 -> true
            0 -> false
            else -> null
        }
    }

    /**
     * apply() writes to disk asynchronously, and any exception is swallowed so a storage problem
     * cannot break the show flow.
     */
    private fun saveLastKnownBindDevice(hasBind: Boolean) {
        try {
            getPrefs().edit().putInt(KEY_LAST_KNOWN_BIND_DEVICE, if (hasBind) 1 else 0).apply()
        } catch (e: Exception) {
            // 忽略写入异常
        }
    }

    // 设置图标的点击监听：打开“为什么选择”页面，携带回退 asset
    private fun setupWhyHelpIcon(dialog: Dialog) {
        // If the layout has no ivWhyHelp view, the safe call skips binding and the icon simply
        // does nothing.
        val ico = dialog.findViewById<ImageView>(R.id.ivWhyHelp)
        ico?.setOnClickListener {
            openWhyHelpPage()
        }
    }
    
    // 打开WebView显示"为什么选择【浅夏闹钟】？"页面
    private fun openWhyHelpPage() {
        try {
            // Passes a title run through script conversion, a page URL and a fallback asset name
            // as extras. If startActivity throws, a converted toast is shown instead and the error
            // is logged.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", convertScript("为什么选择【浅夏闹钟】？"))
            intent.putExtra("url", "https://www.vendor.example/app/alarm/php-api/alarm.html")
            intent.putExtra("fallbackAssetPath", "lsummeralarm.html")
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, convertScript("无法打开页面，请稍后重试"), Toast.LENGTH_SHORT).show()
            LogUtils.e(TAG, "打开为什么选择浅夏闹钟页面失败", e)
        }
    }

    /**
     * Resolution order: a fresh server-backed record first, then the last known value, then null.
     * For example, last_check_time 30 minutes ago returns the stored has_bind_device, 2 hours ago
     * falls back to readLastKnownBindDevice(), and an exception yields null.
     */
    private fun getBestEffortBindStatusCached(): Boolean? {
        // 1小时内的设备绑定缓存优先，否则使用上次已知状态
        return try {
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val lastCheck = prefs.getLong("last_check_time", 0)
            val now = System.currentTimeMillis()
            // 60 * 60 * 1000 = 3,600,000 ms, i.e. one hour. A last_check_time of 0 is treated as
            // "never checked" and always goes to the fallback.
            if (lastCheck > 0 && now - lastCheck < 60 * 60 * 1000) { // 1小时内
                prefs.getBoolean("has_bind_device", false)
            } else {
                readLastKnownBindDevice()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 根据服务器回复更新设备绑定SP
     */
    private fun updateDeviceBindPrefsFromServer(hasBind: Boolean, replyDeviceId: String?) {
        // Writes the same keys getBestEffortBindStatusCached reads, so each parsed server reply
        // restarts its one-hour freshness window.
        try {
            val prefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // 记录是否绑定以及最后检查时间，便于状态判断
            editor.putBoolean("has_bind_device", hasBind)
            // A non-empty reply id is stored. An empty id with hasBind=false clears the stored id.
            // An empty id with hasBind=true leaves any earlier id in place.
            if (!replyDeviceId.isNullOrEmpty()) {
                // 返回reply_device_id时才保存
                editor.putString("bind_device_id", replyDeviceId)
            } else if (!hasBind) {
                // 未绑定时清空绑定设备ID
                editor.putString("bind_device_id", "")
            }
            // The check time is written on every call, including unbound replies, so "not bound"
            // is also trusted for an hour.
            editor.putLong("last_check_time", System.currentTimeMillis())
            editor.apply()
        } catch (e: Exception) {
            // 忽略持久化异常
        }
    }
    
    /**
     * 显示付款对话框
     * @param paymentCallback 付款回调，返回付款结果
     */
    fun show(paymentCallback: (Boolean) -> Unit = {}) {
        // 统一拦截：如已付费或全员免费，则不弹窗
        try {
            // Gate before anything is built. If the payment-required config says no, or the user
            // has already paid, the call returns silently. An exception in these checks is
            // swallowed and the later checks still run.
            val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            if (paymentManager.isPaid() || isGlobalFree) {
                LogUtils.d(TAG, "状态无需弹窗：已付费=${paymentManager.isPaid()}，全员免费=${isGlobalFree}，拦截显示")
                return
            }
        } catch (_: Exception) { }
        // 检查是否有对话框正在显示
        if (isReallyShowing()) {
            // isReallyShowing() has just cleared any stuck flag, so reaching this line means a
            // live prompt really is on screen.
            LogUtils.d(TAG, "已有对话框正在显示，不再创建新对话框")
            return
        }

        // 检查冷却时间，避免频繁弹出
        val currentTime = System.currentTimeMillis()
        // Unlike showFromButton(), this path enforces the cooldown after any dismissal, including
        // dismissals caused by tapping pay or later.
        if (currentTime - lastDismissTime < MIN_DIALOG_INTERVAL) {
            // 处于冷却期，直接丢弃该次弹窗请求
            return
        }

        // 避免重复弹窗
        if (dialog != null && dialog!!.isShowing) {
            // Per-instance guard on top of the static one: the same PaymentDialog never stacks a
            // second window over its own.
            LogUtils.d(TAG, "对话框实例已在显示中，不再创建新对话框")
            return
        }
        
        try {
            LogUtils.d(TAG, "开始创建付费对话框")
            // The flags are claimed before setup, so every early return below must release them
            // again, as the invalid-Activity branch does.
            isShowingDialog = true
            currentDialogInstance = this

            // 若传入非 Activity Context，尝试解包为 Activity；仍不可用则放弃本次弹窗
            var safeContext: Context? = context
            // A Dialog needs an Activity window token. This loop peels ContextWrapper layers until
            // it finds an Activity; for example, a ContextThemeWrapper around an Activity unwraps
            // to that Activity. An Application's base context is not a ContextWrapper, so the loop
            // stops and the result is null.
            if (safeContext !is Activity) {
                // 逐层解包 ContextWrapper
                var temp: Context? = safeContext
                while (temp is ContextWrapper && temp !is Activity) {
                    temp = temp.baseContext
                }
                safeContext = if (temp is Activity) temp else null
            }
            // A finishing or destroyed Activity would fail when the window is added, so the
            // request is abandoned here. The Dialog is still constructed from the original
            // context; safeContext only serves these checks.
            if (safeContext == null || (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed))) {
                LogUtils.w(TAG, "Activity无效或已销毁，跳过显示付费对话框")
                isShowingDialog = false
                currentDialogInstance = null
                currentDialogInstance = null
                return
            }

            // 优先加载缓存的绑定状态
            try {
                // A cached status is applied before any network work, so the first price drawn
                // already reflects a known binding. It is also copied into the last-known key so
                // it survives once the one-hour record expires. After this,
                // preloadDeviceBindStatusSync starts a background check, but only if the status is
                // still null.
                val cached = getBestEffortBindStatusCached()
                if (cached != null) {
                    cachedHasBindDevice = cached
                    saveLastKnownBindDevice(cached)
                    LogUtils.d(TAG, "从缓存加载到设备绑定状态: $cached")
                }
            } catch (_: Exception) { }

            // 预加载最新绑定状态（异步）
            preloadDeviceBindStatusSync()
            
            // The dialog is built from the constructor context with the app's dialog theme, and no
            // title bar is requested before the content view is set.
            val newDialog = Dialog(context, R.style.DialogTheme)
            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newDialog.setContentView(R.layout.dialog_payment)
            // 对话框显示后对整个内容应用已保存的简繁样式
            newDialog.setOnShowListener {
                // Script conversion runs after the window is shown, so every text view set before
                // show() is converted in one pass. A failure here leaves the texts unconverted but
                // does not stop the dialog.
                try {
                    ChineseScriptUtil.applySavedStyleToVisibleText(newDialog.window?.decorView, newDialog.context)
                } catch (_: Exception) { }
            }
            // With back and outside taps disabled, the only ways out are the two buttons or a
            // programmatic dismiss.
            newDialog.setCancelable(false) // 不允许通过返回键关闭
            newDialog.setCanceledOnTouchOutside(false) // 禁止点击外部关闭
            
            newDialog.window?.let { window ->
                // 居中显示
                window.setGravity(Gravity.CENTER)
                // The current window attributes are copied so that only width and height change.
                // The width is 90% of the screen, e.g. 1080 px becomes 972 px, and the height
                // wraps the content.
                val params = WindowManager.LayoutParams()
                params.copyFrom(window.attributes)
                // 宽度为屏幕宽度的90%
                params.width = (newDialog.context.resources.displayMetrics.widthPixels * 0.9).toInt()
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = params
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            
            // 获取UI组件引用
            val btnPay = newDialog.findViewById<Button>(R.id.btnPay)
            // Either button may be missing from the layout; the safe calls below then skip its
            // listener, and the log line shows which ones were found.
            val btnLater = newDialog.findViewById<Button>(R.id.btnLater)
            
            // 设置“为什么选择浅夏闹钟？”按钮
            setupWhyHelpIcon(newDialog)
            
            LogUtils.d(TAG, "设置按钮点击事件: btnPay=${btnPay != null}, btnLater=${btnLater != null}")
            
            // 设置立即激活按钮点击事件 - 先绑定邮箱（若需要），再处理付款
            btnPay?.setOnClickListener {
                // Pay flow: when the config requires an email and none is registered, email
                // binding comes first; otherwise the flow goes straight to the device-bind check
                // and then processPurchase.
                LogUtils.d(TAG, "点击了立即激活软件按钮")
                // 先邮箱绑定（若启用），再设备号优惠
                val needEmail = try { AppUpdateChecker.isEmailBindRequiredCached(newDialog.context) } catch (_: Exception) { true }
                if (needEmail && !EmailRegisterDialog.isEmailRegistered(newDialog.context)) {
                    LogUtils.d(TAG, "配置要求先绑定邮箱，且用户未绑定，显示邮箱绑定对话框")
                    // The prompt is closed before the email dialog opens. That fires the dismiss
                    // listener, which stamps lastDismissTime and starts the cooldown.
                    newDialog.dismiss()
                    // When the email is bound, processPurchase runs, after a bind check if the
                    // status is still unknown. When it is not bound, a re-show is scheduled for
                    // one minute later.
                    EmailRegisterDialog.show(newDialog.context) { bound ->
                        if (bound) {
                            // 用户已绑定邮箱，检查是否有设备号绑定优惠
                            if (cachedHasBindDevice == null) {
                                // 如果还没有检查过，先检查一次
                                Thread {
                                    // checkDeviceBindStatusSync blocks on network I/O, so it runs
                                    // on a plain thread. The purchase is then posted back to the
                                    // main thread because it touches views.
                                    cachedHasBindDevice = checkDeviceBindStatusSync()
                                    handler.post {
                                        processPurchase(paymentCallback)
                                    }
                                }.start()
                            } else {
                                // 已检查过，直接处理
                                processPurchase(paymentCallback)
                            }
                        } else {
                            // 用户取消了绑定，稍后再次显示对话框
                            handler.postDelayed({
                                // Dismissal was stamped when the email dialog opened, so 60000 ms
                                // later the cooldown check in show() passes (difference not below
                                // 60000). This guard also skips the re-show if the user has paid
                                // or another prompt is up.
                                if (!paymentManager.isPaid() && !isShowingDialog) {
                                    show(paymentCallback)
                                }
                            }, LATER_BUTTON_DELAY)
                        }
                    }
                    return@setOnClickListener
                }
                
                // 已绑定邮箱，检查是否有设备号绑定优惠
                LogUtils.d(TAG, "邮箱检查通过（已绑定或无需绑定）: ${EmailRegisterDialog.getRegisteredEmail(newDialog.context)}")
                
                // 检查是否需要等待设备绑定状态
                if (cachedHasBindDevice == null) {
                    // 如果还没有检查过，先检查一次
                    Thread {
                        // Without a cached status, the purchase waits for the server so that
                        // getCurrentPayAmount prices the device tier correctly. If the check fails
                        // it returns false, and the non-device tiers apply.
                        cachedHasBindDevice = checkDeviceBindStatusSync()
                        Handler(Looper.getMainLooper()).post {
                            processPurchase(paymentCallback)
                        }
                    }.start()
                } else {
                    // 已检查过，直接处理
                    processPurchase(paymentCallback)
                }
            }
            
            // 设置以后再说按钮点击事件
            btnLater?.setOnClickListener {
                LogUtils.d(TAG, "点击了稍后再说按钮")
                // The dialog is dismissed at once, which stamps the cooldown. The follow-up
                // depends on a fresh cache read rather than on cachedHasBindDevice.
                userClickedLater = true
                newDialog.dismiss()
                // 设备已绑定时延后再次显示；否则展示好评有奖或推荐礼物弹窗
                val cached = getBestEffortBindStatusCached()
                // A bound device skips the promo dialogs and only schedules a re-show after
                // LATER_BUTTON_DELAY, still subject to the paid and showing guards.
                if (cached == true) {
                    LogUtils.d(TAG, "(缓存)设备已绑定，不再显示绑定弹窗")
                    // By the time this runs, lastDismissTime from the dismiss above is exactly
                    // LATER_BUTTON_DELAY old, so show() passes its cooldown.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!paymentManager.isPaid() && !isShowingDialog) {
                            show(paymentCallback)
                        }
                    }, LATER_BUTTON_DELAY) // 延后时间：1分钟
                } else if (cached == false || cached == null) {
                    // 推荐礼物弹窗
                    val showRecommendGift: () -> Unit = {
                        com.renvoro.alarm.utils.RecommendGiftDialog.show(newDialog.context) {
                            newDialog.dismiss()
                            paymentCallback(false)
                        }
                    }
                    // 好评有奖弹窗，结束后展示推荐礼物弹窗
                    val showGoodReview: () -> Unit = {
                        val welfare = GoodReviewWelfareDialog(newDialog.context)
                        welfare.show { _ ->
                            com.renvoro.alarm.utils.RecommendGiftDialog.show(newDialog.context) {
                                newDialog.dismiss()
                                paymentCallback(false)
                            }
                        }
                    }
                    // The application context is used for the config lookup and the refresh below,
                    // so neither holds on to the dialog's Activity.
                    val appCtx: Context? = newDialog.context.applicationContext
                    // With the good-review promo enabled in cached config, the review dialog is
                    // shown and the gift dialog follows it. Otherwise the config is refreshed
                    // first.
                    if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx!!)) {
                        showGoodReview()
                    } else {
                        // 检查一次最新配置后再决定展示哪个弹窗（回调在检查线程上，弹窗回到主线程展示）
                        AppUpdateChecker.checkNow(appCtx, false) {
                            // checkNow delivers its callback off the main thread, as the comment
                            // above says, so the choice and the dialog creation are posted to the
                            // main looper.
                            Handler(Looper.getMainLooper()).post {
                                if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                                    showGoodReview()
                                } else {
                                    showRecommendGift()
                                }
                            }
                        }
                    }
                }
                
                // 点击"再说"后只通知外部回调未付款
                paymentCallback(false)
            }
            
            // 保存对话框引用
            dialog = newDialog

            // 更新UI
            updateUIWithLatestData()
            // The dialog has already been stored and updateUIWithLatestData has run, because that
            // method and updatePriceDisplay read this.dialog and do nothing while it is null.
            userClickedLater = false
            
            // 在展示前再次确认Activity有效，避免BadTokenException
            if (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed)) {
                // Second validity check. The Activity can finish while the views above are built,
                // and showing against a dead window token would fail.
                LogUtils.w(TAG, "展示前Activity已无效，取消显示付费对话框")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }
            
            // 设置对话框关闭监听器，重置标志位
            dialog?.setOnDismissListener {
                // Runs for every dismissal: button taps, processPurchase through dismiss(), and
                // dismissAll(). It is the one place that records lastDismissTime for the cooldown.
                LogUtils.d(TAG, "对话框被关闭")
                cancelPeriodicUpdate()
                // 记录关闭时间，用于冷却机制
                lastDismissTime = System.currentTimeMillis()
                isShowingDialog = false // 重置显示标志位
                currentDialogInstance = null // 清空对话框实例引用
            }
            // 显示对话框
            dialog?.show()
            // 本次会话已展示（会话级节流）
            markShownInSession()

            // 启动倒计时展示（如果适用）
            try { setupNewUserCountdown(dialog) } catch (_: Exception) {}
            // 初始化价格显示
            try { updatePriceDisplay() } catch (_: Exception) {}
            
            // After dialog.show(), markShownInSession() starts the session timer, the countdown
            // runs for new and active users, and the price is redrawn once more now that the
            // dialog is on screen.
            LogUtils.d(TAG, "付费对话框已显示")
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建付费对话框时出错: ${e.message}", e)
            // Releases the showing flag so that a failed build does not block later requests.
            isShowingDialog = false // 出错时重置标志位
        }
    }
    
    /**
     * 显示支付方式选择对话框
     */
    private fun showPaymentMethodDialog(paymentCallback: (Boolean) -> Unit) {
        // 获取当前价格
        val currentPrice = getCurrentPayAmount()
        
        // 获取支付金额
        val paymentAmount = currentPrice.toString()
        // 获取产品名称
        val productName = "浅夏闹钟软件激活"
        
        // The amount is a Double rendered with toString, e.g. 23.0 becomes "23.0", and is only
        // what the chooser displays. Each method callback receives finalAmount from the chooser,
        // and that value, not currentPrice, is what gets charged.
        LogUtils.d(TAG, "显示支付方式选择对话框: 金额=$paymentAmount, 产品名称=$productName")
        
        // 显示支付方式选择对话框，传递实际支付金额
        val methodDialog = PaymentMethodDialog(
            context,
            paymentAmount,
            productName,
            object : PaymentMethodDialog.PaymentMethodCallback {
                // Each selection passes the chooser's final amount and the same result callback to
                // the matching checkout method.
                override fun onWeChatPaySelected(finalAmount: Double) {
                    LogUtils.d(TAG, "用户选择了微信支付，最终价格=${finalAmount}（原始价格=${paymentAmount}）")
                    processWechatPayment(paymentCallback, finalAmount)
                }
                
                override fun onAlipaySelected(finalAmount: Double) {
                    LogUtils.d(TAG, "用户选择了支付宝支付，最终价格=${finalAmount}（原始价格=${paymentAmount}）")
                    processAlipayPayment(paymentCallback, finalAmount)
                }

                override fun onQRPaySelected(finalAmount: Double) {
                    LogUtils.d(TAG, "用户选择了扫码支付(微信)，最终价格=${finalAmount}（原始价格=${paymentAmount}）")
                    processQRPayment(paymentCallback, finalAmount)
                }
                
                // Closing the chooser counts as a non-payment. processPurchase uses this to clear
                // the payment-in-progress flag.
                override fun onCancel() {
                    LogUtils.d(TAG, "用户取消了支付方式选择")
                    paymentCallback(false)
                }
            }
        )
        // The chooser is built from the constructor context, so it appears over the same Activity
        // as the closed prompt.
        methodDialog.show()
    }
    
    /**
     * 获取当前付款金额
     */
    private fun getCurrentPayAmount(): Double {
        // Tiers are checked in order: device bound, then email bound, then the plain red-packet
        // discount, then the base price. Examples: device bound, type 1, red packet on gives
        // 30-7=23.0; email only, type 0, red packet off gives 28.0; neither, type 2, red packet on
        // gives 40-10=30.0. A paid user skips every discount and gets getBaseOriginalPrice().
        val baseOriginal = getBaseOriginalPrice()
        val isPaid = try { paymentManager.isPaid() } catch(_:Exception) { false }
        // 检查是否已绑定邮箱
        val isEmailRegistered = try {
            EmailRegisterDialog.isEmailRegistered(context)
        } catch (_: Exception) { false }
        val userType = getUserType()
        // The red-packet flag comes from cached config only, so a value changed on the server
        // shows up once the cache refreshes.
        val rpEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
        
        // 绑定设备特价（优先级最高）
        if (!isPaid && cachedHasBindDevice == true) {
            // Device-tier base prices are 25, 30 and 35 for user types 0, 1 and anything else. The
            // red packet subtracts 5, 7 or 10 on top, and coerceAtLeast(0.01) keeps a discount
            // from reaching zero or below.
            val basePrice = when (userType) {
                0 -> 25.0 // 新用户：25元
                1 -> 30.0 // 活跃用户：30元
                else -> 35.0 // 普通用户：35元
            }
            // 如果开启福利，再减去红包
            return if (rpEnabled) {
                val minus = when (userType) {
                    0 -> 5.0; 1 -> 7.0; else -> 10.0
                }
                (basePrice - minus).coerceAtLeast(0.01)
            } else basePrice
        }
        
        // 绑定邮箱特价（可叠加红包）
        if (!isPaid && cachedHasBindDevice != true && isEmailRegistered) {
            // Email-tier bases are 28, 33 and 38. It applies only when the device status is not
            // true, so a null status with an email still gets this tier.
            val base = when (userType) {
                0 -> 28.0
                1 -> 33.0
                else -> 38.0
            }
            return if (rpEnabled) {
                val minus = when (userType) {
                    0 -> 5.0
                    1 -> 7.0
                    else -> 10.0
                }
                (base - minus).coerceAtLeast(0.01)
            } else base
        }
        
        // 普通福利叠加（仅减红包）
        val afterWelfare = if (!isPaid && rpEnabled) {
            // Fallback tier: the base price minus the same per-type red packet, e.g. type 1 gives
            // 35-7=28.0; with the red packet off, the base is returned unchanged.
            val minus = when (userType) {
                0 -> 5.0; 1 -> 7.0; else -> 10.0
            }
            (baseOriginal - minus).coerceAtLeast(0.01)
        } else baseOriginal
        // Also reached when the user has paid, since every discount requires !isPaid.
        return afterWelfare
    }
    
    /**
     * 获取基础原价（不考虑优惠）
     */
    private fun getBaseOriginalPrice(): Double {
        // Base prices 30, 35 and 40 for types 0, 1 and other. An unknown type, including the 2
        // returned on error, gets the highest.
        return when (getUserType()) {
            0 -> 30.0
            1 -> 35.0
            else -> 40.0
        }
    }
    
    /**
     * Both wrappers turn a PaymentManager exception into false, so a failed check reads as "not in
     * window" or "not active".
     */
    private fun isWithinNewUserWindow(): Boolean {
        return try { paymentManager.isWithinNewUserWindow() } catch (e: Exception) { false }
    }

    private fun isActiveUser(): Boolean {
        return try { paymentManager.isActiveUser() } catch (e: Exception) { false }
    }

    /**
     * 判断用户类型
     * @return 0-新用户, 1-活跃用户, 2-普通用户
     */
    private fun getUserType(): Int {
        // An exception maps to type 2, the general-user tier, which has the highest base price and
        // no countdown.
        return try { paymentManager.getUserType() } catch (e: Exception) { 2 }
    }
    
    /**
     * 同步检查设备是否已绑定
     * @return 是否已绑定
     */
    private fun checkDeviceBindStatusSync(): Boolean {
        // Blocking bind check; callers run it on a background thread. It POSTs {"device_id": id},
        // follows at most one 3xx by hand, writes any parsed reply to prefs and returns true only
        // when has_bind is true. Every failure path returns false, so "not bound" and "check
        // failed" look the same.
        try {
            val deviceId = deviceInfoManager.getDeviceId()
            val apiUrl = ApiConfig.API_CHECK_DEVICE_BIND
            
            // 使用同步方式进行网络请求，不使用协程
            LogUtils.d(TAG, "同步检查设备绑定状态: $deviceId")
            
            // 优先使用 HTTPS
            val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
            
            // lateinit lets either branch below assign the connection. If both branches fail, the
            // exception goes to the outer catch and the method returns false.
            lateinit var connection: HttpURLConnection
            try {
                // 首先尝试使用 HTTPS
                val url = URL(httpsUrl)
                // openConnection does not contact the server, so this try mainly covers URL
                // parsing and connection creation. Network errors show up later at outputStream or
                // responseCode.
                connection = url.openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = true // 自动处理重定向
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
            } catch (e: Exception) {
                // 如果 HTTPS 失败且原始 URL 是 HTTP，尝试使用 HTTP 回退
                if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                    // The HTTP fallback applies only when ensureHttpsUrl actually rewrote the URL
                    // and the configured URL was plain http; otherwise the error is rethrown.
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val url = URL(apiUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true // 自动处理重定向
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.doInput = true
                    LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                } else {
                    throw e // 重新抛出异常
                }
            }
            
            // The device id is the only field in the request body; the same JSON object is sent
            // again on a redirect.
            val jsonObject = JSONObject().apply {
                put("device_id", deviceId)
            }
            
            val outputStream = OutputStreamWriter(connection.outputStream)
            outputStream.write(jsonObject.toString())
            outputStream.flush()
            
            // Reading responseCode makes the connection complete the exchange, so any network
            // failure surfaces here and ends in the outer catch.
            val responseCode = connection.responseCode
            LogUtils.d(TAG, "API响应码: $responseCode")
            
            // 处理重定向（301、302、303）
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // A 301, 302 or 303 can still arrive here despite instanceFollowRedirects, e.g.
                // when the redirect changes protocol, which HttpURLConnection does not follow on
                // its own. A missing Location header skips to the 200 check, which fails for a
                // 3xx, so the result is false.
                val originalRedirectUrl = connection.getHeaderField("Location")
                LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                
                if (originalRedirectUrl != null) {
                    // 优先将重定向URL转换为HTTPS
                    var redirectUrl = originalRedirectUrl
                    if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                        redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                        LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                    }
                    
                    // The first connection is closed before the second request, because only one
                    // request is followed here.
                    connection.disconnect()
                    
                    val finalRedirectUrl = redirectUrl
                    
                    // 尝试使用 HTTPS 重定向 URL，失败时回退到原始 URL（可能是 HTTP）
                    val newConnection = try {
                        val url = URL(finalRedirectUrl)
                        val conn = url.openConnection() as HttpURLConnection
                        conn.instanceFollowRedirects = true
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        conn.setRequestProperty("Accept", "application/json")
                        conn.doOutput = true
                        conn.doInput = true
                        LogUtils.d(TAG, "使用 HTTPS 重定向: $finalRedirectUrl")
                        conn
                    } catch (e: Exception) {
                        // 如果 HTTPS 失败且原始重定向是 HTTP，尝试使用 HTTP（回退）
                        if (finalRedirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                            LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                            val httpUrl = URL(originalRedirectUrl)
                            val newConn = httpUrl.openConnection() as HttpURLConnection
                            newConn.instanceFollowRedirects = true
                            newConn.requestMethod = "POST"
                            newConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            newConn.setRequestProperty("Accept", "application/json")
                            newConn.doOutput = true
                            newConn.doInput = true
                            LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                            newConn
                        } else {
                            throw e
                        }
                    }
                    // The body is re-sent to the redirect target. Any further 3xx from it is not
                    // followed again and leads to false below.
                    val newOutputStream = OutputStreamWriter(newConnection.outputStream)
                    newOutputStream.write(jsonObject.toString())
                    newOutputStream.flush()
                    newOutputStream.close()
                    val newResponseCode = newConnection.responseCode
                    LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                    
                    // 如果重定向后成功，使用重定向后的响应
                    if (newResponseCode == HttpURLConnection.HTTP_OK) {
                        // The body is read line by line and appended without separators; that does
                        // not matter for JSON, where line breaks are only whitespace.
                        val reader = BufferedReader(InputStreamReader(newConnection.inputStream))
                        val response = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                        reader.close()
                        
                        val responseStr = response.toString()
                        LogUtils.d(TAG, "重定向后API响应: $responseStr")
                        
                        try {
                            // 提取JSON部分（去除HTML注释和错误信息）
                            val jsonStr = extractJsonFromResponse(responseStr)
                            val jsonResponse = JSONObject(jsonStr)
                            // optBoolean and optString supply defaults, so a reply missing
                            // has_bind counts as not bound and a missing reply_device_id becomes
                            // an empty string.
                            val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                            val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                            
                            // 根据服务器回复更新设备绑定SP
                            updateDeviceBindPrefsFromServer(hasBindDevice, replyDeviceId)
                            
                            // The prefs were updated just before this branch, so a false reply is
                            // also recorded with a fresh timestamp before the method returns
                            // false.
                            if (hasBindDevice) {
                                LogUtils.d(TAG, "重定向后检测到绑定设备号，提供特价优惠")
                                return true
                            }
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                        }
                    }
                    // A non-200 redirect reply, a parse error or has_bind=false all end here with
                    // false.
                    newConnection.disconnect()
                    return false
                }
            }
            
            // Direct 200 reply, parsed the same way as the redirect reply.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                
                val responseStr = response.toString()
                LogUtils.d(TAG, "API响应: $responseStr")
                
                try {
                    // 提取JSON部分（去除HTML注释和错误信息）
                    val jsonStr = extractJsonFromResponse(responseStr)
                    val jsonResponse = JSONObject(jsonStr)
                    // The same defaults apply here: a missing has_bind means not bound.
                    val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                    val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                    
                    // 根据服务器回复更新设备绑定SP
                    updateDeviceBindPrefsFromServer(hasBindDevice, replyDeviceId)
                    
                    if (hasBindDevice) {
                        LogUtils.d(TAG, "检测到绑定设备号，提供特价优惠")
                        return true
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                }
            }
            // The connection is disconnected on the non-200 path and after a false reply; a true
            // reply returns before reaching this line.
            connection.disconnect()
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查设备绑定时出错: ${e.message}", e)
        }
        // Reached after any exception and after every unsuccessful reply.
        return false
    }
    
    /**
     * 根据设备绑定状态更新价格显示
     */
    private fun updatePriceUI(originalPriceOverride: Double = getBaseOriginalPrice()) {
        // Works out the price and labels itself rather than calling getCurrentPayAmount, using the
        // same tiers. The struck-through label is the fixed 40.00 in every discounted branch.
        // Example: type 0, no bindings, red packet on gives ¥25.00 with tag 限时立减; the same user
        // with the red packet off gives ¥30.00 with tag 新用户特价.
        dialog?.let {
            val tvPrice = it.findViewById<TextView>(R.id.tvPrice)
            val tvOriginPrice = it.findViewById<TextView>(R.id.tvOriginPrice)
            val tvDiscountTag = it.findViewById<TextView>(R.id.tvDiscountTag)
            
            // 检查支付状态和邮箱绑定状态
            val isPaid = try { paymentManager.isPaid() } catch (_:Exception) { false }
            val isEmailRegistered = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_:Exception) { false }
            
            // 检查用户类型
            val userType = getUserType()
            val rpEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
            
            // Device tier, highest priority, identical to getCurrentPayAmount: e.g. type 2 with
            // the red packet gives 35-10=25.00.
            if (!isPaid && cachedHasBindDevice == true) {
                // 已绑定设备
                var displayPrice = when (userType) {
                    0 -> 25.0 // 新用户：25元 (省5元)
                    1 -> 30.0 // 活跃用户：30元 (省5元)
                    else -> 35.0 // 普通用户：35元 (省5元)
                }
                
                // 如果开启福利，再按用户类型减去红包
                if (rpEnabled) {
                    val red = when (userType) {
                        0 -> 5.0; 1 -> 7.0; else -> 10.0
                    }
                    displayPrice = (displayPrice - red).coerceAtLeast(0.01)
                }
                
                
                // Formatting with Locale.getDefault() follows the device locale, so the decimal
                // separator can differ between devices.
                val displayPriceStr = String.format(Locale.getDefault(), "%.2f", displayPrice)
                // Fixed reference price used for the strikethrough, independent of user type.
                val originalPriceStr = String.format(Locale.getDefault(), "%.2f", 40.0)
                
                tvPrice?.text = "¥$displayPriceStr"
                tvOriginPrice?.visibility = View.VISIBLE
                tvOriginPrice?.text = convertScript("原价¥$originalPriceStr")
                tvDiscountTag?.visibility = View.VISIBLE
                tvDiscountTag?.text = convertScript("绑定设备特价")
                tvOriginPrice?.paintFlags = tvOriginPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                
            } else if (!isPaid && cachedHasBindDevice != true && isEmailRegistered) {
                // 用户绑定邮箱 + 未绑定设备 = 邮箱特价
                var display = when (userType) {
                    0 -> 28.0 // 新用户绑定邮箱：28元 (省2元)
                    1 -> 33.0 // 活跃用户绑定邮箱：33元 (省2元)
                    else -> 38.0 // 普通用户绑定邮箱：38元 (省2元)
                }
                
                // 如果开启福利，再按用户类型减去红包
                if (rpEnabled) {
                    val red = when (userType) {
                        0 -> 5.0; 1 -> 7.0; else -> 10.0
                    }
                    // Email tier: type 0 with the red packet gives 28-5=23.00.
                    display = (display - red).coerceAtLeast(0.01)
                }
                
                val originalPriceStr = String.format(Locale.getDefault(), "%.2f", 40.0)
                tvPrice?.text = "¥" + String.format(Locale.getDefault(), "%.2f", display)
                tvOriginPrice?.visibility = View.VISIBLE
                tvOriginPrice?.text = convertScript("原价¥$originalPriceStr")
                tvDiscountTag?.visibility = View.VISIBLE
                tvDiscountTag?.text = convertScript("绑定邮箱特价")
                tvOriginPrice?.paintFlags = tvOriginPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                
            } else if (!isPaid && cachedHasBindDevice != true && !isEmailRegistered) {
                // 未绑定设备 + 未绑定邮箱 = 按用户类型优惠
                when (userType) {
                    // No binding and type 0: the base price is 30, less 5 when the red packet is
                    // on.
                    0 -> {
                        // 新用户：显示新用户优惠
                        var priceVal = getBaseOriginalPrice()
                        val afterPrice = String.format(Locale.getDefault(), "%.2f", 40.0)
                        if (rpEnabled) {
                            // 新用户：再减去5元现金抵扣
                            val minus = 5.0
                            priceVal = (priceVal - minus).coerceAtLeast(0.01)
                            val r = String.format(Locale.getDefault(), "%.2f", priceVal)
                            tvPrice?.text = "¥$r"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$afterPrice")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript("限时立减")
                        } else {
                            // 未开启福利：显示新用户特价
                            val displayPriceStr = String.format(Locale.getDefault(), "%.2f", priceVal)
                            tvPrice?.text = "¥$displayPriceStr"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$afterPrice")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript("新用户特价")
                        }
                        tvOriginPrice?.paintFlags = tvOriginPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    }
                    // Type 1: base 35, less 7 with the red packet, e.g. 28.00.
                    1 -> {
                        // 活跃用户：显示活跃用户优惠
                        var priceVal = getBaseOriginalPrice()
                        val priceAfter = String.format(Locale.getDefault(), "%.2f", 40.0)
                        
                        if (rpEnabled) {
                            // 活跃用户：再减去7元现金抵扣
                            val minusValue = 7.0
                            priceVal = (priceVal - minusValue).coerceAtLeast(0.01)
                            val act = String.format(Locale.getDefault(), "%.2f", priceVal)
                            tvPrice?.text = "¥$act"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$priceAfter")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript("限时立减")
                        } else {
                            // 未开启福利：显示活跃用户特价
                            val provisionalActivePrice = String.format(Locale.getDefault(), "%.2f", priceVal)
                            tvPrice?.text = "¥$provisionalActivePrice"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$priceAfter")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript("活跃用户特价")
                        }
                        tvOriginPrice?.paintFlags = tvOriginPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    }
                    else -> {
                        // 普通用户：原价显示，仅开启福利时减红包
                        if (rpEnabled) {
                            // Type 2 starts from originalPriceOverride, which defaults to
                            // getBaseOriginalPrice(): 40-10 gives 30.00.
                            val minus = 10.0
                            val displayPrice = (originalPriceOverride - minus).coerceAtLeast(0.01)
                            
                            
                            val disRed = String.format(Locale.getDefault(), "%.2f", displayPrice)
                            val disOriginal = String.format(Locale.getDefault(), "%.2f", 40.0)
                            tvPrice?.text = "¥$disRed"
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$disOriginal")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript("限时立减")
                            tvOriginPrice?.paintFlags = tvOriginPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        } else {
                            // 显示原始价格
                            val originalPriceStr = String.format(Locale.getDefault(), "%.2f", originalPriceOverride)
                            // With no discount, only the plain price shows and both discount
                            // labels are hidden.
                            tvPrice?.text = "¥$originalPriceStr"
                            
                            tvOriginPrice?.visibility = View.GONE
                            tvDiscountTag?.visibility = View.GONE
                        }
                    }
                }
                
            } else {
                // 默认显示原价
                val originalPriceStr = String.format(Locale.getDefault(), "%.2f", originalPriceOverride)
                // Reached when the user has paid: the plain base price with no discount labels.
                tvPrice?.text = "¥$originalPriceStr"
                
                tvOriginPrice?.visibility = View.GONE
                tvDiscountTag?.visibility = View.GONE
            }
        }
    }
    
    /**
     * Generates a new order id and passes the amount as a Double string, e.g. "23.0", to the
     * WeChat helper. It needs a real Activity; the result callbacks switch to the UI thread before
     * reporting.
     */
    private fun processWechatPayment(paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        // Every attempt gets a new order id, so retrying after a cancel creates a separate order.
        val orderId = paymentManager.generateOrderId()
        val productId = "com.renvoro.alarm.full_version"
        // 支付金额
        val paymentAmount = currentPrice.toString()
        val price = paymentAmount
        val productName = "浅夏闹钟软件激活"
        
        LogUtils.d(TAG, "开始微信支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取Activity实例，支持任何ContextWrapper
        var safeActivity: Activity? = context as? Activity
        // The same ContextWrapper unwrapping as in show(), since the payment helper requires an
        // Activity.
        if (safeActivity == null) {
            var temp: Context? = context
            while (temp is ContextWrapper && temp !is Activity) {
                temp = temp.baseContext
            }
            safeActivity = if (temp is Activity) temp else null
        }
        val activity = safeActivity
        // Without an Activity the user is told to use Alipay instead and the caller receives false
        // on the UI thread.
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动微信支付")
            runOnUiThread {
                Toast.makeText(context, convertScript("微信支付暂不可用,请使用支付宝支付"), Toast.LENGTH_SHORT).show()
                paymentCallback(false)
            }
            return
        }
        
        // 创建支付结果回调
        val wechatPayCallback = object : PaymentCallback {
            // On success the full version is activated in PaymentManager before true is reported,
            // so the caller already sees isPaid() reflect the payment.
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "微信支付成功")
                runOnUiThread {
                    // 激活正式版并通知外部回调
                    paymentManager.activateFullVersion()
                    paymentCallback(true)
                }
            }
            
            // A failure marks the session as declined in PaymentManager and reports false.
            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "微信支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    PaymentManager.getInstance(context).markDeclined()
                    LogUtils.d(TAG, "微信支付失败：已标记本会话为跳过状态")
                    paymentCallback(false)
                }
            }
            
            // Both branches report false; isSkipped() only changes which log line is written.
            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了微信支付")
                runOnUiThread {
                    if (paymentManager.isSkipped()) {
                        LogUtils.d(TAG, "取消支付：检测到拦截中，保持静默")
                        paymentCallback(false)
                    } else {
                        LogUtils.d(TAG, "取消支付：未拦截，不再自动弹出对话框")
                        paymentCallback(false)
                    }
                }
            }
        }
        
        // 保存最近一次订单信息
        try {
            paymentManager.saveLastOrderInfo(orderId, price.toFloat())
        } catch (e: Exception) {
            // 解析失败时改用 Double 解析
            try { paymentManager.saveLastOrderInfo(orderId, price.toDouble().toFloat()) } catch (_: Exception) {}
        }
        // 启动微信支付
        weChatPayHelper.doPay(activity, orderId, productId, price, productName, wechatPayCallback)
    }
    
    /**
     * QR checkout needs no order id or saved order info here; the QR dialog receives only the
     * amount string, product name and result callback.
     */
    private fun processQRPayment(_paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        // 获取Activity，以便启动二维码支付对话框
        var safeActivity: Activity? = context as? Activity
        if (safeActivity == null) {
            var temp: Context? = context
            while (temp is ContextWrapper && temp !is Activity) {
                temp = temp.baseContext
            }
            // as? Activity yields null for a non-Activity context, the same result as the explicit
            // check in the other two checkout paths.
            safeActivity = temp as? Activity
        }
        val activity = safeActivity
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动扫码支付")
            runOnUiThread {
                Toast.makeText(context, convertScript("扫码支付暂不可用,请使用其他支付方式"), Toast.LENGTH_SHORT).show()
                _paymentCallback(false)
            }
            return
        }
        
        // 创建支付结果回调
        val qrPayCallback = object : PaymentCallback {
            // Success only forwards true; unlike the WeChat path, activateFullVersion is not
            // called here.
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "扫码支付成功")
                runOnUiThread {
                    _paymentCallback(true)
                }
            }
            
            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "扫码支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    PaymentManager.getInstance(context).markDeclined()
                    LogUtils.d(TAG, "扫码支付失败：已标记本会话为跳过状态")
                    _paymentCallback(false)
                }
            }
            
            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了扫码支付")
                runOnUiThread {
                    if (paymentManager.isSkipped()) {
                        LogUtils.d(TAG, "扫码取消：检测到拦截中，保持静默")
                        _paymentCallback(false)
                    } else {
                        LogUtils.d(TAG, "扫码取消：未拦截，不再自动弹出对话框")
                        _paymentCallback(false)
                    }
                }
            }
        }
        
        // 构建支付金额与产品名称，显示二维码支付对话框
        val paymentAmount = currentPrice.toString()
        val productName = "浅夏闹钟软件激活"
        // The QR dialog is attached to the unwrapped Activity, not to the raw constructor context.
        val qrDialog = QRPaymentDialog(activity, paymentAmount, productName, qrPayCallback)
        qrDialog.show()
    }
    
    /**
     * Same structure as the WeChat path, plus a product description string that the Alipay helper
     * takes as an extra argument.
     */
    private fun processAlipayPayment(paymentCallback: (Boolean) -> Unit, currentPrice: Double) {
        val orderId = paymentManager.generateOrderId()
        val productId = "com.renvoro.alarm.full_version"
        // 支付金额
        val paymentAmount = currentPrice.toString()
        val price = paymentAmount
        val productName = "浅夏闹钟软件激活"
        // Description passed only to the Alipay helper.
        val productDesc = "激活浅夏闹钟软件"
        
        LogUtils.d(TAG, "开始支付宝支付: 订单ID=$orderId, 产品ID=$productId, 价格=$price, 产品名称=$productName")
        
        // 获取Activity实例，支持任何ContextWrapper
        var safeActivity: Activity? = context as? Activity
        if (safeActivity == null) {
            var temp: Context? = context
            while (temp is ContextWrapper && temp !is Activity) {
                temp = temp.baseContext
            }
            safeActivity = if (temp is Activity) temp else null
        }
        val activity = safeActivity
        if (activity == null) {
            LogUtils.e(TAG, "无法获取Activity上下文，无法启动支付宝支付")
            runOnUiThread {
                Toast.makeText(context, convertScript("支付宝支付暂不可用,请使用微信支付"), Toast.LENGTH_SHORT).show()
                paymentCallback(false)
            }
            return
        }
        
        // 创建支付结果回调
        val alipayCallback = object : PaymentCallback {
            // Success forwards true without calling activateFullVersion in this method.
            override fun onPaymentSuccess() {
                LogUtils.d(TAG, "支付宝支付成功")
                runOnUiThread {
                    paymentCallback(true)
                }
            }
            
            override fun onPaymentFailure(errorCode: Int, errorMsg: String) {
                LogUtils.e(TAG, "支付宝支付失败: 错误码=$errorCode, 错误信息=$errorMsg")
                runOnUiThread {
                    PaymentManager.getInstance(context).markDeclined()
                    LogUtils.d(TAG, "支付宝支付失败：已标记本会话为跳过状态")
                    paymentCallback(false)
                }
            }
            
            override fun onPaymentCancelled() {
                LogUtils.d(TAG, "用户取消了支付宝支付")
                runOnUiThread {
                    if (paymentManager.isSkipped()) {
                        LogUtils.d(TAG, "支付宝取消：检测到拦截中，保持静默")
                        paymentCallback(false)
                    } else {
                        LogUtils.d(TAG, "支付宝取消：未拦截，不再自动弹出对话框")
                        paymentCallback(false)
                    }
                }
            }
        }
        
        // 保存最近一次订单信息
        try {
            // The same Float-then-Double order-info save as the WeChat path.
            paymentManager.saveLastOrderInfo(orderId, price.toFloat())
        } catch (e: Exception) {
            try { paymentManager.saveLastOrderInfo(orderId, price.toDouble().toFloat()) } catch (_: Exception) {}
        }
        // 启动支付宝支付
        alipayHelper.doPay(activity, orderId, productId, price, productName, productDesc, alipayCallback)
    }
    
    /**
     * 在UI线程中执行操作
     */
    private fun runOnUiThread(action: () -> Unit) {
        // Activity.runOnUiThread runs the action at once when already on the UI thread and posts
        // it otherwise. The Handler branch always queues it, even when already on the main thread.
        if (context is Activity) {
            context.runOnUiThread { action() }
        } else {
            // Used when the constructor context is not itself an Activity, e.g. a wrapper, so
            // callbacks still reach the main thread.
            Handler(Looper.getMainLooper()).post { action() }
        }
    }
    
    /**
     * 更新UI（优化显示）
     */
    private fun updateUIWithLatestData() {
        // Requires dialog to be assigned already; it styles the two buttons, fades in the
        // container and draws the first price. Any exception is logged and leaves the dialog in
        // its default look.
        dialog?.let {
            try {
                val btnPay = it.findViewById<Button>(R.id.btnPay)
                val btnLater = it.findViewById<Button>(R.id.btnLater)
                
                // 设置按钮文字颜色
                btnPay?.setTextColor(Color.parseColor("#FFFFFF"))
                btnLater?.setTextColor(Color.parseColor("#777777"))
                
                // 添加动画效果
                val container = it.findViewById<ConstraintLayout>(R.id.dialogContainer)
                try {
                    // The platform fade_in animation; if loading it fails, the container appears
                    // without animation and setup goes on.
                    val animation = AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_in
                    )
                    container?.startAnimation(animation)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "加载动画失败: ${e.message}")
                }
                
                // 初始化价格显示
                updatePriceDisplay()
                
                LogUtils.d(TAG, "UI已初始化")
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新UI时出错: ${e.message}", e)
            }
        }
    }

    /**
     * 为新用户和活跃用户启动倒计时，更新距离优惠结束的剩余时间
     */
    private fun setupNewUserCountdown(dlg: Dialog? = null) {
        // The dialog argument takes precedence over the field, and with neither there is nothing
        // to update. The ticker rewrites tvHolidayTip every 1000 ms. It stops for good once a
        // device or email binding applies, and stops once the offer window runs out.
        val d = dlg ?: dialog ?: return
        // 仅对新用户和活跃用户启用
        val userType = getUserType()
        // Only new (0) and active (1) users have a limited-time window; type 2 gets no countdown.
        if (userType != 0 && userType != 1) {
            return
        }
        // 清理旧任务
        try {
            // Removes a ticker left over from an earlier call so two tickers never update the same
            // view. If no ticker exists yet, the exception is caught and the method continues.
            countdownHandler?.removeCallbacks(countdownRunnable!!)
        } catch (_: Exception) {}
        countdownHandler = Handler(Looper.getMainLooper())
        // Each tick re-reads the payment and binding state, so a binding finishing in the
        // background ends the countdown on the next tick.
        countdownRunnable = object : Runnable {
            override fun run() {
                val paid = try { paymentManager.isPaid() } catch (_: Exception) { false }
                val emailBound = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_: Exception) { false }
                try {
                    // A binding takes over from the countdown: the price is redrawn through
                    // updatePriceDisplay, which then sets the binding tip, and the ticker fields
                    // are cleared.
                    if (!paid && (cachedHasBindDevice == true || emailBound)) {
                        // 未付款且已绑定设备或邮箱：刷新价格并停止倒计时
                        try { updatePriceDisplay() } catch (_: Exception) {}
                        try { countdownHandler?.removeCallbacks(this) } catch (_: Exception) {}
                        countdownRunnable = null
                        countdownHandler = null
                        return
                    }
                    val currentUserType = getUserType()
                    // The user type is read again on every tick, so a type change mid-countdown
                    // switches the window length or ends the text.
                    val timeText = when (currentUserType) {
                        0 -> getNewUserRemainText()
                        1 -> getActiveUserRemainText()
                        else -> ""
                    }
                    val tipView = d.findViewById<TextView>(R.id.tvHolidayTip)
                    if (timeText.isNotEmpty()) {
                        val who = if (currentUserType == 0) "新用户" else "活跃用户"
                        tipView?.text = convertScript("距离${who}特价结束还剩$timeText")
                        tipView?.visibility = View.VISIBLE
                    } else {
                        // 时间已结束：隐藏提示，刷新价格并停止倒计时
                        tipView?.visibility = View.GONE
                        try { updatePriceDisplay() } catch (_: Exception) {}
                        return
                    }
                } catch (_: Exception) {}
                // An exception in the tick is swallowed and the ticker still reschedules.
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        // 立即执行一次
        countdownHandler?.post(countdownRunnable!!)
    }

    /**
     * Declared below their first use, which Kotlin allows for class properties; they hold the live
     * ticker so dismiss() and a later setup can stop it.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null

    /**
     * 计算新用户特价剩余时间文本（格式："X天Y小时Z分W秒"，省略为零的高位）
     */
    private fun getNewUserRemainText(): String {
        // The start is server_create_time_ms when positive, otherwise the parsed
        // first_install_time, otherwise the package install time; the end is start + 2 days. A
        // diff of 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second, i.e. "1天1小时1分1秒". A diff
        // of 59,000 ms gives "59秒".
        return try {
            val prefs = paymentManager.sharedPreferences
            // 优先使用服务器返回的 server_create_time_ms（epoch ms）
            val serverCreateMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallPref = prefs.getString("first_install_time", null)
            // A stored server time of 0 or less counts as missing, so the local sources are used.
            val firstInstallDate = if (serverCreateMs > 0L) {
                java.util.Date(serverCreateMs)
            } else {
                parseFirstInstallOrFallback(firstInstallPref)
            } ?: return ""
            // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
            val twoDays = 2L * 24 * 60 * 60 * 1000
            val endTime = firstInstallDate.time + twoDays
            val now = System.currentTimeMillis()
            val diff = endTime - now
            // An expired window returns an empty string, which the ticker treats as the signal to
            // stop.
            if (diff <= 0) return ""
            // Integer division and remainders split the diff into units; e.g. 3,661,000 ms gives 0
            // days, 1 hour, 1 minute, 1 second.
            val days = diff / (1000L*60*60*24)
            val hours = (diff % (1000L*60*60*24)) / (1000L*60*60)
            val minutes = (diff % (1000L*60*60)) / (1000L*60)
            val seconds = (diff % (1000L*60)) / 1000L
            // Leading zero units are dropped but inner ones are kept, so 3,600,000 ms reads
            // "1小时0分0秒".
            if (days > 0) convertScript("" + days + "天" + hours + "小时" + minutes + "分" + seconds + "秒")
            else if (hours > 0) convertScript("" + hours + "小时" + minutes + "分" + seconds + "秒")
            else if (minutes > 0) convertScript("" + minutes + "分" + seconds + "秒")
            else convertScript("" + seconds + "秒")
        } catch (_: Exception) { "" }
    }

    /**
     * The same calculation with a 7-day window: 7 × 86,400,000 = 604,800,000 ms after the start
     * time.
     */
    private fun getActiveUserRemainText(): String {
        return try {
            val prefs = paymentManager.sharedPreferences
            val serverCreateMs = try { prefs.getLong("server_create_time_ms", 0L) } catch (_: Exception) { 0L }
            val firstInstallPref = prefs.getString("first_install_time", null)
            val firstInstallDate = if (serverCreateMs > 0L) {
                java.util.Date(serverCreateMs)
            } else {
                parseFirstInstallOrFallback(firstInstallPref)
            } ?: return ""
            // For example, a start 6 days and 23 hours ago leaves 3,600,000 ms, shown as
            // "1小时0分0秒".
            val sevenDays = 7L * 24 * 60 * 60 * 1000
            val endTime = firstInstallDate.time + sevenDays
            val now = System.currentTimeMillis()
            val diff = endTime - now
            if (diff <= 0) return ""
            val days = diff / (1000L*60*60*24)
            val hours = (diff % (1000L*60*60*24)) / (1000L*60*60)
            val minutes = (diff % (1000L*60*60)) / (1000L*60)
            val seconds = (diff % (1000L*60)) / 1000L
            if (days > 0) convertScript("" + days + "天" + hours + "小时" + minutes + "分" + seconds + "秒")
            else if (hours > 0) convertScript("" + hours + "小时" + minutes + "分" + seconds + "秒")
            else if (minutes > 0) convertScript("" + minutes + "分" + seconds + "秒")
            else convertScript("" + seconds + "秒")
        } catch (_: Exception) { "" }
    }

    // 使用 SimpleDateFormat 解析首次安装时间，失败时回退到应用包的首次安装时间
    private fun parseFirstInstallOrFallback(firstInstall: String?): java.util.Date? {
        // Parses in the device's default time zone. Because DateFormat.parse(String) ignores
        // trailing text, a value with milliseconds already succeeds under the first pattern,
        // dropping the fraction. Empty or unparseable values fall back to
        // PackageInfo.firstInstallTime, and null is returned only if that also fails.
        if (!firstInstall.isNullOrEmpty()) {
            // Patterns are tried in order, and the first that yields a Date wins.
            val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
            for (p in patterns) {
                try {
                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                    // A ParseException moves on to the next pattern instead of ending the lookup.
                    val d = sdf.parse(firstInstall)
                    if (d != null) return d
                } catch (_: Exception) { /* try next pattern */ }
            }
        }
        // Fallback: 使用 PackageInfo.firstInstallTime（系统记录的首次安装时间）
        return try {
            // The package install time needs no stored value, so the countdown still works when
            // the prefs were never written.
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            java.util.Date(info.firstInstallTime)
        } catch (_: Exception) { null }
    }
    
    /**
     * 启动定期更新（已禁用，改用Handler定时器更新）
     */
    private fun startPeriodicUpdate() {
        // Only logs; the countdown Handler in setupNewUserCountdown does the periodic work.
        LogUtils.d(TAG, "协程定时更新已禁用，改用Handler定时任务")
    }
    
    /**
     * 取消定期更新
     */
    private fun cancelPeriodicUpdate() {
        // Cancels updateJob only while it is active and always clears the reference. The dismiss
        // listeners call it on every close.
        try {
            if (updateJob?.isActive == true) {
                LogUtils.d(TAG, "取消周期性更新任务")
                updateJob?.cancel()
            }
            updateJob = null
        } catch (e: Exception) {
            LogUtils.e(TAG, "取消周期性更新任务时出错: ${e.message}", e)
        }
    }
    
    /**
     * 更新价格显示（用于定时更新和初始化）
     */
    private fun updatePriceDisplay() {
        // Main redraw path. The price always comes from getCurrentPayAmount, so it matches what
        // processPurchase charges. The labels follow the same tier order. tvHolidayTip is written
        // here only in the cases the countdown does not own.
        dialog?.let { d ->
            try {
                val tvPrice = d.findViewById<TextView>(R.id.tvPrice)
                val tvOriginPrice = d.findViewById<TextView>(R.id.tvOriginPrice)
                val tvDiscountTag = d.findViewById<TextView>(R.id.tvDiscountTag)
                val tvHolidayTip = d.findViewById<TextView>(R.id.tvHolidayTip)

                // The amount and the labels are computed separately; for type 2 with the red
                // packet the price is overwritten below with the same 40-10=30.00.
                val currentPrice = getCurrentPayAmount()
                val curStr = String.format(Locale.getDefault(), "%.2f", currentPrice)
                tvPrice?.text = "¥$curStr"

                // 是否已付款
                val isPaid = try { paymentManager.isPaid() } catch (_: Exception) { false }
                // 是否已绑定邮箱
                val isEmailRegistered = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_: Exception) { false }

                // 显示原价划线与优惠文案
                val originalStr = String.format(Locale.getDefault(), "%.2f", 40.0)
                if (!isPaid && cachedHasBindDevice == true) {
                    tvOriginPrice?.visibility = View.VISIBLE
                    tvOriginPrice?.text = convertScript("原价¥$originalStr")
                    tvDiscountTag?.visibility = View.VISIBLE
                    tvDiscountTag?.text = convertScript("绑定设备特价")
                } else if (!isPaid && cachedHasBindDevice != true && isEmailRegistered) {
                    tvOriginPrice?.visibility = View.VISIBLE
                    tvOriginPrice?.text = convertScript("原价¥$originalStr")
                    tvDiscountTag?.visibility = View.VISIBLE
                    tvDiscountTag?.text = convertScript("绑定邮箱特价")
                } else if (!isPaid && cachedHasBindDevice != true && !isEmailRegistered) {
                    // 未绑定设备 + 未绑定邮箱 = 按用户类型优惠
                    val userType = getUserType()
                    val rpEnabled = AppUpdateChecker.isRedPacketEnabledCached(context)
                    when (userType) {
                        0 -> {
                            // 新用户：显示新用户优惠
                            val disOriginalStr = String.format(Locale.getDefault(), "%.2f", 40.0)
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$disOriginalStr")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript(if (rpEnabled) "限时立减" else "新用户特价")
                        }
                        1 -> {
                            // 活跃用户：显示活跃用户优惠
                            val disOriginalStr = String.format(Locale.getDefault(), "%.2f", 40.0)
                            tvOriginPrice?.visibility = View.VISIBLE
                            tvOriginPrice?.text = convertScript("原价¥$disOriginalStr")
                            tvDiscountTag?.visibility = View.VISIBLE
                            tvDiscountTag?.text = convertScript(if (rpEnabled) "限时立减" else "活跃用户特价")
                        }
                        else -> {
                            // 普通用户：仅在开启福利时展示“限时立减”并抵扣红包
                            if (rpEnabled) {
                                // For type 2 the base is 40, so this gives 30.00 against 40.00,
                                // the same as getCurrentPayAmount's red-packet tier.
                                val base = getBaseOriginalPrice()
                                val redMinus = 10.0
                                val finalPrice = (base - redMinus).coerceAtLeast(0.01)
                                val disCurrentStr = String.format(Locale.getDefault(), "%.2f", finalPrice)
                                val disOriginalStr = String.format(Locale.getDefault(), "%.2f", base)
                                tvPrice?.text = "¥$disCurrentStr"
                                tvOriginPrice?.visibility = View.VISIBLE
                                tvOriginPrice?.text = convertScript("原价¥$disOriginalStr")
                                tvDiscountTag?.visibility = View.VISIBLE
                                tvDiscountTag?.text = convertScript("限时立减")
                            } else {
                                // Type 2 without the red packet shows the plain price with no
                                // discount labels.
                                tvOriginPrice?.visibility = View.GONE
                                tvDiscountTag?.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    tvOriginPrice?.visibility = View.GONE
                    tvDiscountTag?.visibility = View.GONE
                }
                // 始终对原价文本应用划线效果
                tvOriginPrice?.let { it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }

                // 提示文案：新/活跃用户未绑定时由倒计时负责，其余情况在此设置
                tvHolidayTip?.let {
                    // The tip is handled here when the user has paid, is type 2, or has a device
                    // or email binding. For unbound types 0 and 1 the countdown ticker writes the
                    // tip instead, and this block leaves it untouched.
                    val userType = getUserType()
                    // The user type is read again for the red-packet amount below; both reads come
                    // from the same PaymentManager call.
                    if (isPaid || (userType != 0 && userType != 1) || cachedHasBindDevice == true || isEmailRegistered) {
                        val userTypeTip = getUserType()
                        val rpEnabledTip = AppUpdateChecker.isRedPacketEnabledCached(context)
                        if (!isPaid && cachedHasBindDevice == true) {
                            val finalPrice = getCurrentPayAmount()
                            val finalStr = String.format(Locale.getDefault(), "%.2f", finalPrice)
                            it.text = convertScript("已成功绑定设备号，此时激活只需¥$finalStr")
                            it.visibility = View.VISIBLE
                        } else if (!isPaid && cachedHasBindDevice != true && isEmailRegistered) {
                            // 仅提醒已绑定，不展示时间倒计时
                            val finalPrice = getCurrentPayAmount()
                            val finalStr = String.format(Locale.getDefault(), "%.2f", finalPrice)
                            it.text = convertScript("已成功绑定邮箱，此时激活只需¥$finalStr")
                            it.visibility = View.VISIBLE
                        } else if (!isPaid && cachedHasBindDevice != true && !isEmailRegistered && !isWithinNewUserWindow()) {
                            // Reached only when no binding applies and the user is outside the
                            // new-user window. For example, type 2 with the red packet reads
                            // "已享受限时立减优惠¥10.00", and with the red packet off it invites binding.
                            if (rpEnabledTip) {
                                // 提示已享受限时立减优惠（无时间）
                                val minus = when (userTypeTip) { 0 -> 5.0; 1 -> 7.0; else -> 10.0 }
                                // The red-packet amount per type: 5, 7 or 10.
                                val minusStr = String.format(Locale.getDefault(), "%.2f", minus)
                                it.text = convertScript("已享受限时立减优惠¥$minusStr")
                                it.visibility = View.VISIBLE
                            } else {
                                // 提示可绑定获取特价
                                it.text = convertScript("绑定设备号或邮箱享特价优惠")
                                it.visibility = View.VISIBLE
                            }
                        } else {
                            // Remaining cases, such as a paid user, hide the tip.
                            it.visibility = View.GONE
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新价格显示时出错: ${e.message}", e)
            }
        }
    }
    
    /**
     * 关闭对话框
     */
    fun dismiss() {
        // Closes this instance's prompt: stops the ticker, dismisses the window (which runs the
        // dismiss listener and stamps lastDismissTime), and drops the dialog reference so redraw
        // helpers stop touching it.
        try {
            LogUtils.d(TAG, "关闭付费对话框")
            cancelPeriodicUpdate()
            // 停止倒计时刷新
            try {
                // When no ticker exists the !! throws and the catch skips the rest of this block;
                // dismissal continues below.
                countdownHandler?.removeCallbacks(countdownRunnable!!)
                countdownRunnable = null
                countdownHandler = null
            } catch (_: Exception) {}
            // The window is dismissed first, so the listener has already cleared the static flags
            // by the time they are reset again here.
            dialog?.dismiss()
            dialog = null
            isShowingDialog = false // 重置显示标志位
            // 重置当前实例引用
            if (currentDialogInstance === this) {
                // The static reference is cleared only if it points at this instance, so
                // dismissing a stale instance cannot orphan another instance's live prompt.
                currentDialogInstance = null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框时出错: ${e.message}", e)
        }
    }
    
    /**
     * 更新使用情况显示（已禁用）
     */
    private fun updateUsageInfoDisplay() {
        // Only logs; price and tip rendering live in updatePriceDisplay.
        LogUtils.d(TAG, "updateUsageInfoDisplay已禁用，改用updatePriceDisplay")
    }
    
    /**
     * 显示付费对话框（从激活软件按钮调用时使用）
     * @param paymentCallback 付费回调，返回付费结果
     */
    fun showFromButton(paymentCallback: (Boolean) -> Unit) {
        // 统一拦截：如已付费、全员免费或临时激活，则不再弹窗
        try {
            // Same build as show() with three differences visible here: temporary activation also
            // suppresses the prompt, there is no cooldown check, and the session flag is not
            // marked. A user tap therefore opens the prompt even right after a dismissal.
            val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
            val temp = paymentManager.isTemporaryActivated()
            if (paymentManager.isPaid() || isGlobalFree || temp) {
                LogUtils.d(TAG, "状态无需弹窗（按钮）：已付费=${paymentManager.isPaid()}，全员免费=${isGlobalFree}，临时激活=${temp}，拦截显示")
                return
            }
        } catch (_: Exception) { }
        // 检查是否有对话框正在显示
        if (isReallyShowing()) {
            LogUtils.d(TAG, "已有对话框正在显示，不再创建新对话框")
            return
        }
        
        // 避免重复弹窗
        if (dialog != null && dialog!!.isShowing) {
            LogUtils.d(TAG, "对话框实例已在显示中，不再创建新对话框")
            return
        }
        
        try {
            LogUtils.d(TAG, "开始创建付费对话框（从按钮调用）")
            // The flags are claimed before setup exactly as in show(), and every early return
            // below releases them.
            isShowingDialog = true
            currentDialogInstance = this

            // 若传入非 Activity Context，尝试解包为 Activity；仍不可用则放弃本次弹窗
            var safeContext: Context? = context
            if (safeContext !is Activity) {
                // 逐层解包 ContextWrapper
                var temp: Context? = safeContext
                while (temp is ContextWrapper && temp !is Activity) {
                    temp = temp.baseContext
                }
                safeContext = if (temp is Activity) temp else null
            }
            if (safeContext == null || (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed))) {
                LogUtils.w(TAG, "Activity无效或已销毁，跳过显示付费对话框（按钮）")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }

            // 优先加载缓存的绑定状态
            try {
                val cached = getBestEffortBindStatusCached()
                if (cached != null) {
                    cachedHasBindDevice = cached
                    saveLastKnownBindDevice(cached)
                    LogUtils.d(TAG, "从缓存加载到设备绑定状态: $cached")
                }
            } catch (_: Exception) { }
            
            // 预加载最新绑定状态（异步）
            preloadDeviceBindStatusSync()
            
            val newDialog = Dialog(context, R.style.DialogTheme)
            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newDialog.setContentView(R.layout.dialog_payment)
            // 对话框显示后对整个内容应用已保存的简繁样式
            newDialog.setOnShowListener {
                try {
                    ChineseScriptUtil.applySavedStyleToVisibleText(newDialog.window?.decorView, newDialog.context)
                } catch (_: Exception) { }
            }
            newDialog.setCancelable(false) // 不允许通过返回键关闭
            newDialog.setCanceledOnTouchOutside(false) // 禁止点击外部关闭
            
            newDialog.window?.let { window ->
                // 居中显示
                window.setGravity(Gravity.CENTER)
                val params = WindowManager.LayoutParams()
                params.copyFrom(window.attributes)
                // 宽度为屏幕宽度的90%
                params.width = (newDialog.context.resources.displayMetrics.widthPixels * 0.9).toInt()
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = params
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            
            // 获取UI组件引用
            val btnPay = newDialog.findViewById<Button>(R.id.btnPay)
            val btnLater = newDialog.findViewById<Button>(R.id.btnLater)
            
            // 设置“为什么选择浅夏闹钟？”按钮
            setupWhyHelpIcon(newDialog)
            
            LogUtils.d(TAG, "设置按钮点击事件: btnPay=${btnPay != null}, btnLater=${btnLater != null}")
            
            // 设置立即激活按钮点击事件 - 先绑定邮箱（若需要），再处理付款
            btnPay?.setOnClickListener {
                LogUtils.d(TAG, "点击了立即激活软件按钮")
                // 先邮箱绑定（若启用），再设备号优惠
                val needEmail = try { AppUpdateChecker.isEmailBindRequiredCached(newDialog.context) } catch (_: Exception) { true }
                if (needEmail && !EmailRegisterDialog.isEmailRegistered(newDialog.context)) {
                    LogUtils.d(TAG, "配置要求先绑定邮箱，且用户未绑定，显示邮箱绑定对话框")
                    newDialog.dismiss()
                    EmailRegisterDialog.show(newDialog.context) { bound ->
                        if (bound) {
                            // 用户已绑定邮箱，检查是否有设备号绑定优惠
                            if (cachedHasBindDevice == null) {
                                // 如果还没有检查过，先检查一次
                                Thread {
                                    cachedHasBindDevice = checkDeviceBindStatusSync()
                                    handler.post {
                                        processPurchase(paymentCallback)
                                    }
                                }.start()
                            } else {
                                // 已检查过，直接处理
                                processPurchase(paymentCallback)
                            }
                        } else {
                            // 用户取消了绑定，稍后再次显示对话框
                            handler.postDelayed({
                                if (!paymentManager.isPaid() && !isShowingDialog) {
                                    // The re-show after an email cancel goes through show(), so
                                    // the cooldown and session logic apply to it even though this
                                    // prompt came from a button.
                                    show(paymentCallback)
                                }
                            }, LATER_BUTTON_DELAY)
                        }
                    }
                    return@setOnClickListener
                }
                
                // 已绑定邮箱，检查是否有设备号绑定优惠
                LogUtils.d(TAG, "邮箱检查通过（已绑定或无需绑定）: ${EmailRegisterDialog.getRegisteredEmail(newDialog.context)}")
                
                // 检查是否需要等待设备绑定状态
                if (cachedHasBindDevice == null) {
                    // 如果还没有检查过，先检查一次
                    Thread {
                        cachedHasBindDevice = checkDeviceBindStatusSync()
                        Handler(Looper.getMainLooper()).post {
                            processPurchase(paymentCallback)
                        }
                    }.start()
                } else {
                    // 已检查过，直接处理
                    processPurchase(paymentCallback)
                }
            }
            
            // 设置以后再说按钮点击事件
            btnLater?.setOnClickListener {
                LogUtils.d(TAG, "点击了稍后再说按钮")
                userClickedLater = true
                newDialog.dismiss()
                // 设备已绑定时延后再次显示；否则展示好评有奖或推荐礼物弹窗
                val cached = getBestEffortBindStatusCached()
                if (cached == true) {
                    LogUtils.d(TAG, "(缓存)设备已绑定，不再显示绑定弹窗")
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!paymentManager.isPaid() && !isShowingDialog) {
                            show(paymentCallback)
                        }
                    }, LATER_BUTTON_DELAY) // 延后时间：1分钟
                } else if (cached == false || cached == null) {
                    // 推荐礼物弹窗
                    val showRecommendGift: () -> Unit = {
                        com.renvoro.alarm.utils.RecommendGiftDialog.show(newDialog.context) {
                            newDialog.dismiss()
                            paymentCallback(false)
                        }
                    }
                    // 好评有奖弹窗，结束后展示推荐礼物弹窗
                    val showGoodReview: () -> Unit = {
                        val welfare = GoodReviewWelfareDialog(newDialog.context)
                        welfare.show { _ ->
                            com.renvoro.alarm.utils.RecommendGiftDialog.show(newDialog.context) {
                                newDialog.dismiss()
                                paymentCallback(false)
                            }
                        }
                    }
                    val appCtx: Context? = newDialog.context.applicationContext
                    if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx!!)) {
                        showGoodReview()
                    } else {
                        // 检查一次最新配置后再决定展示哪个弹窗（回调在检查线程上，弹窗回到主线程展示）
                        AppUpdateChecker.checkNow(appCtx, false) {
                            Handler(Looper.getMainLooper()).post {
                                if (AppUpdateChecker.isGoodReviewWelfareEnabledCached(appCtx)) {
                                    showGoodReview()
                                } else {
                                    showRecommendGift()
                                }
                            }
                        }
                    }
                }
                
                // 点击"再说"后只通知外部回调未付款
                paymentCallback(false)
            }
            
            // 保存对话框引用
            dialog = newDialog

            // 更新UI
            updateUIWithLatestData()
            userClickedLater = false
            
            // 在展示前再次确认Activity有效，避免BadTokenException
            if (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed)) {
                LogUtils.w(TAG, "展示前Activity已无效，取消显示付费对话框（按钮）")
                isShowingDialog = false
                currentDialogInstance = null
                return
            }
            
            // 设置对话框关闭监听器，重置标志位
            dialog?.setOnDismissListener {
                LogUtils.d(TAG, "对话框被关闭")
                cancelPeriodicUpdate()
                // 记录关闭时间，用于冷却机制
                lastDismissTime = System.currentTimeMillis()
                isShowingDialog = false // 重置显示标志位
                currentDialogInstance = null // 清空对话框实例引用
            }
            // 显示对话框
            dialog?.show()

            // 启动倒计时展示（如果适用）
            try { setupNewUserCountdown(dialog) } catch (_: Exception) {}
            // 初始化价格显示
            try { updatePriceDisplay() } catch (_: Exception) {}
            
            // Unlike show(), no markShownInSession() call precedes this, so hasShownInSession()
            // does not change.
            LogUtils.d(TAG, "付费对话框已显示（从按钮调用）")
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建付费对话框时出错: ${e.message}", e)
            isShowingDialog = false // 出错时重置标志位
        }
    }
    
    /**
     * 异步检查设备是否绑定，结果在主线程回调
     */
    private fun checkDeviceBindStatus(callback: (Boolean) -> Unit) {
        // 在后台线程执行API请求，避免UI线程阻塞
        CoroutineScope(Dispatchers.IO).launch {
            // Asynchronous version of the bind check, running on Dispatchers.IO in its own
            // CoroutineScope, which is not tied to any lifecycle. Results are persisted and
            // delivered on the main thread. Any failure ends in callback(false), so the callback
            // is called exactly once.
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val apiUrl = ApiConfig.API_CHECK_DEVICE_BIND
                
                LogUtils.d(TAG, "检查设备绑定状态: $deviceId")
                
                // 优先使用 HTTPS
                val httpsUrl = NetworkHelper.ensureHttpsUrl(apiUrl)
                // lateinit for the same reason as in the blocking version: either the HTTPS or the
                // HTTP branch assigns it, or the exception ends in the outer catch.
                lateinit var connection: HttpURLConnection
                try {
                    val url = URL(httpsUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true // 自动处理重定向
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.doOutput = true
                    connection.doInput = true
                    LogUtils.d(TAG, "使用 HTTPS 请求: $httpsUrl")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原始 URL 是 HTTP，尝试使用 HTTP 回退
                    if (httpsUrl != apiUrl && apiUrl.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        val url = URL(apiUrl)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                        connection.setRequestProperty("Accept", "application/json")
                        connection.doOutput = true
                        connection.doInput = true
                        LogUtils.d(TAG, "使用 HTTP 回退: $apiUrl")
                    } else {
                        throw e
                    }
                }
                
                val jsonObject = JSONObject().apply {
                    put("device_id", deviceId)
                }
                
                val outputStream = OutputStreamWriter(connection.outputStream)
                outputStream.write(jsonObject.toString())
                outputStream.flush()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "API响应码: $responseCode")
                
                // 处理重定向（301、302、303）
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // Same one-step redirect handling as the blocking version, with https
                    // preferred and a fallback to the original Location when only the rewritten
                    // URL fails.
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    
                    if (originalRedirectUrl != null) {
                        var redirectUrl = originalRedirectUrl
                        if (redirectUrl.startsWith("http://", ignoreCase = true)) {
                            redirectUrl = redirectUrl.replace("http://", "https://", ignoreCase = true)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrl")
                        }
                        connection.disconnect()
                        
                        val finalRedirectUrl = redirectUrl
                        val newConnection = try {
                            val url = URL(finalRedirectUrl)
                            val conn = url.openConnection() as HttpURLConnection
                            conn.instanceFollowRedirects = true
                            conn.requestMethod = "POST"
                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            conn.setRequestProperty("Accept", "application/json")
                            conn.doOutput = true
                            conn.doInput = true
                            LogUtils.d(TAG, "使用 HTTPS 重定向: $finalRedirectUrl")
                            conn
                        } catch (e: Exception) {
                            if (finalRedirectUrl != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                val httpUrl = URL(originalRedirectUrl)
                                val newConn = httpUrl.openConnection() as HttpURLConnection
                                newConn.instanceFollowRedirects = true
                                newConn.requestMethod = "POST"
                                newConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                                newConn.setRequestProperty("Accept", "application/json")
                                newConn.doOutput = true
                                newConn.doInput = true
                                LogUtils.d(TAG, "使用 HTTP 重定向回退: $originalRedirectUrl")
                                newConn
                            } else {
                                throw e
                            }
                        }
                        val newOutputStream = OutputStreamWriter(newConnection.outputStream)
                        newOutputStream.write(jsonObject.toString())
                        newOutputStream.flush()
                        newOutputStream.close()
                        val newResponseCode = newConnection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                            val reader = BufferedReader(InputStreamReader(newConnection.inputStream))
                            val response = StringBuilder()
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                response.append(line)
                            }
                            reader.close()
                            
                            val responseStr = response.toString()
                            LogUtils.d(TAG, "重定向后API响应: $responseStr")
                            
                            try {
                                val jsonStr = extractJsonFromResponse(responseStr)
                                val jsonResponse = JSONObject(jsonStr)
                                val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                                
                                // The prefs update and the callback both run on Main.
                                // return@launch then skips the trailing callback(false), so a
                                // parsed reply produces exactly one callback.
                                withContext(Dispatchers.Main) {
                                    // 切换到主线程保存结果并回调
                                    LogUtils.d(TAG, "设备绑定状态: $hasBindDevice")
                                    val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                                    updateDeviceBindPrefsFromServer(hasBindDevice, replyDeviceId)
                                    callback(hasBindDevice)
                                }
                                return@launch
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                            }
                        }
                        // If the redirect reply is not usable, control falls through: the 200
                        // check below fails for a 3xx, and the method ends in callback(false).
                        newConnection.disconnect()
                    }
                }
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    val responseStr = response.toString()
                    LogUtils.d(TAG, "API响应: $responseStr")
                    
                    try {
                        // 提取JSON部分（去除HTML注释和错误信息）
                        val jsonStr = extractJsonFromResponse(responseStr)
                        val jsonResponse = JSONObject(jsonStr)
                        val hasBindDevice = jsonResponse.optBoolean("has_bind", false)
                        
                        withContext(Dispatchers.Main) {
                            // 切换到主线程保存结果并回调
                            LogUtils.d(TAG, "设备绑定状态: $hasBindDevice")
                            val replyDeviceId = jsonResponse.optString("reply_device_id", "")
                            updateDeviceBindPrefsFromServer(hasBindDevice, replyDeviceId)
                            callback(hasBindDevice)
                        }
                        return@launch
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                    }
                }
                // Reached for a non-200 reply or a parse error on the direct reply; the false
                // fallback follows.
                connection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "检查设备绑定时出错: ${e.message}", e)
            }
            
            // 未得到有效结果时回调false，避免流程阻塞
            withContext(Dispatchers.Main) {
                // Shared exit for every unsuccessful path, including exceptions, so callers always
                // get an answer.
                callback(false)
            }
        }
    }

    /**
     * 预加载设备绑定状态（后台线程同步请求）
     */
    private fun preloadDeviceBindStatusSync() {
        // Runs only while the status is unknown, so a cached value loaded in show() prevents the
        // network call. The result goes into both the last-known pref and cachedHasBindDevice
        // before the UI is touched.
        if (cachedHasBindDevice == null) {
            LogUtils.d(TAG, "预加载设备绑定状态")
            Thread {
                // A failed check returns false, so a network error is stored as "not bound" in the
                // last-known pref.
                val hasBind = checkDeviceBindStatusSync()
                saveLastKnownBindDevice(hasBind)
                // This field is written from the worker thread and read by the UI thread.
                cachedHasBindDevice = hasBind
                LogUtils.d(TAG, "设备绑定状态预加载完成: 是否绑定=$cachedHasBindDevice")
                // 拿到最新值后立即刷新对话框中的价格与UI
                Handler(Looper.getMainLooper()).post {
                    // The prompt may already be dismissed by the time the check finishes; the null
                    // dialog then makes the refresh a no-op.
                    dialog?.let { d ->
                        val tvPrice = d.findViewById<TextView>(R.id.tvPrice)
                        val tvOriginPrice = d.findViewById<TextView>(R.id.tvOriginPrice)
                        val tvDiscountTag = d.findViewById<TextView>(R.id.tvDiscountTag)
                        // All three price views must exist, otherwise nothing is redrawn.
                        if (tvPrice != null && tvOriginPrice != null && tvDiscountTag != null) {
                            // Here the struck-through price is getBaseOriginalPrice(), so for type
                            // 0 it reads 30.00, whereas updatePriceDisplay shows 40.00.
                            val originPrice = getBaseOriginalPrice()
                            val displayPrice = getCurrentPayAmount()
                            val isPaid = try { paymentManager.isPaid() } catch (_: Exception) { false }
                            val isEmailRegistered = try { EmailRegisterDialog.isEmailRegistered(context) } catch (_:Exception) { false }
                            val priceStr = String.format(Locale.getDefault(), "%.2f", displayPrice)
                            val originPriceStr = String.format(Locale.getDefault(), "%.2f", originPrice)
                            tvPrice.text = "¥" + priceStr
                            if (!isPaid && cachedHasBindDevice == true) {
                                tvOriginPrice.visibility = View.VISIBLE
                                tvOriginPrice.text = convertScript("原价¥$originPriceStr")
                                tvDiscountTag.visibility = View.VISIBLE
                                tvDiscountTag.text = convertScript("绑定设备特价")
                                tvOriginPrice.paintFlags = tvOriginPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            } else if (!isPaid && cachedHasBindDevice != true && isEmailRegistered) {
                                tvOriginPrice.visibility = View.VISIBLE
                                tvOriginPrice.text = convertScript("原价¥$originPriceStr")
                                tvDiscountTag.visibility = View.VISIBLE
                                tvDiscountTag.text = convertScript("绑定邮箱特价")
                                tvOriginPrice.paintFlags = tvOriginPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            } else {
                                // Without a binding both labels are hidden, including the per-type
                                // offers; the next updatePriceDisplay or countdown tick redraws
                                // them.
                                tvOriginPrice.visibility = View.GONE
                                tvDiscountTag.visibility = View.GONE
                            }
                        }
                    }
                }
            }.start()
        }
    }

    
    /**
     * 处理购买逻辑：关闭当前对话框并显示支付方式选择对话框
     */
    private fun processPurchase(paymentCallback: (Boolean) -> Unit) {
        // The amount is only logged. showPaymentMethodDialog recomputes it, and the chooser's
        // finalAmount is what is charged. The prompt is dismissed, then the payment-in-progress
        // flag is set in PaymentManager and cleared inside the chooser's result callback.
        val currentPrice = getCurrentPayAmount()
        LogUtils.d(TAG, "当前价格: $currentPrice")
        
        // 关闭当前对话框
        dismiss()
        
        // 标记支付流程进行中
        paymentManager.setPaymentProcessActive(true)
        
        // 显示支付方式选择对话框，传入支付结果回调
        showPaymentMethodDialog { paymentResult ->
            // 支付完成后重置支付处理状态
            paymentManager.setPaymentProcessActive(false)
            
            // Only logs. Nothing here schedules another prompt after an unfinished payment; the
            // caller alone receives the result.
            if (!paymentResult && !paymentManager.isPaid()) {
                LogUtils.d(TAG, "支付未完成，不再自动弹出付费对话框")
            }
            
            // 只通知外部回调
            paymentCallback(paymentResult)
        }
    }
    
    /**
     * 从响应中提取JSON部分（去除HTML注释和错误信息）
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应直接以 { 或 [ 开头，直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // A reply already starting with { or [ (after trimming) is returned as is. Otherwise
            // extraction begins at the last { or [, so for a line such as <!-- note
            // -->{"has_bind":true} the result is {"has_bind":true}. This yields the whole reply
            // only for flat objects like the bind reply.
            return response.trim()
        }
        
        // 从最后一个 { 或 [ 开始截取JSON（通常JSON在HTML注释之后）
        val jsonStart = response.lastIndexOf('{')
        // lastIndexOf returns -1 when the character is absent, which the when below uses to pick a
        // start.
        val jsonBracketStart = response.lastIndexOf('[')
        // When both are present, the later one wins: in x[1]{"a":1} the { at the end is chosen.
        val startIndex = when {
            jsonStart >= 0 && jsonBracketStart >= 0 -> maxOf(jsonStart, jsonBracketStart)
            jsonStart >= 0 -> jsonStart
            jsonBracketStart >= 0 -> jsonBracketStart
            else -> -1
        }
        
        // substring keeps everything to the end, so anything after the JSON stays in the result
        // and makes JSONObject parsing fail.
        return if (startIndex >= 0) {
            response.substring(startIndex)
        } else {
            // With no brace at all, the original text is returned and JSONObject throws. The
            // callers catch that, so the result is treated as not bound.
            response
        }
    }
}
