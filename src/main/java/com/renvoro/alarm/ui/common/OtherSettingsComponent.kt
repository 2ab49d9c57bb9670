/*
 * Builds a settings card that inflates one layout and wires feedback, app-info, policy, sponsor,
 * about and activation-purchase rows onto it. Construction binds views, creates the buy button and
 * sets listeners, then a second init block rebinds several views, installs the final app-info
 * click handler and starts a one-off bind-status sync. Most display work funnels into
 * refreshAppInfoDisplayLocal, which reads SharedPreferences and PaymentManager state, renders
 * masked ids, sets row visibility and may start loadPaymentInfoAsync, whose background query calls
 * back into the same refresh on the main thread. Two companion flags are shared by every instance
 * in the process and limit the payment query and the bind sync to one run per process unless reset
 * or forced. Attaching registers a broadcast receiver and starts an update check; detaching
 * unregisters it and stops the timers and animations.
 */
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
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.renvoro.alarm.ui.AboutActivity
import com.renvoro.alarm.ui.dialog.VideoDialog
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.utils.ActivationTransferDialog
import com.renvoro.alarm.utils.LogUtils
import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import com.renvoro.alarm.utils.AppUpdateChecker
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.widget.NestedScrollView
import com.renvoro.alarm.utils.PersonalInfoNetworkGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.IntentFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.renvoro.alarm.utils.DeviceBindApi
import com.renvoro.alarm.utils.PaymentDialog
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import androidx.lifecycle.LifecycleOwner
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.EmailRegisterDialog
import com.renvoro.alarm.utils.EmailRegistrationCallback
import com.renvoro.alarm.utils.SponsorDialog

/**
 * Settings card with feedback, app-info, policy and purchase rows, inflated from
 * layout_renvoro_card.
 */
class OtherSettingsComponent @JvmOverloads constructor(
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
    internal lateinit var tvBindDeviceId: TextView
    private lateinit var llBindEmail: LinearLayout
    private lateinit var tvBindEmail: TextView
    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvActivationStatus: TextView
    private lateinit var tvActivationTransferMore: TextView
    /**
     * Three animators run together on the transfer-more badge; start and stop always handle all
     * three, and null fields mean no pulse is running.
     */
    private var activationMoreBadgeAlphaAnimator: android.animation.ObjectAnimator? = null
    private var activationMoreBadgeScaleXAnimator: android.animation.ObjectAnimator? = null
    private var activationMoreBadgeScaleYAnimator: android.animation.ObjectAnimator? = null
    internal lateinit var tvActivationMethod: TextView
    internal lateinit var tvActivationTime: TextView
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

    /**
     * Created lazily by initializeFeedbackComponent and added into feedbackContainer; it stays
     * null until that call, so resetFocusState and saveCurrentInput do nothing before it.
     */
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
    private lateinit var btnBuyFullVersion: MaterialButton
    /**
     * Infinite animator that slides the buy button's gradient; it is cancelled before a
     * replacement is made and again in onDetachedFromWindow.
     */
    private var buyButtonGradientAnimator: ValueAnimator? = null

    private var deviceInfoManager: DeviceInfoManager? = null

    /**
     * Read by toggleAppInfo, the periodic count task and onVisibilityChanged;
     * refreshAppInfoDisplayLocal also writes it for activated and plain unactivated states.
     */
    private var isAppInfoExpanded = false
    private var isFeedbackExpanded = false

    // 支付管理
    private var paymentManager: PaymentManager? = null

 // 应用使用时长相关变量
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Non-null only while the periodic count task is scheduled on handler, which posts to the main
     * looper; stopUsageTimeUpdater removes it and sets it back to null.
     */
    private var usageTimeUpdateRunnable: Runnable? = null
    /**
     * Delay between refreshes of the getAutoTimerCount value: 10_000 ms, so at most six reads a
     * minute while the section stays open.
     */
    private val USAGE_TIME_UPDATE_INTERVAL = 10_000L // 每10秒更新一次

    // 支付状态广播接收器
    private var paymentStatusReceiver: BroadcastReceiver? = null

    // 机器码/订单号掩码状态（默认隐藏）
    private var rawDeviceId: String = ""
    /**
     * rawDeviceId and rawOrderId keep the unmasked values while the TextViews may show the
     * maskCore form. Copy actions read these fields, and an empty string means no usable value,
     * which also hides the matching eye button.
     */
    private var rawOrderId: String = ""
    /**
     * True means the order number is shown masked; updateOrderNoDisplay resets it to true whenever
     * it receives a placeholder, so the next real order number starts hidden.
     */
    private var orderMasked = true
    // 本次进程内是否已加载支付信息/已同步
    companion object {
        private const val TAG = "OtherSettingsComponent"
        private const val MASK = "******"
        /**
         * Companion flags live for the whole process and are shared by all instances, so a
         * recreated card does not repeat the payment query or the bind sync; onPaymentSucceeded
         * clears the payment flag.
         */
        private var hasLoadedPaymentInfoThisSession = false
        private var hasSyncedThisSession = false

        /**
         * Keeps the text up to and including the first '-' and from the last '-' on, replacing
         * everything between with MASK. Example: "AB-1234-CD" has its first dash at 2 and last at
         * 7, giving "AB-******-CD". With a single dash both indexes are equal, s is not in 0..e-1
         * and the raw value comes back; with no dash s is -1 and the raw value comes back too.
         * Blank input is returned as is.
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val s = raw.indexOf('-')
            val e = raw.lastIndexOf('-')
            return if (s in 0..(e - 1)) raw.substring(0, s + 1) + MASK + raw.substring(e) else raw
        }
    }
    /**
     * Device-id counterpart of orderMasked; it starts masked and only toggleDeviceIdVisibility
     * flips it.
     */
    private var deviceMasked = true

    /**
     * Order inside this block matters: the layout must be inflated before initViews looks up
     * views, and initViews must finish, since it also creates btnBuyFullVersion, before
     * setupClickListeners, because reading an unset lateinit field throws
     * UninitializedPropertyAccessException.
     */
    init {
        // attachToRoot = true places the layout's views under this ConstraintLayout, so
        // findViewById on this view reaches them.
        LayoutInflater.from(context).inflate(R.layout.layout_renvoro_card, this, true)

        initViews()
        setupClickListeners()

        // 应用当前配置的繁简转换
        applyScript()
    }

    // Runs after the init above (initializers and init blocks run in text order), so the views it
    // finds are already inflated; its appInfoItem listener replaces the one setupClickListeners set.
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

        // getInstance returns the shared PaymentManager; later code also falls back to getInstance
        // wherever this field is null.
        paymentManager = PaymentManager.getInstance(context)

        // Final app-info click handler. While PersonalInfoNetworkGuard reports a restriction, the
        // click only calls tryAcquire for the app_info_load key and leaves the section closed;
        // otherwise it toggles, and on expand refreshes local data and starts the payment load,
        // which still obeys its own once-per-process rule.
        appInfoItem.setOnClickListener {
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
                // toggleAppInfo has just set the flag, so this branch runs only on the click that
                // opens the section.
                refreshAppInfoDisplayLocal()
                loadPaymentInfoAsync()
            }
        }

        tvUsageTime = findViewById(R.id.tv_usage_time)

        // 启动设备绑定状态的后台同步
        maybeSyncBindStatusFromServer()
    }

    /**
     * Runs a literal through ChineseScriptUtil.convertText for this context, so toasts, clip
     * labels and keyword lists match the script the rest of the card shows.
     */
    private fun cs(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * Re-applies the saved script style to the visible texts under this view; it is called after
     * each full refresh so newly set texts are converted too. Failures are swallowed and leave the
     * texts as they were set.
     */
    private fun applyScript() {
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(this, context)
        } catch (_: Exception) {}
    }

    /**
     * Public entry after a script change: it first restyles the existing texts, then rebuilds the
     * app-info, email and bind-device lines so their generated strings are produced again in the
     * new script.
     */
    fun refreshLocalizedDisplay() {
        // 逐项独立刷新，互不影响
        try { ChineseScriptUtil.applyStyleChange(this, context) } catch (_: Exception) {}
        try { refreshAppInfoDisplayLocal() } catch (_: Exception) {}
        try { updateBindEmailDisplay() } catch (_: Exception) {}
        try { updateBindDeviceDisplay() } catch (_: Exception) {}
    }

    /**
     * Reads the card-visibility prefs and hides the app-info row and its container when the user
     * turned the card off or PaymentManager reports temporary activation. If the prefs or
     * PaymentManager cannot be read it returns without touching any view. When the row is shown,
     * the container follows isAppInfoExpanded; the play-video button is set GONE on every call.
     */
    fun applyComponentVisibilityFromPrefs() {
        val showAppInfo: Boolean
        val pm: PaymentManager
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
        // Example: show_app_info_card true, not temporary and isAppInfoExpanded false give a
        // visible row with a GONE container; temporary activation hides both whatever the pref
        // says.
        try {
            if (showAppInfo && !isTemp) {
                appInfoItem.visibility = VISIBLE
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

    /**
     * Binds every view the later methods use and sets collapsed defaults; it must run before any
     * method that reads these lateinit fields.
     */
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
        // Rotation 0 marks the collapsed state; toggleAppInfo animates from the current rotation
        // to 180 on open and back to 0 on close.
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
        // The eye buttons only flip the mask flags and re-render; both toggles do nothing while no
        // raw value is stored.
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
            // Border values are converted from dp to pixels: with density 3 they become 3px and
            // 9px. The drawable is set as the button's foreground, so it is drawn over the button
            // content; any failure leaves the button without a border and playVideoAnimatedBorder
            // null.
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
            playVideoAnimatedBorder = border
        } catch (_: Exception) {
        }

        // 添加购买完整版按钮
        createBuyFullVersionButton()

    }

    /**
     * Wires click handlers onto the views bound by initViews, including btnBuyFullVersion created
     * there; its appInfoItem handler is later replaced by the second init block.
     */
    private fun setupClickListeners() {
        // 点击反馈项来展开/收起反馈内容
        feedbackItem.setOnClickListener {
            toggleFeedback()
        }

        // 启动反馈图标动画（失败则保持静态图）
        tryStartFeedbackIconAnimation()

        // 点击"应用信息"来展开/收起应用信息
        appInfoItem.setOnClickListener {
            toggleAppInfo()
        }

        // 复制应用信息按钮
        btnCopyAppInfo.setOnClickListener {
            copyAppInfoToClipboard()
        }

        // 点击设备号复制
        tvDeviceId.setOnClickListener {
            copyDeviceIdToClipboard()
        }

        // 点击订单号复制
        tvOrderNo.setOnClickListener {
            copyOrderNoToClipboard()
        }

        // 绑定邮箱入口（整行 + 按钮）
        val openEmailRegister: () -> Unit = {
            try {
                // 检查手机端是否已经绑定了邮箱
                val mobileSharedPref = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                // Reads the email_registration prefs: the dialog opens only when the flag is false
                // or the stored email is empty, so a device with a bound email gets no reaction
                // from this row. A failed read opens the dialog anyway.
                val mobileBound = mobileSharedPref.getBoolean("email_registered", false)
                val mobileEmail = mobileSharedPref.getString("registered_email", "") ?: ""
                if (!mobileBound || mobileEmail.isEmpty()) {
                    // 手机端未绑定时的行为：打开邮箱登录对话框
                    openEmailRegisterDialog()
                }
            } catch (e: Exception) {
                openEmailRegisterDialog()
            }
        }
        llBindEmail.setOnClickListener { openEmailRegister() }
        tvBindEmail.setOnClickListener { openEmailRegister() }

        // 激活转移"了解更多"文本点击监听器
        tvActivationTransferMore.setOnClickListener {
            // Opens ActivationTransferDialog with the cached or shared PaymentManager; its
            // callback runs updateActivationStatus, which is a full refreshAppInfoDisplayLocal.
            // Any exception while creating or showing it ends in a short toast.
            try {
                // 获取PaymentManager实例（未设置时通过 getInstance 获取）
                val pm = paymentManager ?: PaymentManager.getInstance(context)

                // 显示激活转移对话框
                val dialog = ActivationTransferDialog(
                    context,
                    pm
                ) {
                    // 刷新激活状态
                    updateActivationStatus()
                }
                dialog.show()
            } catch (e: Exception) {
                // 如果启动失败，显示错误提示
                Toast.makeText(context, cs("无法打开激活转移"), Toast.LENGTH_SHORT).show()
            }
        }

        // 隐私条款点击
        privacyItem.setOnClickListener {
            // Each policy row hands a title, a remote page address and an asset file name to
            // openWebPageWithFallback; only these three values differ between the four rows.
            openWebPageWithFallback("隐私条款", "https://www.vendor.example/app/alarm/php-api/privacy_policy.html", "privacy_policy.html")
        }

        // 个人信息收集清单点击
        infoCollectionItem.setOnClickListener {
            openWebPageWithFallback("个人信息收集清单", "https://www.vendor.example/app/alarm/php-api/info_collection.html", "info_collection.html")
        }

        // 第三方信息共享清单点击
        infoSharingItem.setOnClickListener {
            openWebPageWithFallback("第三方信息共享清单", "https://www.vendor.example/app/alarm/php-api/info_sharing.html", "info_sharing.html")
        }

        // 用户服务协议点击
        userAgreementItem.setOnClickListener {
            openWebPageWithFallback("用户服务协议", "https://www.vendor.example/app/alarm/php-api/user_agreement.html", "user_agreement.html")
        }

        // 教学视频按钮点击 - 显示视频弹窗
        btnPlayVideo.setOnClickListener {
            try {
                // 获取当前Activity作为父Context（优先使用Activity，如果获取不到则使用原Context）
                val currentActivity = getActivity(context)
                // The dialog is built on the Activity found by unwrapping the context; only when
                // none is found does the card's own context serve as parent.
                val parentContext: Context = currentActivity ?: context
                val dialog = VideoDialog(parentContext)
                dialog.show()
            } catch (e: Exception) {
                // 如果播放失败，显示错误提示
                Toast.makeText(context, cs("无法播放视频"), Toast.LENGTH_SHORT).show()
            }
        }

        // 赞助作者点击
        val sponsorItem = findViewById<LinearLayout>(R.id.sponsor_item)
        // sponsor_item is optional in the layout; when present, its click opens the sponsor flow
        // and its visibility is set once here from the cached server switch, admin role and
        // temporary-activation state.
        if (sponsorItem != null) {
            sponsorItem.setOnClickListener {
                showSponsorDialog()
            }

            // 更新赞助作者项的显示状态
            updateSponsorItemVisibility()
        }

        // 关于页面（通过 startActivity 打开）
        val aboutItem = findViewById<LinearLayout>(R.id.about_renvoro_item)
        // about_renvoro_item is optional. A null view skips the listener.
        aboutItem?.setOnClickListener {
            try {
                // A failing startActivity is reported by a converted toast instead of propagating
                // out of the click.
                context.startActivity(Intent(context, AboutActivity::class.java))
            } catch (e: Exception) {
                Toast.makeText(context, cs("无法打开关于页面"), Toast.LENGTH_SHORT).show()
            }
        }

        // 购买完整版按钮点击
        btnBuyFullVersion.setOnClickListener {
            // showPaymentDialog checks paid state, free mode and an already showing dialog on its
            // own before it creates anything.
            showPaymentDialog()
        }
    }

    /**
     * 使用WebView打开网页，失败时显示错误提示
     */
    private fun openWebPageWithFallback(title: String, url: String, fallbackAssetPath: String) {
        // The three values travel as the extras title, url and fallbackAssetPath; only a failure
        // to start the activity reaches the catch, which toasts and logs the address.
        try {
            // 使用WebView打开页面
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("title", title)
                putExtra("url", url)
                putExtra("fallbackAssetPath", fallbackAssetPath)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // 如果WebView失败，显示错误提示
            Toast.makeText(context, cs("无法打开页面，请稍后重试"), Toast.LENGTH_SHORT).show()

            LogUtils.e("OtherSettingsComponent", "打开页面失败: $url", e)
        }
    }

    private fun tryStartFeedbackIconAnimation() {
        try {
            // AnimatedImageDrawable exists from API 28 (P); on older devices, or when the icon is
            // a plain drawable, the icon stays static.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val drawable = feedbackIcon.drawable
                if (drawable is AnimatedImageDrawable) {
                    drawable.start()
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 创建购买完整版按钮
     */
    private fun createBuyFullVersionButton() {
        // density converts dp to pixels for the corner radius and icon metrics; at density 2.5,
        // 16dp becomes (16 * 2.5).toInt() = 40px and 20dp becomes 50px.
        val density = resources.displayMetrics.density

        // 创建主题包装器（Material 组件需在 Material 主题下实例化）
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.ThemeOverlay_RenvoRoAlarm_AppInfoCtaMaterialButton)

        // 创建按钮
        btnBuyFullVersion = MaterialButton(contextThemeWrapper).apply {
            // The button is built in code and has no layout entry, so generateViewId supplies its
            // id.
            id = View.generateViewId()
            text = "激活软件"
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            setBackgroundResource(R.drawable.button_primary_background)
            cornerRadius = (16 * density).toInt()
            // 添加购物车小图标和文字，增强辨识度
            setIconResource(R.drawable.ic_shopping_cart)
            iconTint = ColorStateList.valueOf(Color.BLACK)  // 图标颜色与文字一致
            iconSize = (20 * density).toInt()  // 图标大小20dp
            iconPadding = (10 * density).toInt()  // 图标和文字间距10dp
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START  // 图标在文字左侧
            // 添加布局参数
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                val vMargin = resources.getDimensionPixelSize(R.dimen.app_info_cta_button_margin_vertical)
                setMargins(0, vMargin, 0, vMargin)
            }
            // 设置内边距
            setPadding(
                resources.getDimensionPixelSize(R.dimen.app_info_cta_button_padding_horizontal),
                resources.getDimensionPixelSize(R.dimen.app_info_cta_button_padding_vertical),
                resources.getDimensionPixelSize(R.dimen.app_info_cta_button_padding_horizontal),
                resources.getDimensionPixelSize(R.dimen.app_info_cta_button_padding_vertical)
            )
            // 默认隐藏
            visibility = View.GONE
        }

        // 添加到应用信息容器（放在首次安装时间之后，找不到时放在末尾）
        val index = appInfoContainer.indexOfChild(tvFirstInstallTime)
        // Inserts the button directly after tvFirstInstallTime when that view is a child of
        // appInfoContainer; indexOfChild returns -1 otherwise and the button goes to the end.
        // Example: an install-time row at index 3 puts the button at index 4.
        appInfoContainer.addView(btnBuyFullVersion, if (index >= 0) index + 1 else appInfoContainer.childCount)

        // 应用动画渐变背景
        try {
            val animatedDrawable = AnimatedHorizontalGradientDrawable.forAppInfoCtaGradient(resources)
            try {
                // Clearing the tint list and mode keeps MaterialButton's background tint from
                // colouring over the gradient drawable assigned next.
                btnBuyFullVersion.backgroundTintList = null
                btnBuyFullVersion.backgroundTintMode = null
            } catch (_: Exception) {}
            btnBuyFullVersion.background = animatedDrawable
            // Any earlier animator is cancelled before a new one is created, so repeated calls
            // leave a single running loop.
            buyButtonGradientAnimator?.cancel()
            // 启动循环动画：将背景平移，形成流动效果
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 5000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                // Each frame shifts the gradient by progress times the current width: on a 600px
                // button, progress 0.5 gives setTranslateX(300f). Before layout the width is 0 and
                // the frame is skipped; with LinearInterpolator and RESTART the shift climbs
                // evenly for 5 s and then jumps back to 0.
                addUpdateListener { a ->
                    val width = btnBuyFullVersion.width.toFloat()
                    if (width > 0f) {
                        val progress = a.animatedValue as Float
                        animatedDrawable.setTranslateX(progress * width)
                    }
                }
            }
            buyButtonGradientAnimator = animator
            animator.start()
        } catch (e: Exception) {
        }
    }

    /**
     * 复制应用信息到剪贴板
     */
    private fun copyAppInfoToClipboard() {
        // Builds a labelled text from the current TextViews, stripping each known label prefix by
        // literal replace and writing the value back under a fixed label. Device and order numbers
        // come from the raw fields when set, so the clipboard gets unmasked values even while the
        // screen shows masked ones.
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
                // Both replace calls are needed because the bound-device text has a newline after
                // the label, while the placeholder text does not.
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
                    // Activation method, time, order number and note lines are added only when
                    // their rows are VISIBLE, so the copy follows what refreshAppInfoDisplayLocal
                    // chose to show.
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
                    val orderNo = if (rawOrderId.isNotBlank()) rawOrderId else tvOrderNo.text.toString().replace("订单号: ", "").trim()
                    append("订单号: $orderNo\n")
                }
                
                // 备注（如果有）
                if (tvActivationNote.visibility == View.VISIBLE) {
                    val note = tvActivationNote.text.toString().replace("备注: ", "")
                    append("备注: $note\n")
                }
            }
            
            // The whole text, labels included, passes through cs, so it is copied in the script
            // the user selected.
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
            // Falls back to the shown text when no raw id is stored, then refuses empty text and
            // the placeholders 未知 and 加载失败, which are what refreshAppInfoDisplayLocal writes when
            // no id is available.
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
            // Only a stored rawOrderId is copied; placeholder texts never reach rawOrderId because
            // updateOrderNoDisplay clears it for them.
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
    internal fun updateOrderNoDisplay(rawOrder: String) {
        // The value is trimmed and checked against known placeholders, the empty string included.
        // A placeholder clears rawOrderId, hides the eye button and shows the text as given; any
        // other value is stored and rendered with the current orderMasked choice. Example: " 无 "
        // trims to 无 and is treated as no order.
        val value = rawOrder.trim()
        val invalidSet = setOf("无", "加载中...", "加载失败", "未知", "")
        if (invalidSet.contains(value)) {
            // 无订单号：隐藏眼睛，并直接显示占位文本
            rawOrderId = ""
            orderMasked = true
            btnToggleOrderNo.visibility = View.GONE
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: " + value)
        } else {
            rawOrderId = value
            renderOrderNo()
        }
    }

    // Update/render device id with eye toggle and masking
    private fun renderDeviceId() {
        // With a stored id the text shows the maskCore form or the raw value and the eye appears;
        // the icon is the open eye while masked and the closed eye once revealed. Without one only
        // the eye is hidden, and the caller sets the text.
        val hasRaw = rawDeviceId.isNotBlank()
        if (hasRaw) {
            tvDeviceId.text = if (deviceMasked) maskCore(rawDeviceId) else rawDeviceId
            btnToggleDeviceId.visibility = View.VISIBLE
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
            // The order number is written with its label through setStyledText, unlike the device
            // id, which is set directly; an empty rawOrderId falls back to the loading placeholder
            // with no eye.
            val shown = if (orderMasked) maskCore(rawOrderId) else rawOrderId
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: " + shown)
            btnToggleOrderNo.visibility = View.VISIBLE
            btnToggleOrderNo.setImageResource(if (orderMasked) R.drawable.ic_eye_open else R.drawable.ic_eye_closed)
        } else {
            // 无订单号：不显示眼睛图标，并直接显示占位文本加载中
            btnToggleOrderNo.visibility = View.GONE
            ChineseScriptUtil.setStyledText(tvOrderNo, context, "订单号: 加载中...")
        }
    }

    private fun toggleDeviceIdVisibility() {
        // No-op without a raw id, so the mask flag cannot change while only a placeholder is
        // shown.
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
        // Shows the invited device id, styled by createGoldenDeviceIdText, only when
        // has_bind_device is true and bind_device_id is non-empty; any other state or a failed
        // read shows the placeholder 无.
        try {
            val sharedPref = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val hasBind = sharedPref.getBoolean("has_bind_device", false)
            val bindDeviceId = sharedPref.getString("bind_device_id", "") ?: ""
            
            if (hasBind && bindDeviceId.isNotEmpty()) {
                tvBindDeviceId.text = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }
        } catch (e: Exception) {
            ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
        }
    }

    // 提供外部使用的初始化方法
    fun initializeFeedbackComponent(repository: FeedbackRepository, coroutineScope: CoroutineScope) {
        // Stores the repository on every call but creates and adds FeedbackComponent only once, so
        // later calls neither add a second view to feedbackContainer nor run initialize again with
        // the new arguments.
        this.feedbackRepository = repository
        
        // Initialize feedback component
        if (feedbackComponent == null) {
            feedbackComponent = FeedbackComponent(context).apply {
                feedbackContainer.addView(this)
                initialize(repository, coroutineScope)
            }
        }
    }

    // 初始化应用信息显示
    fun initializeAppInfo() {
        // Renders local data first, then may start a background bind sync, which returns at once
        // when the bind cache is fresh or a sync already ran in this process.
        refreshAppInfoDisplayLocal()
        // 后端绑定状态同步
        maybeSyncBindStatusFromServer()
    }

    // 支付成功后覆盖一次支付信息
    fun onPaymentSucceeded() {
        // Clears the process-wide payment flag before refreshing, so the refresh's paid branch can
        // call loadPaymentInfoAsync and query again, still subject to PersonalInfoNetworkGuard.
        hasLoadedPaymentInfoThisSession = false
        refreshAppInfoDisplayLocal()
    }

    /**
     * 使用本地数据刷新应用信息显示
     */
    internal fun refreshAppInfoDisplayLocal() {
        // Rebuilds the whole app-info section from local sources: DeviceInfoManager,
        // PaymentManager and several SharedPreferences files. It picks row visibility from the
        // paid, temporary and sponsor-reward states, may start loadPaymentInfoAsync, and ends with
        // applyComponentVisibilityFromPrefs and applyScript. An exception outside the inner try
        // blocks switches every line to the failure placeholder.
        try {
            // 初始化管理器
            deviceInfoManager = DeviceInfoManager(context)
            // DeviceInfoManager is created anew on each refresh, while PaymentManager is taken
            // from getInstance; both fields are overwritten here.
            paymentManager = PaymentManager.getInstance(context)

            // 获取真实设备号
            val deviceId = deviceInfoManager?.getDeviceId() ?: "未知"
            var realDeviceId: String? = deviceId
            // Blank ids and the placeholder 未知 both count as missing: rawDeviceId becomes empty,
            // the eye is hidden and the text shows the value as read, which may be blank.
            if (realDeviceId.isNullOrBlank() || realDeviceId == "未知") {
                realDeviceId = null
            }

            rawDeviceId = realDeviceId ?: ""

            // 更新设备号显示
            if (realDeviceId != null) {
                renderDeviceId()
            } else {
                btnToggleDeviceId.visibility = GONE
                tvDeviceId.text = deviceId
            }

            // 更新受邀设备号信息
            val bindPrefs = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            // Same rule as updateBindDeviceDisplay: the invited id is shown only when the flag is
            // true and the stored id is non-empty.
            val hasBindDevice = bindPrefs.getBoolean("has_bind_device", false)
            val bindDeviceId = bindPrefs.getString("bind_device_id", "")
            if (hasBindDevice && !bindDeviceId.isNullOrEmpty()) {
                tvBindDeviceId.text = createGoldenDeviceIdText("受邀人设备号: \n", bindDeviceId)
            } else {
                ChineseScriptUtil.setStyledText(tvBindDeviceId, context, "受邀人设备号: 无")
            }

            // 更新绑定邮箱信息
            updateBindEmailDisplay()

            // 读取并显示首次安装时间
            runCatching {
                // Source order for the install time: a positive server_create_time_ms is formatted
                // first, then a stored first_install_time string, then
                // PackageInfo.firstInstallTime. Example: server time 0 and no stored string fall
                // through to the package value; if that lookup throws, the line shows 未知. Any
                // other failure in this block shows 加载失败.
                val pm = paymentManager ?: PaymentManager.getInstance(context)
                // 优先使用服务器创建时间，其次是缓存的首次安装时间，最后读取包信息
                val prefs = pm.getSharedPreferences()

                val cachedMillis = try {
                    prefs.getLong("server_create_time_ms", 0L)
                } catch (e: Exception) {
                    0L
                }
                var firstInstall: String? = prefs.getString("first_install_time", null)
                // Dates use the pattern yyyy-MM-dd HH:mm:ss with the device's default locale and
                // time zone, so the same millis print differently in different zones.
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
                ChineseScriptUtil.setStyledText(tvFirstInstallTime, context, "首次安装时间: 加载失败")
            }
            
            // A null paymentManager yields 0, which is still shown with the count suffix.
            val usageCount = paymentManager?.getLoginCount() ?: 0
            ChineseScriptUtil.setStyledText(tvUsageCount, context, "软件打开次数: ${usageCount}次")
            
            // Fills tvUsageTime once here; the task from startUsageTimeUpdater keeps it current
            // while the section is open.
            updateAutoTimerCountDisplay()
            
            // 更新激活相关信息
            val isActivated = paymentManager?.isPaid() ?: false
            // Temporary activation wins in the status text: a temporary state shows the temporary
            // label even when isPaid is also true.
            val isTemporaryActivated = paymentManager?.isTemporaryActivated() ?: false

            // 控制"转移更多"标签显示：临时激活或赞助打赏激活时隐藏
            try {
                val isSponsorReward = paymentManager?.isSponsorRewardActivation() == true
                // The transfer-more badge is hidden for temporary and sponsor-reward activations
                // and shown otherwise, unactivated devices included; its pulse is started or
                // stopped to match, and any error hides it and stops the pulse.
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

            // Three detail layouts: unactivated hides every detail row; sponsor-reward activation
            // shows only the method, from the cached activation_method or a default; any other
            // paid state shows method, time and order number from cache and then starts the
            // background payment load.
            if (!isActivated) {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = GONE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE
            } else if (paymentManager?.isSponsorRewardActivation() == true) {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = VISIBLE
                tvActivationTime.visibility = GONE
                tvOrderNo.visibility = GONE

                val cachedMethod = paymentManager?.getSharedPreferences()?.getString("activation_method", null)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

                val displayMethod = cachedMethod ?: "赞助打赏激活"
                ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $displayMethod")
            } else {
                tvActivationNote.visibility = GONE
                tvActivationMethod.visibility = VISIBLE
                tvActivationTime.visibility = VISIBLE
                tvOrderNo.visibility = VISIBLE
                
                val prefs = paymentManager?.getSharedPreferences()
                val cachedMethod = prefs?.getString("activation_method", null)
                val cachedPayWay = prefs?.getString("cached_pay_way", null)
                // Each cached value has a fallback key: cached_payment_time before
                // last_payment_time, and cached_order_id before order_id.
                val cachedTime = prefs?.getString("cached_payment_time", null) ?: prefs?.getString("last_payment_time", null)
                val cachedOrderId = prefs?.getString("cached_order_id", null) ?: prefs?.getString("order_id", null)
                
                // A cached pay way equal to 管理员激活 after trimming replaces the cached method with a
                // fixed label; otherwise the cached method is shown, and without one the loading
                // placeholder.
                if (!cachedPayWay.isNullOrBlank() && cachedPayWay.trim() == "管理员激活") {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 免付费特权激活")
                } else if (cachedMethod != null) {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: $cachedMethod")
                } else {
                    ChineseScriptUtil.setStyledText(tvActivationMethod, context, "激活方式: 加载中...")
                }
                
                if (cachedTime != null && cachedTime.isNotEmpty() && cachedTime != "未知") {
                    ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: $cachedTime")
                } else {
                    ChineseScriptUtil.setStyledText(tvActivationTime, context, "激活时间: 加载中...")
                }
                
                // A missing or 无 order id goes through updateOrderNoDisplay as the loading
                // placeholder, which also clears rawOrderId and hides the eye.
                if (cachedOrderId != null && cachedOrderId.isNotEmpty() && cachedOrderId != "无") {
                    updateOrderNoDisplay(cachedOrderId)
                } else {
                    updateOrderNoDisplay("加载中...")
                }
                
                // Returns at once after the first run in this process unless onPaymentSucceeded
                // reset the flag, so repeated refreshes do not repeat the network query.
                loadPaymentInfoAsync()
            }

            // 转移提醒文案：仅永久激活且非赞助打赏激活时显示
            try {
                // The tip appears only for a paid, non-temporary, non-sponsor-reward state. The
                // keywords go through cs so they match the converted tip text, and
                // highlightKeywords marks every occurrence of each.
                val shouldShowTransferTip = isActivated && !isTemporaryActivated && paymentManager?.isSponsorRewardActivation() != true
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
            
            // Buy button condition: not paid, not temporary, and payment still required by the
            // cached server setting. Example: an unpaid device with isPaymentRequiredCached false
            // is in global free mode and gets no button.
            val isGlobalFreeMode = !AppUpdateChecker.isPaymentRequiredCached(context)
            val shouldShowBuyButton = !isActivated && !isTemporaryActivated && !isGlobalFreeMode
            
            // 检查设备是否已达到免费用户反馈限制 (使用 feedback_state 持久化标记)
            val feedbackPrefs = context.getSharedPreferences("feedback_state", Context.MODE_PRIVATE)
            // A true feedback_limit_reached hides the feedback row in all three branches below.
            val isFeedbackLimitReached = feedbackPrefs.getBoolean("feedback_limit_reached", false)
            
            // Final visibility pass by state. The activated branch sets isAppInfoExpanded from
            // isPaid, which is true here, and the plain unactivated branch sets it to true, so the
            // container opens whenever its row is shown; temporary activation hides the app-info
            // row, its container and the buy button. The container background separates the
            // activated drawable from the inactive one.
            if (isActivated) {
                isAppInfoExpanded = paymentManager?.isPaid() ?: false
                val isSponsorReward = paymentManager?.isSponsorRewardActivation() == true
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
                // Once activated, the buy button is hidden whatever the free-mode setting says.
                btnBuyFullVersion.visibility = GONE
                val visibilityPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                visibilityPrefs.getBoolean("show_software_notice_info", true)
                btnPlayVideo.visibility = GONE
                val showAppInfoCard = visibilityPrefs.getBoolean("show_app_info_card", true)
                // show_app_info_card false hides the row, and the next line then hides the
                // container as well because it requires a visible row.
                appInfoItem.visibility = if (showAppInfoCard) VISIBLE else GONE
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
                feedbackItem.visibility = if (isFeedbackLimitReached) GONE else VISIBLE
                appInfoContainer.setBackgroundResource(R.drawable.app_info_container_background_inactive)
            } else {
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
                // Runs last so the user's card-visibility prefs and the temporary-activation rule
                // override the state-based choices above.
                applyComponentVisibilityFromPrefs()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            // Any exception escaping the steps above lands here: the raw device id is cleared,
            // every line shows 加载失败 through setStyledText or updateOrderNoDisplay, and the buy
            // button is made visible.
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
        // Runs after both the success and the failure path, so every text set above is converted
        // to the saved script.
        applyScript()
    }

    // 缓存无效且本次会话未同步时，强制查询设备绑定状态
    private fun maybeSyncBindStatusFromServer() {
        // Starts at most one bind sync per process, and only when the cache is not fresh. The
        // cache counts only when it records a bound device with a non-empty id checked less than
        // 3600000 ms ago; an unbound record never counts, so unbound devices sync once per
        // process. Example: bound, last check 30 minutes ago, 1800000 < 3600000, so no sync.
        try {
            val deviceId = (deviceInfoManager ?: DeviceInfoManager(context).also {
                deviceInfoManager = it
            }).getDeviceId()
            val sp = context.getSharedPreferences("device_bind_prefs", Context.MODE_PRIVATE)
            val cachedTimestamp = sp.getLong("last_check_time", 0L)
            val now = System.currentTimeMillis()
            val cachedBindState = sp.getBoolean("has_bind_device", false)
            val cachedBindDeviceId = sp.getString("bind_device_id", "") ?: ""

            val cacheValid = cachedBindState && cachedBindDeviceId.isNotEmpty() &&
                    (now - cachedTimestamp < 3600000L)

            if (cacheValid || hasSyncedThisSession) return

            // The flag is set before the request starts, so a failed or null result is not retried
            // by this or another instance in the same process.
            hasSyncedThisSession = true
            // checkDeviceBindStatusForced launches on Dispatchers.IO and returns at once; the
            // refresh comes later on the main thread.
            checkDeviceBindStatusForced(deviceId)
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "后台同步绑定状态失败: ${e.message}", e)
        }
    }

    // ===== 加载支付信息：先显示缓存，再在后台查询 =====
    private fun loadPaymentInfoAsync(forceRefresh: Boolean = false) {
        // 赞助奖励激活时跳过
        if (paymentManager?.isSponsorRewardActivation() == true) {
            // Sponsor-reward activations skip the query entirely, matching
            // refreshAppInfoDisplayLocal, which hides the time and order rows in that state.
            return
        }
        // 非强制刷新时每次会话只加载一次，且需通过网络访问限制
        if (!forceRefresh) {
            // Without forceRefresh the query runs once per process and only when
            // PersonalInfoNetworkGuard grants the check_payment_ui key at APP_LAUNCH tier;
            // forceRefresh skips both checks.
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
        // Set before the query rather than after: the success path calls
        // refreshAppInfoDisplayLocal, whose paid branch calls this method again, and the set flag
        // makes that nested call return instead of starting another query.
        hasLoadedPaymentInfoThisSession = true
        // 先从缓存获取支付信息
        val cachedSp = paymentManager?.getSharedPreferences()
        val cachedActivationMethod = cachedSp?.getString("activation_method", null)
        val cachedPayWay = cachedSp?.getString("cached_pay_way", null)
        val cachedTime = cachedSp?.getString("cached_payment_time", null)
            ?: cachedSp?.getString("last_payment_time", null)
        val cachedOrder = cachedSp?.getString("cached_order_id", null)
            ?: cachedSp?.getString("order_id", null)
        // hasCache is true when any one of a method, a usable time or a usable order id exists;
        // the cached values are then painted at once, with the same pay-way override and
        // placeholders the refresh uses.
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
            // The device-id lookup is tried first; if it throws or returns null and an email is
            // registered, the email lookup is used. A non-null result triggers a full local
            // refresh on the main thread; the result itself is used only for that null check.
            try {
                var paymentInfo: PaymentManager.PaymentInfo? = null
                try {
                    val deviceId = DeviceInfoManager(this@OtherSettingsComponent.context).getDeviceId()
                    paymentInfo = paymentManager?.getPaymentInfoByDeviceId(deviceId)
                } catch (e: Exception) {
                    LogUtils.d(TAG, "通过deviceId查询支付信息失败: ${e.message}")
                }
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
                // Only failures outside the device-id try, such as a failing email lookup, reach
                // here; the cached values are then repainted on the main thread.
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
        // Flag, arrow and container visibility change together; the arrow animates from its
        // current angle, so the end state is always 180 when open and 0 when closed.
        isFeedbackExpanded = !isFeedbackExpanded

        // 旋转箭头动画
        val targetRotation = if (isFeedbackExpanded) 180f else 0f
        // The rotation runs for 300 ms with AccelerateDecelerateInterpolator.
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
        // Opens only: an already open section is left as it is, with no scroll. The scroll is
        // posted so it runs after the layout pass that follows the visibility change, and only
        // when the direct parent is a NestedScrollView.
        if (!isFeedbackExpanded) {
            isFeedbackExpanded = true
            val targetRotation = 180f
            val animator = ObjectAnimator.ofFloat(feedbackArrow, "rotation", feedbackArrow.rotation, targetRotation)
            animator.duration = 300
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.start()

            feedbackContainer.visibility = View.VISIBLE

            this.post {
                val parent = this.parent
                if (parent is NestedScrollView) {
                    parent.smoothScrollTo(0, feedbackItem.top)
                }
            }
        }
    }

    /**
     * Unlike toggleFeedback, expanding also refreshes the section and starts the periodic count
     * update, and collapsing stops it.
     */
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
        // Stopping first keeps a single scheduled runnable even when toggleAppInfo and
        // onVisibilityChanged both start the task.
        stopUsageTimeUpdater() // 先停止已有任务
        LogUtils.d(TAG, "==== 开始自动提醒次数更新定时任务 ====")

        usageTimeUpdateRunnable = object : Runnable {
            override fun run() {
                try {
                    // Each run reschedules itself only while the section is flagged open and its
                    // container is visible; otherwise it stops the task. An exception is logged
                    // and the runnable is not reposted, so updates end until the next start.
                    if (isAppInfoExpanded && appInfoContainer.visibility == View.VISIBLE) {
                        updateAutoTimerCountDisplay()
                        handler.postDelayed(this, USAGE_TIME_UPDATE_INTERVAL)
                    } else {
                        LogUtils.d(TAG, "应用信息已关闭，停止自动提醒次数更新任务")
                        stopUsageTimeUpdater()
                    }
                } catch (e: Exception) {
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
        // Does nothing when no task is scheduled; otherwise removes pending posts of this runnable
        // and clears the field.
        usageTimeUpdateRunnable?.let {
            handler.removeCallbacks(it)
            usageTimeUpdateRunnable = null
            LogUtils.d(TAG, "自动提醒次数更新定时任务已停止")
        }
    }

    // 更新自动提醒次数显示
    private fun updateAutoTimerCountDisplay() {
        try {
            // Reads the count from the shared PaymentManager on every call rather than from the
            // field, and shows 加载失败 if that read throws.
            val paymentManager = PaymentManager.getInstance(context)
            val autoTimerCount = paymentManager.getAutoTimerCount()
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动提醒次数: ${autoTimerCount}次")
        } catch (e: Exception) {
            ChineseScriptUtil.setStyledText(tvUsageTime, context, "自动提醒次数: 加载失败")
        }
    }

    // 重置反馈组件的焦点状态
    fun resetFocusState() {
        // Both delegate to FeedbackComponent and do nothing until initializeFeedbackComponent has
        // created it.
        feedbackComponent?.resetFocusState()
    }

    fun saveCurrentInput() {
        feedbackComponent?.saveCurrentInput()
    }
    
    /**
     * Called when this view or an ancestor changes visibility. The count task runs only when the
     * reported visibility is VISIBLE, the section is flagged open and its container is visible;
     * every other case stops it. The feedback GIF plays while visible and stops otherwise.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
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
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val d = feedbackIcon.drawable
                if (d is android.graphics.drawable.AnimatedImageDrawable) {
                    if (visibility == VISIBLE) d.start() else d.stop()
                }
            }
        } catch (_: Exception) {}
    }
    
    /**
     * Releases what the view started: the count task, the GIF, the broadcast receiver, the
     * buy-button and video-border animations and the badge pulse. The steps after the count task
     * each sit in their own try, so one failure does not skip the rest.
     */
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
            // Clearing the field lets onAttachedToWindow register a fresh receiver after a later
            // re-attach.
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
            // Starts an update check on Dispatchers.IO on every attach, passing
            // IgnoreAppUpdateResult as the result callback.
            CoroutineScope(Dispatchers.IO).launch {
                com.renvoro.alarm.utils.AppUpdateChecker.checkNow(
                    context,
                    onResult = IgnoreAppUpdateResult
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "强制刷新更新检查失败: ${e.message}", e)
        }
        try {
            // One registration per attach cycle: the null check prevents a second registration,
            // and onDetachedFromWindow clears the field.
            if (paymentStatusReceiver == null) {
                paymentStatusReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent == null) return
                        try {
                            val action = intent.action ?: return
                            // Only the four app actions are handled; the filter below lists the
                            // same four, so this check mirrors it.
                            if (action != "com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED" && action !=
                                "com.renvoro.alarm.ACTION_SYNC_USER_STATUS" &&
                                action != "com.renvoro.alarm.ACTION_USER_STATUS_CHANGED" &&
                                action != "com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED") {
                                return
                            }
                            
                            // Work is posted to the view so it runs on the main thread. The email
                            // action only redraws the email line; the others make the card
                            // visible, then a payment change calls onPaymentSucceeded, a
                            // force_refresh extra refreshes and forces a payment query, and
                            // anything else just refreshes locally.
                            this@OtherSettingsComponent.post {
                                if (action == "com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED") {
                                    updateBindEmailDisplay()
                                } else {
                                    setVisibility(VISIBLE)
                                    val forceRefresh = intent.getBooleanExtra("force_refresh", false)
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
                // From API 33 the overload with flags is used with RECEIVER_NOT_EXPORTED, so
                // broadcasts from other apps are not delivered to this receiver.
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
     * Shows the purchase dialog only after four checks in this order: not paid, payment required
     * by the cached server setting, no PaymentDialog already showing, and an Activity reachable
     * from the context. A successful result runs onPaymentSucceeded.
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
            // PaymentDialog.isReallyShowing is checked before the Activity lookup result is used,
            // so a second click while the dialog is up creates nothing.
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
        // Walks the ContextWrapper chain through baseContext until it meets an Activity or a
        // context that is not a wrapper. Activity is tested first because an Activity is itself a
        // ContextWrapper. Example: a ContextThemeWrapper around an Activity returns that Activity;
        // an application context ends at a non-wrapper base and returns null.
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
        // Runs on Dispatchers.IO and passes forceRefresh = false to DeviceBindApi. A null result
        // writes nothing. Otherwise it stores the bind flag, the id only when bound and an empty
        // string otherwise, and the check time, which restarts the one-hour window that
        // maybeSyncBindStatusFromServer checks, then refreshes on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = DeviceBindApi.checkDeviceBind(
                    context = context,
                    deviceId = deviceId,
                    forceRefresh = false
                )
                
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
    internal fun createGoldenDeviceIdText(prefix: String, deviceId: String): SpannableString {
        // Only the prefix is script-converted; the device id is appended unchanged so its
        // characters stay exact. Both spans cover the first match of the id, which follows the
        // prefix. Example: a converted prefix of 9 characters and the id "A1B2" give spans from 9
        // to 13.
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
        // The email line follows the email_registration prefs: the registered flag plus a
        // non-empty email show the address, and anything else, or a failed read, shows the
        // converted unbound placeholder.
        try {
            val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val isEmailRegistered = emailPrefs.getBoolean("email_registered", false)
            val registeredEmail = emailPrefs.getString("registered_email", "") ?: ""
            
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
    

    /**
     * 启动“激活转移more标签”的闪烁动画
     */
    private fun startActivationMoreBadgeAnimation() {
        // Any running pulse is stopped first so a repeated call leaves one set. All three
        // animators share an 800 ms period, infinite RESTART and the same interpolator, so scale
        // rises from 1.0 to 1.15 and alpha falls from 1.0 to 0.7 and both return together.
        try {
            stopActivationMoreBadgeAnimation()
            // 创建缩放X动画（呼吸效果）
            activationMoreBadgeScaleXAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore,
                "scaleX",
                1.0f, 1.15f, 1.0f
            )

            // 创建缩放Y动画（呼吸效果）
            activationMoreBadgeScaleYAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore,
                "scaleY", 
                1.0f, 1.15f, 1.0f
            )

            // 创建透明度动画（闪烁效果）
            activationMoreBadgeAlphaAnimator = ObjectAnimator.ofFloat(
                tvActivationTransferMore,
                "alpha", 
                1.0f, 0.7f, 1.0f
            )

            // 为缩放X动画设置属性
            activationMoreBadgeScaleXAnimator?.apply {
                duration = 800L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
            }

            // 为缩放Y动画设置属性
            activationMoreBadgeScaleYAnimator?.apply {
                duration = 800L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
            }

            // 为透明度动画设置属性
            activationMoreBadgeAlphaAnimator?.apply {
                duration = 800L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
            }

            // 同时启动所有动画
            activationMoreBadgeScaleXAnimator?.start()
            // The three starts run back to back on the same thread, so the scale and alpha cycles
            // stay in step.
            activationMoreBadgeScaleYAnimator?.start()
            activationMoreBadgeAlphaAnimator?.start()

        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "启动激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * 停止“激活转移more标签”闪烁动画
     */
    private fun stopActivationMoreBadgeAnimation() {
        // Cancels and drops all three animators, so a later start creates a fresh set.
        try {
            activationMoreBadgeScaleXAnimator?.cancel()
            activationMoreBadgeScaleXAnimator = null
            activationMoreBadgeScaleYAnimator?.cancel()
            activationMoreBadgeScaleYAnimator = null
            activationMoreBadgeAlphaAnimator?.cancel()
            activationMoreBadgeAlphaAnimator = null
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "停止激活转移more标签动画失败: ${e.message}")
        }
    }

    /**
     * The value is compared with the converted placeholder because callers pass cs of it; only
     * that placeholder gets the colour and underline spans, running from the end of the prefix to
     * the end of the text, while a real address is shown plain. start < end guards an empty value.
     */
    private fun setBindEmailStyledText(emailValue: String) {
        val prefix = cs("绑定邮箱: ")
        val full = prefix + emailValue
        val start = prefix.length
        val end = full.length

        // Determine whether the value is the special text "未绑定"
        val isNormal = emailValue == cs("未绑定")

        if (isNormal) {
            // "未绑定": underline + blue
            val spannable = SpannableString(full)
            if (start < end) {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#1565C0")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            tvBindEmail.text = spannable
        } else {
            // Bound email: plain text
            tvBindEmail.text = full
        }
    }

    /**
     * 突出显示关键词（多次出现都标记为紫色并加粗）
     */
    private fun highlightKeywords(text: String, keywords: List<String>): SpannableString {
        // Marks every non-overlapping occurrence of each keyword with a colour span and a bold
        // span. Blank keywords are skipped because indexOf of an empty string matches at fromIndex
        // and the loop would never end; moving fromIndex to the match end continues the search
        // after each hit. Example: keyword "ab" in "abab" marks 0 to 2 and 2 to 4; "aa" in "aaa"
        // marks only 0 to 2.
        val spannable = SpannableString(text)
        val purple = Color.parseColor("#9C27B0")
        for (kw in keywords) {
            if (kw.isBlank()) continue
            var fromIndex = 0
            while (true) {
                val idx = text.indexOf(kw, fromIndex)
                if (idx < 0) break
                val end = idx + kw.length
                spannable.setSpan(ForegroundColorSpan(purple), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(StyleSpan(Typeface.BOLD), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                fromIndex = end
            }
        }
        return spannable
    }

    /**
     * 打开邮箱注册弹窗
     */
    private fun openEmailRegisterDialog() {
        // On success the email line is redrawn and a converted toast is shown; cancelling does
        // nothing; an error text from the dialog is shown as given, without conversion.
        try {
            // 使用EmailRegisterDialog进行邮箱绑定
            EmailRegisterDialog.show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) {
                    // 更新绑定邮箱显示
                    updateBindEmailDisplay()
                    Toast.makeText(context, cs("邮箱绑定成功"), Toast.LENGTH_SHORT).show()
                }
                
                override fun onRegistrationCancelled() {
                    // 用户取消绑定，无需处理
                }
                
                override fun onRegistrationError(error: String) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开绑定邮箱弹窗失败: ${e.message}", e)
            Toast.makeText(context, cs("打开绑定邮箱弹窗失败"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 跳转应用市场进行评价（按品牌选择应用市场）
     */
    private fun openAppStoreForRating() {
        val packageName = context.packageName
        val brand = (Build.BRAND ?: "").lowercase()
        var marketUriPrefix = ""
        var marketPkg: String? = null
        
        when (brand) {
            "xiaomi", "redmi" -> { // 小米
                marketUriPrefix = "mimarket://details?id="
                marketPkg = "com.xiaomi.market"
            }
            "huawei", "honor" -> { // 华为 / 荣耀
                // 华为优先使用 appmarket://
                if (openHuaweiMarket(packageName)) return 
                // 打开失败时改为指定华为应用市场包名跳转
                marketUriPrefix = "appmarket://details?id="
                marketPkg = "com.huawei.appmarket"
            }
            "oppo", "realme", "oneplus" -> { // OPPO / Realme / OnePlus
                // For this group the query parameter is packagename rather than id, and the market
                // package depends on whether the device runs API 29 (Q) or later.
                marketUriPrefix = "oppomarket://details?packagename="
                // Android 10 及以上使用 heytap 商店包名
                marketPkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "com.heytap.market" else "com.oppo.market"
            }
            "vivo", "iqoo" -> { // vivo / iqoo
                marketUriPrefix = "vivoMarket://details?id="
                marketPkg = "com.bbk.appstore"
            }
            else -> {
                // 通用/未知品牌，使用标准 market
                marketUriPrefix = "market://details?id="
            }
        }

        // prefix 为空时兜底使用通用 market://
        if (TextUtils.isEmpty(marketUriPrefix)) {
            marketUriPrefix = "market://details?id="
        }

        val marketUri = Uri.parse(marketUriPrefix + packageName)
        val goMarket = Intent(Intent.ACTION_VIEW, marketUri)
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        // setPackage limits resolution to that market app; when it is not installed, startActivity
        // throws ActivityNotFoundException and the generic fallback runs.
        if (marketPkg != null) {
            goMarket.setPackage(marketPkg)
        }
        
        try {
            context.startActivity(goMarket)
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "品牌市场打开失败，尝试通用市场", e)
            // 尝试通用市场
            try {
                // 尝试不带包名，由系统选择
                val fallbackUri = Uri.parse("market://details?id=" + packageName)
                val fallbackIntent = Intent(Intent.ACTION_VIEW, fallbackUri)
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                // 尝试浏览器
                try {
                    val webUrl = "https://play.google.com/store/apps/details?id=" + packageName
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(webIntent)
                } catch (e3: Exception) {
                    // The whole message, app name included, passes through cs.
                    val msg = cs("无法打开应用市场，请手动搜索" + context.getString(R.string.app_name) + "进行评价")
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 尝试打开华为应用市场
     */
    private fun openHuaweiMarket(targetPkg: String): Boolean {
        // Returns true only when startActivity did not throw, so the caller treats a missing
        // market app as failure and continues with its own intent.
        return try {
            val huaweiUri = Uri.parse("appmarket://details?id=" + targetPkg)
            val i = Intent(Intent.ACTION_VIEW, huaweiUri)
            i.setPackage("com.huawei.appmarket")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            true
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "打开华为应用市场失败: ${e.message}")
            false
        }
    }
    
    /**
     * 从回复中提取JSON内容
     */
    private fun extractJsonFromResponse(response: String): String {
        // 如果响应已经是JSON，直接返回
        if (response.trim().startsWith("{") || response.trim().startsWith("[")) {
            // Input whose trimmed form starts with '{' or '[' is returned trimmed.
            return response.trim()
        }
        
        // 取最后出现的 '{' 或 '[' 作为JSON块的开始位置
        val startIndex = maxOf(response.lastIndexOf('{'), response.lastIndexOf('['))
        // Otherwise the result starts at the later of the last '{' and the last '['; for example
        // "ok: {\"a\":1}" has its last '{' at 4 and yields {"a":1}. Without either character the
        // input is returned untrimmed.
        if (startIndex < 0) return response // 如果没找到JSON，返回原文本
        
        return response.substring(startIndex)
    }

    private fun showSponsorDialog() {
        // 在临时激活状态下不允许打赏
        val paymentManager = PaymentManager.getInstance(context)
        // Temporary activation blocks the sponsor flow with a toast before any other check runs.
        if (paymentManager.isTemporaryActivated()) {
            LogUtils.d("OtherSettingsComponent", "临时激活状态下，不显示赞助打赏")
            Toast.makeText(context, cs("临时激活期内暂不开放赞助功能"), Toast.LENGTH_SHORT).show()
            return
        }

        // 校验服务器开关：仅允许 sponsor 开启或管理员调用赞助功能
        val sponsorEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
        // 服务器关闭时只有管理员可访问赞助
        val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)
        // The server switch or the admin role each allow the dialog on their own; both are cached
        // reads, so no network call happens here.
        if (!sponsorEnabled && !isAdmin) {
            LogUtils.d("OtherSettingsComponent", "服务器配置关闭赞助打赏功能")
            Toast.makeText(context, cs("赞助功能暂未开放"), Toast.LENGTH_SHORT).show()
            return
        }

        // 获取当前Activity
        val activity = getActivity(context)
        if (activity != null) {
            // The found Activity also serves as the dialog's LifecycleOwner; the two payment
            // callbacks only forward the method name and amount to handleSponsorPayment.
            val sponsorDialog = SponsorDialog(
                context,
                activity as LifecycleOwner,
                object : SponsorDialog.SponsorCallback {
                    override fun onWeChatPaySelected(amount: Double) {
                        // 微信支付处理
                        handleSponsorPayment("wechat", amount)
                    }

                    override fun onAlipaySelected(amount: Double) {
                        // 支付宝支付处理
                        handleSponsorPayment("alipay", amount)
                    }

                    override fun onCancel() {
                        LogUtils.d("OtherSettingsComponent", "用户取消赞助")
                    }
                }
            )
            sponsorDialog.show()
        } else {
            Toast.makeText(context, cs("当前页面不支持赞助，请返回主界面重试"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理赞助支付（仅记录日志）
     */
    private fun handleSponsorPayment(paymentMethod: String, amount: Double) {
        LogUtils.d("OtherSettingsComponent", "赞助支付处理: $paymentMethod, 金额: $amount")
    }

    private fun updateSponsorItemVisibility() {
        try {
            val manager = PaymentManager.getInstance(context)

            val temporaryActivated = manager.isTemporaryActivated()
            val remoteSponsorEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
            val isAppAdmin = AdminRoleManager.isAdminCached(context.applicationContext)

            // Same rule as showSponsorDialog: hidden during temporary activation, otherwise shown
            // when the cached server switch or the admin role allows it. Example: not temporary,
            // switch off and admin true give VISIBLE.
            val shouldShowSponsor = !temporaryActivated && (remoteSponsorEnabled || isAppAdmin)
            findViewById<LinearLayout>(R.id.sponsor_item)?.let {
                it.visibility = if (shouldShowSponsor) VISIBLE else GONE
            }
            LogUtils.d(
                "OtherSettingsComponent",
                "赞助打赏项可见性更新: 临时激活=$temporaryActivated, 服务器配置=$remoteSponsorEnabled, 最终显示=$shouldShowSponsor"
            )
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "更新赞助打赏项可见性失败: ${e.message}", e)
        }
    }

    // 刷新激活状态（激活转移完成后调用）
    private fun updateActivationStatus() {
        // Target of the activation transfer dialog's callback; a full local refresh re-reads the
        // changed activation state.
        refreshAppInfoDisplayLocal()
    }
}
