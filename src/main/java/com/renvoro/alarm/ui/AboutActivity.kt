/*
 * Builds the About screen: version and device id, email binding status, update status and a column
 * of help entries, most of which open WebViewActivity with a remote page plus a bundled asset
 * fallback. onCreate wires every click listener once. onResume then re-applies visibility in
 * layers, so later steps override earlier ones: the cached system-notice switch, then the
 * temporary-activation state, then a per-app preference. The price dialog runs a once-per-second
 * main-thread tick that rebuilds a coloured note until the dialog is dismissed. The infinite
 * NEW-badge animators are kept in a list so onDestroy can cancel them.
 */
package com.renvoro.alarm.ui

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.dialog.ImageZoomDialog
import com.renvoro.alarm.ui.dialog.RateAppHintDialog
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.EmailRegisterDialog
import com.renvoro.alarm.utils.EmailRegistrationCallback
import com.renvoro.alarm.utils.EmailUnbindCallback
import com.renvoro.alarm.utils.EmailUnbindDialog
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.StatusBarInsets

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 关于页面Activity
 * 显示版本号、设备号及各类帮助、联系入口
 */
class AboutActivity : AppCompatActivity() {

    /**
     * WEB_BASE is joined with a page filename to form each remote help page URL. The threshold is
     * the tap count the app icon must exceed to reveal the run-log entry.
     */
    private companion object {
        const val WEB_BASE = "https://www.vendor.example/app/alarm/php-api/"
        /**
         * The check is strictly greater-than, so the entry appears on the 21st tap, not the 20th.
         */
        const val RUN_LOG_CLICK_THRESHOLD = 20
    }

    /**
     * Lives as long as this activity instance and is never reset, so taps keep accumulating until
     * the activity is recreated.
     */
    private var runLogClickCount: Int = 0

    /**
     * Filled only by startNewBadgeAnimation; these animators repeat forever, so they must stay
     * reachable to be cancelled.
     */
    private val newBadgeAnimators = mutableListOf<ObjectAnimator>()

    /**
     * Cancelling before super.onDestroy stops the infinite animators from running on against a
     * view whose activity is gone.
     */
    override fun onDestroy() {
        // Clearing the list after cancelling means a second destroy pass has nothing to cancel
        // twice.
        newBadgeAnimators.forEach { it.cancel() }
        newBadgeAnimators.clear()
        super.onDestroy()
    }

    /**
     * Every visible literal string on this screen goes through this wrapper; new strings should
     * too, or they will not match the rest of the text.
     */
    private fun convertScript(text: String): String =
        ChineseScriptUtil.convertText(this, text)

    /**
     * 获取用于UI展示和计时的起始时间（毫秒）
     * 优先读取 SharedPreferences 的 server_create_time_ms，
     * 其次解析 first_install_time，最后使用 PackageInfo.firstInstallTime
     * @return 起始时间（毫秒时间戳），0表示无法获取
     */
    private fun getInstallStartTimeMsForUi(): Long {
        // The outer catch turns any failure in any tier into 0, which formatElapsed's caller
        // treats as an unknown start.
        return try {
            val pm = PaymentManager.getInstance(this)
            val sp = pm.getSharedPreferences()
            
            // 从 server_create_time_ms 读取
            try {
                // getLong throws if the key holds another type; the inner catch lets the lookup
                // continue to the next source. Zero or negative values also fall through.
                val cachedMs = sp.getLong("server_create_time_ms", 0L)
                if (cachedMs > 0) return cachedMs
            } catch (_: Exception) {}
            
            // 如果无法获取 server_create_time_ms，使用首次安装时间作为后备
            val firstInstallTime = sp.getString("first_install_time", null)
            // Both an empty string and a missing key skip straight to the package manager
            // fallback.
            if (!firstInstallTime.isNullOrEmpty()) {
                // The patterns are tried in order, and the first non-null parse returns from the
                // whole function, because forEach is inline. DateFormat.parse(String) accepts
                // trailing text, so a value with milliseconds is already accepted by the first
                // pattern, without the fraction.
                listOf(
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS"
                ).forEach { pattern ->
                    try {
                        @Suppress("SimpleDateFormat")
                        val sdf = SimpleDateFormat(pattern, java.util.Locale.getDefault())
                        val parsed = sdf.parse(firstInstallTime)
                        if (parsed != null) return parsed.time
                    } catch (_: Exception) {}
                }
            }

            // 最后使用 PackageInfo.firstInstallTime
            packageManager.getPackageInfo(packageName, 0).firstInstallTime
        } catch (_: Exception) {
            // Reached only if even getPackageInfo throws.
            0L
        }
    }

    /** 将毫秒差值格式化为 X天X小时X分X秒（跳过为0的单位，秒始终显示） */
    private fun formatElapsed(elapsedMs: Long): String {
        // Non-positive input yields "0秒". This includes the 0 that the price dialog passes when no
        // start time could be found.
        if (elapsedMs <= 0L) return convertScript("0秒")
        // Worked example: 90061000 ms is 90061 s, which is 1 day with 3661 s left, then 1 hour
        // with 61 s left, then 1 minute and 1 second, giving "1天1小时1分1秒".
        var secondsTotal = elapsedMs / 1000L
        val days = secondsTotal / 86400L
        secondsTotal %= 86400L
        val hours = secondsTotal / 3600L
        secondsTotal %= 3600L
        val minutes = secondsTotal / 60L
        val seconds = secondsTotal % 60L

        val sb = StringBuilder()
        if (days > 0L) sb.append(convertScript("$days" + "天"))
        // A larger unit forces every smaller unit to show. One day and five seconds gives
        // "1天0小时0分5秒", while 65 s gives only "1分5秒".
        if (hours > 0L || days > 0L) sb.append(convertScript("$hours" + "小时"))
        if (minutes > 0L || hours > 0L || days > 0L) sb.append(convertScript("$minutes" + "分"))
        // Seconds are always appended, so the result is never empty.
        sb.append(convertScript("$seconds" + "秒"))

        return sb.toString()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏沉浸式模式
        ImmersiveSystemBars.enable(this)
        
        // The layout must be inflated before the inset padding below, because that padding looks
        // up views by id.
        setContentView(R.layout.activity_about)
        
        // 为头部和底部版权区预留系统栏内边距
        val topInset = (14 * resources.displayMetrics.density).toInt()
        // The 14 dp and 20 dp base paddings are converted to pixels, e.g. at density 3.0 they
        // become 42 and 60 px. The cast truncates fractions.
        val bottomInset = (20 * resources.displayMetrics.density).toInt()
        // The nullable lookups skip a header or footer that the layout does not contain.
        findViewById<android.view.View?>(R.id.about_hero_header)?.let { StatusBarInsets.applyTopPadding(it, topInset) }
        findViewById<android.view.View?>(R.id.about_copyright_footer)?.let { StatusBarInsets.applyBottomPadding(it, bottomInset) }
        
        // 隐藏ActionBar（因为使用自定义布局，通过隐藏实现）
        supportActionBar?.hide()
        
        // 设置返回按钮
        findViewById<View>(R.id.btn_back).setOnClickListener {
            // Back only closes this activity; there is no other navigation.
            finish()
        }
        
        // 运行日志入口：仅当文件日志开关开启时，点击应用图标超过20次后显示
        val fileLogEnabled = AppUpdateChecker.isFileLogEnabledCached(this)
        // With the switch off, the icon gets no listener at all. The entry's visibility is then
        // left to updateRunLogEntryVisibility in onResume, which hides it.
        if (fileLogEnabled) {
            val ivAppIcon = findViewById<ImageView>(R.id.iv_app_icon)
            val runLogItem = findViewById<LinearLayout>(R.id.run_log_item)
            val dividerRunLog = findViewById<View>(R.id.divider_run_log)
            ivAppIcon.setOnClickListener {
                // The count keeps rising past the threshold. Once the entry is visible, the check
                // below stops further taps from repeating the refresh.
                runLogClickCount++
                if (runLogClickCount > RUN_LOG_CLICK_THRESHOLD) {
                    // Revealing the entry also reveals its divider and immediately fills in the
                    // log-file count.
                    if (runLogItem?.visibility != View.VISIBLE) {
                        runLogItem?.visibility = View.VISIBLE
                        dividerRunLog?.visibility = View.VISIBLE
                        updateRunLogCountText()
                    }
                }
            }
        }

        // 运行日志入口点击：跳转到日志查看页
        findViewById<LinearLayout>(R.id.run_log_item).setOnClickListener {
            try {
                // Launch failures are logged and shown as a toast rather than propagated.
                startActivity(Intent(this, RunLogViewerActivity::class.java))
            } catch (e: Exception) {
                LogUtils.e("AboutActivity", "打开运行日志失败", e)
                Toast.makeText(this, convertScript("打开运行日志失败"), Toast.LENGTH_SHORT).show()
            }
        }
        
        // 显示版本信息
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // The version is read once when the screen is created.
        val versionName = packageInfo.versionName
        
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        tvVersion.text = convertScript("版本号: $versionName")
        
        // 获取设备ID
        val deviceInfoManager = DeviceInfoManager(this)
        // The id is read once here, and the same value is what the copy listener below puts on the
        // clipboard.
        val deviceId = deviceInfoManager.getDeviceId()
        
        // 显示设备号
        val tvDeviceId = findViewById<TextView>(R.id.tv_device_id)
        tvDeviceId.text = convertScript("设备号: $deviceId")
        
        // 设置"本机设备号"文本点击事件，复制到剪贴板
        tvDeviceId.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The label goes through script conversion, but the copied device id is left
            // unchanged.
            val clip = ClipData.newPlainText(convertScript("设备号"), deviceId)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, convertScript("本机设备号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        }
        
        // 常见问题点击事件
        findViewById<LinearLayout>(R.id.faq_item).setOnClickListener {
            // Each help page passes a remote URL and the bare asset filename as its fallback, so
            // the same name must exist on the server and in assets.
            openWebPageWithFallback(
                convertScript("常见问题"),
                WEB_BASE + "faq.html",
                "faq.html",
                convertScript("无法打开常见问题，请稍后重试")
            )
        }

        // 刷新检查更新状态
        updateCheckUpdateStatus()

        // 绑定邮箱
        val emailItemNew = findViewById<LinearLayout>(R.id.email_bind_item)
        val tvEmailStatus = findViewById<TextView>(R.id.tv_bound_email_status)
        // This is the initial fill; onResume refreshes the same view again when the screen
        // returns.
        refreshEmailBindStatus(tvEmailStatus)
        emailItemNew.setOnClickListener {
            // The bound state is read at click time, so the dialog matches the latest state,
            // including changes made on other screens.
            val isBound = EmailRegisterDialog.isEmailRegistered(this)
            if (isBound) {
                EmailUnbindDialog.show(this, object : EmailUnbindCallback {
                    // Dialog callbacks are moved onto the UI thread before they touch views or
                    // show toasts.
                    override fun onUnbindSuccess() { runOnUiThread { refreshEmailBindStatus(tvEmailStatus) } }
                    override fun onUnbindCancelled() { }
                    override fun onUnbindError(error: String) {
                        runOnUiThread {
                            Toast.makeText(this@AboutActivity, error, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                EmailRegisterDialog.show(this, object : EmailRegistrationCallback {
                    override fun onRegistrationSuccess(email: String) {
                        // On success the returned email is written directly, without the
                        // "null"/blank handling in refreshEmailBindStatus.
                        runOnUiThread { tvEmailStatus.text = email }
                    }
                    override fun onRegistrationCancelled() { }
                    override fun onRegistrationError(error: String) {
                        runOnUiThread { Toast.makeText(this@AboutActivity, error, Toast.LENGTH_SHORT).show() }
                    }
                })
            }
        }

        findViewById<LinearLayout>(R.id.check_update_item).setOnClickListener {
            // The callback's message is always shown as a toast. The status line is re-read from
            // the cache that the check has just updated.
            AppUpdateChecker.checkNow(this, false) { result ->
                runOnUiThread {
                    updateCheckUpdateStatus()
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // 使用指南点击事件
        findViewById<LinearLayout>(R.id.help_center_item).setOnClickListener {
            openWebPageWithFallback(
                convertScript("使用指南"),
                WEB_BASE + "help_center.html",
                "help_center.html",
                convertScript("无法打开使用指南，请稍后重试")
            )
        }
        
        // 官网点击事件
        findViewById<LinearLayout>(R.id.renvoro_website_item).setOnClickListener {
            // An https launch with no handler throws, and only then is plain http tried. A toast
            // appears only if both fail.
            try {
                // 优先尝试 https
                val httpsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
                startActivity(httpsIntent)
            } catch (e: Exception) {
                // 如果 https 失败，尝试 http
                try {
                    val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"))
                    startActivity(httpIntent)
                } catch (e2: Exception) {
                    Toast.makeText(this, convertScript("无法打开网站，请稍后重试"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // 价格说明点击事件
        findViewById<LinearLayout>(R.id.price_info_item).setOnClickListener {
            // The price info is a local dialog, not a web page.
            showPriceInfoDialog()
        }
        
        // 付费说明点击事件
        findViewById<LinearLayout>(R.id.payment_explanation_item).setOnClickListener {
            openWebPageWithFallback(
                convertScript("付费说明"),
                WEB_BASE + "payment_explanation.html",
                "payment_explanation.html",
                convertScript("无法打开付费说明，请稍后重试")
            )
        }
        
        // 用户保障政策点击事件
        findViewById<LinearLayout>(R.id.user_guarantee_item).setOnClickListener {
            // The guarantee policy uses its own activity instead of the shared web view.
            val intent = Intent(this, UserGuaranteeActivity::class.java)
            startActivity(intent)
        }

        // 给软件评分点击事件
        findViewById<LinearLayout>(R.id.rate_app_item).setOnClickListener {
            // The store choice depends on the device brand; see openAppStoreForRating.
            openAppStoreForRating()
        }

        // 说明图标点击事件（显示提示对话框）
        findViewById<ImageView>(R.id.rate_app_help_icon)?.apply {
            setOnClickListener {
                try {
                    // Any exception while building or showing the hint dialog becomes a toast.
                    val dialog = RateAppHintDialog(this@AboutActivity)
                    dialog.show()
                } catch (e: Exception) {
                    Toast.makeText(this@AboutActivity, convertScript("无法打开说明弹窗"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // 商务合作点击事件
        findViewById<LinearLayout>(R.id.business_coop_item).setOnClickListener {
            openWebPageWithFallback(
                convertScript("商务合作"),
                WEB_BASE + "bus_coop.html",
                "bus_coop.html",
                convertScript("无法打开商务合作，请稍后重试")
            )
        }
        
        // 耗电说明点击事件
        findViewById<LinearLayout>(R.id.battery_usage_item).setOnClickListener {
            openWebPageWithFallback(
                convertScript("耗电说明"),
                WEB_BASE + "battery_usage.html",
                "battery_usage.html",
                convertScript("无法打开耗电说明，请稍后重试")
            )
        }
        
        // 联系客服展开/收起逻辑
        val contactServiceHeader = findViewById<LinearLayout>(R.id.contact_service_header)
        val contactServiceContent = findViewById<LinearLayout>(R.id.contact_service_content)
        val expandArrow = findViewById<ImageView>(R.id.contact_service_expand_arrow)
        // The expansion state is a local captured in the listener. It always starts collapsed and
        // is not saved across recreation.
        var isContactServiceExpanded = false
        
        if (contactServiceHeader != null) {
            contactServiceHeader.setOnClickListener {
                // The flag is flipped first, and both the content visibility and the arrow angle
                // are then derived from the new value.
                isContactServiceExpanded = !isContactServiceExpanded
                
                contactServiceContent?.visibility = if (isContactServiceExpanded) View.VISIBLE else View.GONE
                
                // 箭头旋转动画
                try {
                    val rotation = if (isContactServiceExpanded) 180f else 0f
                    // The arrow turns to 180 degrees when expanded and back to 0 when collapsed,
                    // over 200 ms.
                    expandArrow?.animate()?.rotation(rotation)?.setDuration(200)?.start()
                } catch (e: Exception) {
                    // 忽略动画错误
                }
            }
        }
        
        // 设置微信号复制功能
        if (contactServiceContent != null) {
            // These lookups are scoped to the contact container, so the ids only need to be unique
            // within it.
            val tvWechatNumber = contactServiceContent.findViewById<TextView>(R.id.tv_wechat_number)
            tvWechatNumber?.setOnClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The copied contact string is a fixed literal, not read from resources.
                val clip = ClipData.newPlainText(convertScript("微信号"), "Example-Support")
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, convertScript("微信号已复制到剪贴板"), Toast.LENGTH_SHORT).show()
            }
        }
        
        // 设置邮箱复制功能
        if (contactServiceContent != null) {
            val tvEmailContact = contactServiceContent.findViewById<TextView>(R.id.tv_email_contact)
            tvEmailContact?.setOnClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // As with the previous entry, the label is converted but the copied text is a
                // fixed literal.
                val clip = ClipData.newPlainText(convertScript("邮箱"), "support@vendor.example")
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, convertScript("邮箱已复制到剪贴板"), Toast.LENGTH_SHORT).show()
            }
        }

        // 点击管理员头像：放大显示图片
        if (contactServiceContent != null) {
            val ivAdmin = contactServiceContent.findViewById<ShapeableImageView>(R.id.iv_renvoro_admin)
            ivAdmin?.setOnClickListener {
                try {
                    // Failures to open the zoom dialog are swallowed silently, with no toast.
                    val dlg = ImageZoomDialog(this, R.drawable.renvoro_admin)
                    dlg.show()
                } catch (_: Exception) { }
            }
        }

        // 根据extend5控制网络功能项的可见性
        updateItemsVisibilityByExtend5()
        
        // 启动NEW标签的抖动动画
        startNewBadgeAnimation()
    }

    /**
     * 打开网页（统一走应用内 WebViewActivity）
     *
     * @param fallbackAssetPath assets 下的降级页面文件名
     */
    private fun openWebPageWithFallback(
        title: String,
        url: String,
        fallbackAssetPath: String,
        errorMessage: String
    ) {
        // The extras keys "title", "url" and "fallbackAssetPath" must match what WebViewActivity
        // reads.
        try {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("fallbackAssetPath", fallbackAssetPath)
            startActivity(intent)
        } catch (e: Exception) {
            // Only a failure to launch is handled here; the page-load fallback is carried by the
            // extras.
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            LogUtils.e("AboutActivity", "打开页面失败: $url", e)
        }
    }
    
    /**
     * 根据系统通知开关（extend5）控制商务合作、检查更新及相关分隔线的可见性
     */
    private fun updateItemsVisibilityByExtend5() {
        // One cached flag drives the two entries and their two dividers. A later caller that sets
        // the same views overrides this.
        try {
            val shouldShow = AppUpdateChecker.isSysNoticeEnabledCached(this)

            val businessCoopItem = findViewById<LinearLayout?>(R.id.business_coop_item)
            val checkUpdateItem = findViewById<LinearLayout?>(R.id.check_update_item)

            businessCoopItem?.visibility = if (shouldShow) View.VISIBLE else View.GONE
            checkUpdateItem?.visibility = if (shouldShow) View.VISIBLE else View.GONE

            // 同时控制分隔线的显示
            findViewById<View?>(R.id.divider_user_guarantee)?.visibility = if (shouldShow) View.VISIBLE else View.GONE
            findViewById<View?>(R.id.divider_check_update)?.visibility = if (shouldShow) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "更新项可见性失败", e)
        }
    }

    /** 根据当前开关状态显示/隐藏运行日志入口，并在开启时刷新概况 */
    private fun updateRunLogEntryVisibility() {
        try {
            val runLogItem = findViewById<LinearLayout?>(R.id.run_log_item)
            val dividerRunLog = findViewById<View?>(R.id.divider_run_log)
            // If either view is missing, the method returns without changing anything.
            if (runLogItem == null || dividerRunLog == null) return

            val fileLogEnabled = AppUpdateChecker.isFileLogEnabledCached(this)
            // With the switch off, the entry is hidden even if it was unlocked by taps earlier in
            // this session.
            if (!fileLogEnabled) {
                runLogItem.visibility = View.GONE
                dividerRunLog.visibility = View.GONE
                return
            }

            // 入口需通过图标连续点击解锁，已显示时才刷新概况
            if (runLogItem.visibility == View.VISIBLE) {
                // While the entry is still hidden (locked), the count is not refreshed.
                updateRunLogCountText()
            }
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "更新运行日志入口可见性失败", e)
        }
    }

    /** 统计日志文件数量 */
    private fun updateRunLogCountText() {
        try {
            val tvRunLogCount = findViewById<TextView?>(R.id.tv_run_log_count) ?: return
            val logDir = LogUtils.getLogDir(this)
            // Matches names of lowercase letters, a hyphen, exactly eight digits and ".ls", e.g.
            // "run-12345678.ls"; anything else is not counted.
            val regex = Regex("^[a-z]+-[0-9]{8}\\.ls$")
            // A null directory or a null listFiles result both fall through to a count of 0.
            val files = logDir?.listFiles { f -> f.isFile && regex.matches(f.name) }
            val count = files?.size ?: 0
            tvRunLogCount.text = convertScript("共 $count 个日志文件")
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "更新运行日志概况失败", e)
        }
    }

    override fun onResume() {
        super.onResume()
        // 从其他页面返回或重新打开时，刷新文案样式，避免仍显示旧样式
        try {
            // The text style is re-applied on every return, because another screen may have
            // changed the setting.
            ChineseScriptUtil.applyStyleChange(window?.decorView, this)
        } catch (_: Exception) { }
        // 刷新绑定邮箱状态
        val tvEmailStatus = findViewById<TextView?>(R.id.tv_bound_email_status)
        // A nullable lookup, so a missing view is ignored by refreshEmailBindStatus.
        refreshEmailBindStatus(tvEmailStatus)
        // 回到界面时重新检查更新，并刷新更新状态及相关项可见性
        AppUpdateChecker.checkNow(this, false) {
            // Runs when the network check finishes, after the synchronous steps below. It
            // re-applies the system-notice visibility, which sets divider_user_guarantee again
            // from the switch alone.
            runOnUiThread {
                updateCheckUpdateStatus()
                updateItemsVisibilityByExtend5()
            }
        }
        // 先按缓存值刷新可见性
        updateItemsVisibilityByExtend5()
        // These cached-value passes run first, so the screen is correct before the asynchronous
        // check returns.
        updateRunLogEntryVisibility()
        
        // 临时激活状态：隐藏第二组卡片、"常见问题"、"给软件评分"、"联系客服"、用户保障及官网项
        try {
            // The temporary-activation state is read on every resume, so it is picked up as soon
            // as it changes.
            val pm = PaymentManager.getInstance(this)
            val isTemp = pm.isTemporaryActivated()
            val faqItem = findViewById<LinearLayout?>(R.id.faq_item)
            val dividerFaq = findViewById<View?>(R.id.divider_faq)
            val rateAppItem = findViewById<LinearLayout?>(R.id.rate_app_item)
            val dividerRateApp = findViewById<View?>(R.id.divider_rate_app)

            // 第二组卡片
            findViewById<CardView?>(R.id.second_group_card)?.visibility = if (isTemp) View.GONE else View.VISIBLE

            // 临时激活时隐藏"常见问题"和"给软件评分"
            faqItem?.visibility = if (isTemp) View.GONE else View.VISIBLE
            // Each hidden item also hides its divider, so no stray separators are left behind.
            dividerFaq?.visibility = if (isTemp) View.GONE else View.VISIBLE
            rateAppItem?.visibility = if (isTemp) View.GONE else View.VISIBLE
            dividerRateApp?.visibility = if (isTemp) View.GONE else View.VISIBLE
            
            // 隐藏"联系客服"项（临时激活模式优先；否则受 extend5 控制）
            val contactServiceItem = findViewById<LinearLayout?>(R.id.contact_service_item)
            val dividerContactService = findViewById<View?>(R.id.divider_contact_service)
            val dividerContactServiceBottom = findViewById<View?>(R.id.divider_contact_service_bottom)
            // Temporary activation takes priority. The system-notice switch is consulted only when
            // it is off.
            if (isTemp) {
                contactServiceItem?.visibility = View.GONE
                dividerContactService?.visibility = View.GONE
                dividerContactServiceBottom?.visibility = View.GONE
            } else {
                val shouldShow = AppUpdateChecker.isSysNoticeEnabledCached(this)
                val visibility = if (shouldShow) View.VISIBLE else View.GONE
                contactServiceItem?.visibility = visibility
                dividerContactService?.visibility = visibility
                dividerContactServiceBottom?.visibility = visibility
            }

            // 用户保障项：临时激活时隐藏，否则受系统通知(extend5)控制
            val userGuaranteeItem = findViewById<LinearLayout?>(R.id.user_guarantee_item)
            val dividerUserGuarantee = findViewById<View?>(R.id.divider_user_guarantee)
            if (isTemp) {
                userGuaranteeItem?.visibility = View.GONE
                dividerUserGuarantee?.visibility = View.GONE
            } else {
                // This runs after updateItemsVisibilityByExtend5, so it overrides that method's
                // setting of divider_user_guarantee.
                val shouldShow = AppUpdateChecker.isSysNoticeEnabledCached(this)
                val visibility = if (shouldShow) View.VISIBLE else View.GONE
                userGuaranteeItem?.visibility = visibility
                dividerUserGuarantee?.visibility = visibility
            }

            // 绑定邮箱项始终显示
            findViewById<LinearLayout?>(R.id.email_bind_item)?.visibility = View.VISIBLE

            // 临时激活时：隐藏官网项
            val renvoroWebsiteItem = findViewById<LinearLayout?>(R.id.renvoro_website_item)
            // Only temporary activation affects the website entry; the system-notice switch does
            // not.
            renvoroWebsiteItem?.visibility = if (isTemp) View.GONE else View.VISIBLE
        } catch (_: Exception) { }

        // 如果关闭了软件通知信息显示，隐藏第二组卡片、"给软件评分"和"联系客服"项
        try {
            // Mode 0 is Context.MODE_PRIVATE.
            val sp = getSharedPreferences("ComponentVisibilityPrefs", 0)
            // Defaults to true, so a missing key leaves everything shown.
            val showSoftwareNoticeInfo = sp.getBoolean("show_software_notice_info", true)
            
            // This block runs last and only ever hides views, so it can override the earlier
            // blocks but never re-show anything.
            if (!showSoftwareNoticeInfo) {
                // 隐藏第二组卡片
                findViewById<CardView?>(R.id.second_group_card)?.visibility = View.GONE
                
                // 隐藏"给软件评分"项
                findViewById<LinearLayout?>(R.id.rate_app_item)?.visibility = View.GONE
                findViewById<View?>(R.id.divider_rate_app)?.visibility = View.GONE
                
                // 隐藏"联系客服"项
                findViewById<LinearLayout?>(R.id.contact_service_item)?.visibility = View.GONE
                findViewById<View?>(R.id.divider_contact_service)?.visibility = View.GONE
            }
        } catch (_: Exception) { }
    }

    /** 刷新绑定邮箱状态展示 */
    private fun refreshEmailBindStatus(target: TextView?) {
        // A blank value and the literal text "null" (in any case) are both shown as unbound.
        val email = EmailRegisterDialog.getRegisteredEmail(this)
        val statusText = if (email.isNullOrBlank() || email.equals("null", ignoreCase = true)) convertScript("未绑定") else email
        target?.text = statusText
    }

    /** 更新检查更新项的状态（图标或文案） */
    private fun updateCheckUpdateStatus() {
        // Both values come from cache and reflect the last completed check. latestVersion is
        // inserted into the text as is.
        val hasUpdate = AppUpdateChecker.hasUpdateCached(this)
        val latestVersion = AppUpdateChecker.getLatestVersionCached(this)
        val ivDot = findViewById<android.widget.ImageView?>(R.id.iv_update_status)
        val tvAvailable = findViewById<TextView?>(R.id.tv_update_available)
        if (hasUpdate) {
            // 有新版本：隐藏图标，显示更新提示文案
            ivDot?.visibility = View.GONE
            tvAvailable?.apply {
                text = convertScript("有新版本${latestVersion}可更新")
                visibility = View.VISIBLE
            }
        } else {
            // 已是最新：隐藏文案，显示绿色勾图标
            tvAvailable?.visibility = View.GONE
            ivDot?.apply {
                visibility = View.VISIBLE
                // The tint is set along with the check icon every time, so the view does not
                // depend on its layout defaults.
                setColorFilter(Color.parseColor("#4CAF50"))
                setImageResource(R.drawable.ic_check_circle)
            }
        }
    }
    
    /**
     * 显示价格说明对话框
     */
    private fun showPriceInfoDialog() {
        // The dialog view is inflated without a parent and attached through setView.
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_price_info, null)
        builder.setView(dialogView)
        
        // 格式化并显示普通价格
        dialogView.findViewById<TextView?>(R.id.tv_price_original_within)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 30.00)
        // Prices are fixed literals formatted with the default locale. For example, 35.00 gives
        // "¥35.00", or "¥35,00" in locales that use a decimal comma.
        dialogView.findViewById<TextView?>(R.id.tv_price_original_active)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 35.00)
        dialogView.findViewById<TextView?>(R.id.tv_price_original_after)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 40.00)
        
        // 格式化并显示绑定设备价格（每行独立）
        dialogView.findViewById<TextView?>(R.id.tv_price_bind_device_within)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 25.00)
        dialogView.findViewById<TextView?>(R.id.tv_price_bind_device_active)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 30.00)
        dialogView.findViewById<TextView?>(R.id.tv_price_bind_device_after)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 35.00)
        
        // 格式化并显示绑定邮箱价格（每行独立）
        dialogView.findViewById<TextView?>(R.id.tv_price_email_within)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 28.00)
        dialogView.findViewById<TextView?>(R.id.tv_price_email_active)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 33.00)
        dialogView.findViewById<TextView?>(R.id.tv_price_email_after)?.text = 
            String.format(Locale.getDefault(), "¥%.2f", 38.00)

        // 第3块：注释文本 + 基于实时 isPaid 的激活状态 + 距离安装时间(每秒刷新)
        val tickHandler = Handler(Looper.getMainLooper())
        // Holds the tick so the dismiss listener can remove it. It stays null if the note view is
        // missing, and then there is nothing to remove.
        var tickRunnable: Runnable? = null
        // Read once when the dialog opens; each tick subtracts it from the current time.
        val installStartMs = getInstallStartTimeMsForUi()
        dialogView.findViewById<TextView?>(R.id.tvNote)?.let { tv ->
            val baseText = convertScript("注：新用户是指本软件在用户设备上记录的首次安装时间距2天以内的用户；活跃用户是指首次安装时间距2天-7天内的用户；正常用户是指首次安装时间距7天以上的用户。")
            
            // 辅助函数：获取用户类型显示文本（0:新用户，1:活跃用户，其他:正常用户）
            fun getUserTypeLabel(): String {
                // The type code comes from PaymentManager on every tick. Any exception falls back
                // to 2, which shows the normal-user label.
                val userType = try {
                    PaymentManager.getInstance(this@AboutActivity).getUserType()
                } catch (_: Exception) {
                    2
                }
                return when (userType) {
                    0 -> convertScript("新用户")
                    1 -> convertScript("活跃用户")
                    else -> convertScript("正常用户")
                }
            }
            
            // 辅助函数：格式化时间显示
            fun formatElapsedText(): String {
                // A start time in the future (e.g. after the clock moved back) is clamped to 0,
                // and an unknown start of 0 also gives 0. Both display "0秒".
                val elapsedMs = if (installStartMs > 0) {
                    (System.currentTimeMillis() - installStartMs).coerceAtLeast(0L)
                } else {
                    0L
                }
                return formatElapsed(elapsedMs)
            }
            
            // 辅助函数：构建注释文本
            fun buildNoteText(userLabel: String, elapsedText: String, statusText: String): Spannable {
                return SpannableStringBuilder().apply {
                    append(baseText)
                    append("\n\n")
                    append(convertScript("您当前属于"))
                    // Each span range uses the builder length taken just before the append, so it
                    // covers exactly the inserted text.
                    val userLabelStart = length
                    append(userLabel)
                    // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto text appended right
                    // after the label.
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#d733b3")),
                        userLabelStart,
                        userLabelStart + userLabel.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    append(convertScript("且"))
                    val statusStart = length
                    append(statusText)
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#d733b3")),
                        statusStart,
                        statusStart + statusText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The comma, line break and lead-in for the elapsed time are one converted
                    // string.
                    append(convertScript("，\n距离首次安装本软件已过去"))
                    val elapsedStart = length
                    append(elapsedText)
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#d733b3")),
                        elapsedStart,
                        elapsedStart + elapsedText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    append(convertScript("。"))
                }
            }
            
            val updateText = object : Runnable {
                override fun run() {
                    // Without this guard, a tick still queued after the activity is destroyed
                    // would rebuild text on a dead dialog.
                    if (isDestroyed) return
                    val userLabel = getUserTypeLabel()
                    val elapsedText = formatElapsedText()
                    // 注释文案中的激活状态始终基于实时 isPaid
                    val isPaid = try {
                        PaymentManager.getInstance(this@AboutActivity).isPaid()
                    } catch (_: Exception) {
                        false
                    }
                    val statusText = if (isPaid) convertScript("已永久激活") else convertScript("未完成激活")
                    
                    tv.text = buildNoteText(userLabel, elapsedText, statusText)
                    // The runnable reposts itself every second; the loop stops when the
                    // dismiss listener removes it or once the activity is destroyed.
                    tickHandler.postDelayed(this, 1000L)
                }
            }
            // The tick is stored before the first post, so the dismiss listener can always find
            // it.
            tickRunnable = updateText
            // post runs the first update immediately, and later updates come from the runnable's
            // own one-second repost.
            tickHandler.post(updateText)
        }
        
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own shape show through.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        
        // 关闭按钮
        dialogView.findViewById<MaterialButton?>(R.id.btnClose)?.setOnClickListener {
            // Closing goes through dismiss, which fires the listener that stops the tick.
            dialog.dismiss()
        }

        // 点击问号，跳转到“为什么选择”页面（使用统一的 webview）
        dialogView.findViewById<android.widget.ImageView?>(R.id.ivWhyHelp)?.setOnClickListener {
            try {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", convertScript("为什么选择【示例闹钟】？"))
                intent.putExtra("url", WEB_BASE + "why_choose.html")
                // Here the fallback asset name differs from the remote page name.
                intent.putExtra("fallbackAssetPath", "lsummeralarm.html")
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, convertScript("无法打开页面，请稍后重试"), Toast.LENGTH_SHORT).show()
            }
        }
        
        // Every dismissal path, including back press and touching outside, removes the pending
        // tick and ends the loop.
        dialog.setOnDismissListener {
            try {
                tickRunnable?.let { tickHandler.removeCallbacks(it) }
            } catch (_: Exception) { }
        }
        // The style is applied after show() so the inflated price and note texts are already in
        // the window hierarchy.
        dialog.show()
        // 弹窗显示后应用当前文案样式到可见层级，避免动态文本未转换
        try { ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, this) } catch (_: Exception) { }
    }
    
    /**
     * 打开应用市场进行评分
     * 根据手机品牌自动适配应用市场
     */
    private fun openAppStoreForRating() {
        // The rating target is always this app's own package.
        val targetPkg = packageName
        // A null brand becomes an empty string and takes the generic branch.
        val brand = Build.BRAND?.lowercase(Locale.getDefault()) ?: ""
        var uriString = ""
        var marketPkg: String? = null
        
        when (brand) {
            "huawei", "honor" -> {
                // 优先使用 URI 方式，强制走华为应用商店，避免出现选择器
                if (openHuaweiMarket(targetPkg)) return
                // Reached only if openHuaweiMarket failed. The same scheme and package are then
                // tried once more in step 1, and if that fails too, the generic steps follow.
                uriString = "appmarket://details?id="
                marketPkg = "com.huawei.appmarket"
            }
            "xiaomi", "redmi" -> {
                uriString = "mimarket://details?id="
                marketPkg = "com.xiaomi.market"
            }
            "oppo", "oneplus", "realme" -> {
                uriString = "oppomarket://details?packagename="
                // From API 29 (Q) this brand group uses a different market package.
                marketPkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "com.heytap.market" else "com.oppo.market"
            }
            "vivo", "iqoo" -> {
                uriString = "vivoMarket://details?id="
                marketPkg = "com.bbk.appstore"
            }
            else -> {
                // 默认逻辑：市场通用链接
            }
        }

        // 1. 尝试品牌市场 URI（无品牌市场时使用通用 market://）
        if (TextUtils.isEmpty(uriString)) uriString = "market://details?id="
        val uri = Uri.parse(uriString + targetPkg)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // setPackage restricts resolution to that store. If the store is not installed,
        // startActivity throws ActivityNotFoundException and control moves to step 2.
        if (marketPkg != null) intent.setPackage(marketPkg)
        
        try {
            startActivity(intent)
            return
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "品牌市场打开失败，尝试通用市场", e)
        }

        // 2. 尝试 Google Play / 通用市场 URI (兜底)
        try {
            // 不带具体包名，让系统或用户选择，或者尝试默认的 market://
            val genericIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$targetPkg"))
            // There is no setPackage here, so any app handling the market scheme may answer. For
            // unmatched brands this repeats step 1 exactly.
            genericIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(genericIntent)
            return
        } catch (e: Exception) {
            // Ignore
        }

        // 3. 尝试浏览器打开详情页 (最终兜底)
        try {
            // The last fallback opens the store's web details page in whatever handles https
            // links.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$targetPkg"))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(browserIntent)
        } catch (e: Exception) {
            // The toast includes the app name so the user can search for it by hand.
            Toast.makeText(this, convertScript("无法打开应用市场，请手动搜索" + getString(R.string.app_name) + "进行评价"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 尝试打开华为应用市场详情页（避免选择器）
     */
    private fun openHuaweiMarket(targetPkg: String): Boolean {
        // Returns true only when the launch itself did not throw; the caller then skips the rest
        // of the rating flow.
        return try {
            val uri = Uri.parse("appmarket://details?id=$targetPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.huawei.appmarket")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtils.e("AboutActivity", "打开华为应用市场失败", e)
            false
        }
    }
    
    /**
     * 启动NEW标签的抖动动画
     * 在关于页面页面加载完成后启动动画效果
     */
    private fun startNewBadgeAnimation() {
        try {
            val newBadge = findViewById<TextView?>(R.id.badge_new_user_guarantee)
            // The animation starts only if the badge exists and is visible at onCreate time; later
            // visibility changes do not start it.
            if (newBadge != null && newBadge.visibility == View.VISIBLE) {
                // 创建抖动动画：缩放和透明度变化
                val scaleX = ObjectAnimator.ofFloat(newBadge, "scaleX", 1.0f, 1.15f, 1.0f)
                // Scale and alpha share the same 800 ms cycle, so the three animators stay in step
                // while they run.
                val scaleY = ObjectAnimator.ofFloat(newBadge, "scaleY", 1.0f, 1.15f, 1.0f)
                val alpha = ObjectAnimator.ofFloat(newBadge, "alpha", 1.0f, 0.7f, 1.0f)
                
                // 设置动画参数
                scaleX.duration = 800
                // INFINITE repeat is why these animators must be cancelled in onDestroy.
                scaleX.repeatCount = ObjectAnimator.INFINITE
                scaleX.repeatMode = ObjectAnimator.RESTART
                scaleX.interpolator = AccelerateDecelerateInterpolator()
                
                scaleY.duration = 800
                scaleY.repeatCount = ObjectAnimator.INFINITE
                scaleY.repeatMode = ObjectAnimator.RESTART
                scaleY.interpolator = AccelerateDecelerateInterpolator()
                
                alpha.duration = 800
                alpha.repeatCount = ObjectAnimator.INFINITE
                alpha.repeatMode = ObjectAnimator.RESTART
                alpha.interpolator = AccelerateDecelerateInterpolator()
                
                // 启动动画
                newBadgeAnimators.addAll(listOf(scaleX, scaleY, alpha))
                scaleX.start()
                scaleY.start()
                alpha.start()
            }
        } catch (e: Exception) {
            // Only the exception message is logged here, not the stack trace.
            LogUtils.e("AboutActivity", "启动NEW标签动画失败: ${e.message}")
        }
    }
   
}
