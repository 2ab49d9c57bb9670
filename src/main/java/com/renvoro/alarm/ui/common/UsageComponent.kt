/*
 * Opens the permission settings screen and fills in its content view: it wires each permission
 * button to a system or vendor settings page and sets the explanatory texts.
 * bindPermissionSettingsContent takes a view that is already inflated and looks up its buttons and
 * text views by id. It then sets their visibility and text, giving Huawei/Honor a merged,
 * renumbered layout, and attaches click listeners. The background-run and auto-start buttons first
 * show a PermissionGuideDialog with brand-specific steps, and only its go action opens settings.
 * The notification, overlay and lock-screen buttons open settings directly. Text set here passes
 * through ChineseScriptUtil, and each settings launch logs any failure and shows a short toast.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.settings.PermissionSettingsActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.OemSettingsHelper

/**
 * 权限/设置相关的 UI 组件集合，提供权限设置页面入口、权限引导和电池优化页面逻辑。
 */
object UsageComponent {
    /**
     * Log tag shared by every LogUtils.e call in this object.
     */
    private const val TAG = "UsageComponent"

    /**
     * Single-method interface so Kotlin or Java callers can pass a lambda that receives a delay in
     * milliseconds.
     */
    fun interface PermissionSettingsCloseHandler {
        fun closeAfterDelay(delayMs: Long)
    }

    /**
     * 打开权限设置页面
     */
    @JvmStatic
    fun showPermissionSettingsDialog(activity: Activity) {
        // The caught exception is only logged and reported with a toast, so a failed launch never
        // reaches the caller.
        try {
            PermissionSettingsActivity.start(activity, false)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开权限设置页面失败", e)
            Toast.makeText(activity, convertScript(activity, "打开权限设置失败"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 设置权限设置内容区域
     */
    @JvmStatic
    fun bindPermissionSettingsContent(
        view: View,
        activity: Activity,
        closeHandler: PermissionSettingsCloseHandler? = null
    ) {
        // Public entry point; the private overload below holds all the work.
        setupPermissionSettingsContent(view, activity, closeHandler)
    }

    /**
     * 设置权限设置内容区域
     */
    private fun setupPermissionSettingsContent(
        settingsView: View,
        activity: Activity,
        closeHandler: PermissionSettingsCloseHandler? = null
    ) {
        // Looked up once at bind time; the background-run and auto-start listeners reuse
        // isOppoDevice but call the other brand checks again on each click.
        try {
            // 检查是否是OPPO设备
            val isOppoDevice = OemSettingsHelper.isOppoDevice()
            // 检查是否是华为/荣耀设备
            val isHuawei = OemSettingsHelper.isHuaweiOrHonorDevice()

            // Any of these may be null if the layout lacks the id, so every later use goes through
            // a safe call.
            val backgroundRunButton = settingsView.findViewById<MaterialButton>(R.id.backgroundRunManualButton)
            val overlayButton = settingsView.findViewById<MaterialButton>(R.id.overlayManualButton)
            val lockScreenButton = settingsView.findViewById<MaterialButton>(R.id.lockScreenManualButton)
            val autoStartButton = settingsView.findViewById<MaterialButton>(R.id.autoStartManualButton)
            val notificationButton = settingsView.findViewById<MaterialButton>(R.id.notificationManualButton)

            // 所有手机设备都显示完整的按钮
            listOf(backgroundRunButton, autoStartButton, overlayButton, lockScreenButton, notificationButton).forEach { button ->
                button?.isEnabled = true
                // Resets all five buttons to a usable, fully opaque, visible state regardless of
                // what the layout declared.
                button?.isClickable = true
                button?.alpha = 1.0f
                button?.visibility = View.VISIBLE
            }
            val permissionTipText = settingsView.findViewById<TextView>(R.id.permissionTipText)
            permissionTipText?.let {
                val baseText = "不同手机品牌设置路径略有差异，遇问题可咨询豆包、DeepSeek 协助开启权限"
                // Keeps the unconverted text on the view under this tag key, apart from the
                // converted, highlighted text that is displayed.
                it.setTag(R.id.tag_font_script_base_text, baseText)
                it.text = buildGreenKeywordSpannable(activity, baseText, listOf("豆包", "DeepSeek"))
            }
            val overlayDescription = settingsView.findViewById<TextView>(R.id.overlayDescription)
            overlayDescription?.let { description ->
                val rawText = "此权限用于响铃界面允许在其它应用上层显示不被覆盖。"
                // The raw text goes into the same tag key as the tip text, while the display text
                // comes from buildOverlayDescriptionSpannable.
                description.setTag(R.id.tag_font_script_base_text, rawText)
                description.text = buildOverlayDescriptionSpannable(activity)
            }
            // Huawei/Honor titles start at 1 for background activity, so the hidden auto-start
            // group leaves no gap; the other brands keep the layout's own titles.
            if (isHuawei) {
                // 华为/荣耀将自启动合并到后台活动项中，隐藏单独的自启动分组并重新编号标题
                settingsView.findViewById<View>(R.id.autoStartPermissionGroup)?.let { it.visibility = View.GONE }
                ChineseScriptUtil.setStyledText(
                    settingsView.findViewById(R.id.bgRunTitle),
                    activity,
                    "1. 自启动与后台活动"
                )
                ChineseScriptUtil.setStyledText(
                    settingsView.findViewById(R.id.backgroundRunDescription),
                    activity,
                    "此权限用于开机自启动及后台运行，确保闹钟服务不被系统关闭。"
                )
                ChineseScriptUtil.setStyledText(
                    settingsView.findViewById(R.id.overlayTitle),
                    activity,
                    "2. 悬浮窗权限"
                )
                ChineseScriptUtil.setStyledText(
                    settingsView.findViewById(R.id.lockScreenTitleText),
                    activity,
                    "3. 锁屏及后台弹出权限"
                )
                ChineseScriptUtil.setStyledText(
                    settingsView.findViewById(R.id.notifyTitle),
                    activity,
                    "4. 通知权限"
                )
            } else settingsView.findViewById<View>(R.id.autoStartPermissionGroup)?.let { it.visibility = View.VISIBLE }

            // Fetched here but made visible only further down, after the overlay listener is set.
            val lockScreenPermissionGroup = settingsView.findViewById<View>(R.id.lockScreenPermissionGroup)

            // These listeners run later, outside the try at setup, so each click handler needs its
            // own try/catch.
            backgroundRunButton?.setOnClickListener {
                try {
                    // Shared by the guide dialogs' go action and by the final else branch, so
                    // every brand ends on the same battery settings logic.
                    fun openBatteryFallback() {
                        openBatteryOptimizationSettings(activity)
                    }

                    fun showBatteryGuide(
                        title: String,
                        layoutRes: Int,
                        message: String,
                        highlights: List<String>?,
                        highlightQuoted: Boolean
                    ) {
                        // 未指定高亮词时，可选择高亮消息中所有带引号的词
                        val keywords = highlights
                            ?: if (highlightQuoted) {
                                // Collects every single-quoted run, quotes included; for example
                                // "请在'耗电详情'页面将'省电策略'" yields ["'耗电详情'", "'省电策略'"], so the
                                // highlight also covers the quote marks.
                                Regex("'[^']+'").findAll(message).map { match -> match.value }.toList()
                            } else {
                                // An explicit highlights list wins over highlightQuoted, so this
                                // branch only runs when both are absent or false.
                                emptyList()
                            }
                        // The settings page is launched from onGo, so it opens when "前往设置" is
                        // tapped, not when the guide is shown.
                        PermissionGuideDialog.show(
                            context = activity,
                            layoutInflater = activity.layoutInflater,
                            title = title,
                            contentLayoutRes = layoutRes,
                            onBindContent = { contentView: View ->
                                contentView.findViewById<TextView>(R.id.messageText)?.text =
                                    buildGreenKeywordSpannable(activity, message, keywords)
                            },
                            onGo = { openBatteryFallback() }
                        )
                    }

                    // Only the first matching brand is used, so a device matched by more than one
                    // check gets the Huawei, then Vivo, then OPPO, then Xiaomi guide.
                    if (OemSettingsHelper.isHuaweiOrHonorDevice()) {
                        showBatteryGuide(
                            "自启动与后台活动权限引导",
                            R.layout.dialog_huawei_battery_hint,
                            "请在即将打开的'设置'界面的搜索设置项中输入'启动管理'进行搜索，打开'应用启动管理'菜单，找到'浅夏闹钟'项。关闭'自动管理'开关，然后打开'允许自启动'和'允许后台活动'开关，确保应用可以后台运行。",
                            null,
                            true
                        )
                    } else if (OemSettingsHelper.isVivoDevice()) {
                        // The highlight list names exactly the quoted terms in the message, so the
                        // result matches what highlightQuoted would give.
                        showBatteryGuide(
                            "后台运行权限引导",
                            R.layout.dialog_vivo_battery_hint,
                            "请在'后台耗电管理'中，将'浅夏闹钟'默认的'智能控制后台耗电'项切换为'允许后台高耗电'项。",
                            listOf("'后台耗电管理'", "'浅夏闹钟'", "'智能控制后台耗电'", "'允许后台高耗电'"),
                            false
                        )
                    } else if (isOppoDevice) {
                        showBatteryGuide(
                            "后台运行权限引导",
                            R.layout.dialog_oppo_battery_hint,
                            "请在即将打开的'应用详情'页面中找到'耗电管理'菜单，然后打开'允许应用后台行为'开关，确保应用可以后台运行。（如已设置请忽略）",
                            null,
                            true
                        )
                    } else if (OemSettingsHelper.isXiaomiDevice()) {
                        showBatteryGuide(
                            "后台运行权限引导",
                            R.layout.dialog_xiaomi_battery_hint,
                            "请在'耗电详情'页面将'省电策略'设置为'无限制'，确保应用可以后台运行。",
                            listOf("'耗电详情'", "'省电策略'", "'无限制'"),
                            false
                        )
                    } else {
                        // Unrecognized brands get no guide and go straight to the battery
                        // optimization logic.
                        openBatteryFallback()
                    }
                } catch (e: Exception) {
                    // Covers failures while building or showing the guide; failures inside the
                    // later battery launch are caught in openBatteryOptimizationSettings.
                    LogUtils.e(TAG, "打开耗电管理设置失败", e)
                    Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                }
            }
            autoStartButton?.setOnClickListener {
                try {
                    // Each branch gives title, message and an optional highlight list, and
                    // destructuring pulls out all three; the first matching condition wins.
                    val (title, message, highlights) = when {
                        OemSettingsHelper.isHuaweiOrHonorDevice() -> Triple(
                            "自启动权限引导",
                            "请在即将打开的'设置'界面搜索'启动管理'，打开'应用启动管理'，找到'浅夏闹钟'。关闭'自动管理'，然后打开'允许自启动'和'允许后台活动'。",
                            listOf("'设置'", "'启动管理'", "'应用启动管理'", "'浅夏闹钟'", "'自动管理'", "'允许自启动'", "'允许后台活动'")
                        )
                        OemSettingsHelper.isVivoDevice() -> Triple(
                            "自启动权限引导",
                            "请在'自启动'页面找到'浅夏闹钟'，打开'后台启动'开关，确保应用可以后台启动。",
                            listOf("'自启动'", "'浅夏闹钟'", "'后台启动'")
                        )
                        isOppoDevice -> Triple(
                            "自启动权限引导",
                            "请在手机设置搜索栏中搜索'自启动'，进入自启动管理页面。找到'浅夏闹钟'，打开'后台自启动'开关。",
                            listOf("'自启动'", "'浅夏闹钟'", "'后台自启动'")
                        )
                        OemSettingsHelper.isXiaomiDevice() -> Triple(
                            "自启动权限引导",
                            "请在即将打开的'应用信息'页面找到'自启动'，打开'自启动'开关，确保应用可以后台启动。",
                            null
                        )
                        else -> Triple(
                            "自启动权限引导",
                            "请在系统设置中搜索'自启动'或'启动管理'，找到'浅夏闹钟'并允许自启动。部分设备点击'去设置'可能无法直达，请手动搜索设置项。",
                            listOf("'自启动'", "'启动管理'", "'浅夏闹钟'")
                        )
                    }
                    // All brands use the same generic hint layout; only the text differs, unlike
                    // the per-brand layouts of the background-run guide.
                    PermissionGuideDialog.show(
                        context = activity,
                        layoutInflater = activity.layoutInflater,
                        title = title,
                        contentLayoutRes = R.layout.dialog_oem_permission_hint,
                        onBindContent = { contentView: View ->
                            contentView.findViewById<TextView>(R.id.messageText)?.text =
                                buildGreenKeywordSpannable(activity, message, highlights ?: emptyList())
                        },
                        onGo = {
                            try {
                                // Every brand's go action opens the app details page, whatever the
                                // message says; the guide only tells the user where to go next.
                                val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:${activity.packageName}")
                                }
                                activity.startActivity(detailsIntent)
                            } catch (e: Exception) {
                                // This catch is needed because onGo runs when the dialog button is
                                // tapped, after the enclosing try has already finished.
                                LogUtils.e(TAG, "打开自启动设置失败", e)
                                Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                } catch (e: Exception) {
                    // Handles failures while choosing the text or showing the dialog itself.
                    LogUtils.e(TAG, "打开自启动设置失败", e)
                    Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                }
            }

            // 设置通知权限内容（所有设备都显示）
            val notificationGroup = settingsView.findViewById<View>(R.id.notificationPermissionGroup)

            // Opens the app's own notification page by passing the package name as an extra
            // instead of as a URI.
            fun openNotificationPermissionSettings() {
                try {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "打开通知权限设置失败", e)
                    // Shows the same generic failure toast as the other launchers, so the user
                    // cannot tell which page failed.
                    Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                }
            }

            // Forced visible on every device, matching the unconditional button setup above.
            notificationGroup?.visibility = View.VISIBLE

            notificationButton?.setOnClickListener {
                // Every click goes through the local helper, which catches its own exceptions.
                openNotificationPermissionSettings()
            }

            fun openOverlayPermissionSettings() {
                try {
                    // The package URI targets this app's overlay permission page rather than the
                    // general overlay list.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    // A failure here, such as no activity handling the intent, is caught below and
                    // does not stop the listener.
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "打开悬浮窗权限设置失败", e)
                    Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                }
            }

            // 设置悬浮窗权限按钮点击事件
            overlayButton?.setOnClickListener {
                // Uses the same guarded helper pattern as the notification button.
                openOverlayPermissionSettings()
            }

            // 显示锁屏与后台弹出权限说明（所有设备都显示）
            lockScreenPermissionGroup?.visibility = View.VISIBLE

            // Opens the app details page, the same target as the auto-start go action; the
            // specific lock-screen setting has no dedicated intent here.
            fun openLockScreenPermissionSettings() {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "打开锁屏权限设置失败", e)
                    Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
                }
            }

            // 设置锁屏与后台弹出权限按钮点击事件
            lockScreenButton?.setOnClickListener {
                // Click goes straight to settings with no guide dialog, unlike background-run and
                // auto-start.
                openLockScreenPermissionSettings()
            }

            // 设置副标题文字（使用 ChineseScriptUtil.setStyledText 直接应用字体和转换）
            val permissionSubtitleText = settingsView.findViewById<TextView>(R.id.permissionSubtitleText)
            // setStyledText is called before setTextColor, so the explicit description color is
            // applied last to the styled subtitle.
            permissionSubtitleText?.let {
                val rawText = "保障闹钟准时响铃，请完成下方权限设置"
                ChineseScriptUtil.setStyledText(it, activity, rawText)
                it.setTextColor(ContextCompat.getColor(activity, R.color.permission_desc_text))
            }
        } catch (e: Exception) {
            // Only logs, with no toast; an exception midway leaves every later step in this method
            // undone, for example listeners that are not yet attached.
            LogUtils.e(TAG, "设置权限卡片内容失败", e)
        }
    }

    /**
     * Single place where literal strings are converted for display; the toasts and span builders
     * all go through it.
     */
    internal fun convertScript(activity: Activity, text: String): String =
        ChineseScriptUtil.convertText(activity, text)

    private fun buildGreenKeywordSpannable(
        activity: Activity,
        rawText: String,
        keywords: List<String>
    ): SpannableString {
        // The text and each keyword are converted the same way, so the keyword is searched for in
        // the displayed form and the span offsets match what is shown.
        val displayText = convertScript(activity, rawText)
        val spannable = SpannableString(displayText)
        val highlightColor = ContextCompat.getColor(activity, R.color.fruit_green)
        keywords.forEach { keyword ->
            val convertedKeyword = convertScript(activity, keyword)
            var searchIndex = 0
            while (true) {
                // Finds each non-overlapping occurrence; for example, in "'自启动'页面'自启动'" with the
                // 5-character keyword "'自启动'", the spans cover 0–5 and 7–12, then indexOf returns
                // -1.
                val start = displayText.indexOf(convertedKeyword, searchIndex)
                if (start < 0) break
                val end = start + convertedKeyword.length
                // Two separate spans on the same range make the keyword green and bold;
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking on the style.
                spannable.setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Resuming at the end of the match moves the search forward and prevents
                // overlapping matches.
                searchIndex = end
            }
        }
        return spannable
    }

    /**
     * Converts the fixed overlay text and bolds the quoted app name in green only where indexOf
     * finds it; otherwise it returns the plain converted text with no spans.
     */
    private fun buildOverlayDescriptionSpannable(activity: Activity): SpannableString {
        val rawText = "此权限用于响铃界面允许在其它应用上层显示不被覆盖。"
        val displayText = convertScript(activity, rawText)
        val spannable = SpannableString(displayText)
        val appNameRaw = "'浅夏闹钟'"
        // The name is converted too, so the search matches the converted display text.
        val appName = convertScript(activity, appNameRaw)
        val start = displayText.indexOf(appName)
        if (start >= 0) {
            val end = start + appName.length
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity, R.color.fruit_green)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * 打开电池优化相关设置：已在白名单时进入耗电管理或应用详情，否则请求忽略电池优化
     */
    private fun openBatteryOptimizationSettings(activity: Activity) {
        // The tap handler that calls this has already returned by the time it runs from the
        // guide's go action, so this method catches its own errors.
        try {
            val packageName = activity.packageName
            // Whitelist status decides the target page: already exempt leads to the vendor or
            // details page, otherwise the system exemption request.
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

            // 检查是否已经在忽略电池优化名单中
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // 如果已经在白名单中，尝试进入应用的电池管理设置
                val launchSucceeded = OemSettingsHelper.openBatteryManagementSettingsIfPossible(activity)
                // openBatteryManagementSettingsIfPossible reports whether it launched something;
                // false falls back to this app's details page.
                if (!launchSucceeded) {
                    val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    activity.startActivity(detailsIntent)
                }
            } else {
                // 如果不在白名单中，发起添加请求
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package URI tells the system which app the ignore-optimizations request
                    // is for.
                    data = Uri.parse("package:$packageName")
                }
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开电池优化设置失败", e)
            // Covers the service lookup and both launch paths, including an activity that cannot
            // be found for either intent.
            Toast.makeText(activity, convertScript(activity, "打开设置失败"), Toast.LENGTH_SHORT).show()
        }
    }
}
