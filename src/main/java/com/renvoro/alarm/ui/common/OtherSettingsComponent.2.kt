package com.renvoro.alarm.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.AboutActivity
import com.renvoro.alarm.ui.dialog.VideoDialog
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.utils.ActivationTransferDialog
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

/**
 * Settings section that wires the privacy, feedback, app-info, activation, sponsor and about
 * entries. Every lateinit view must be bound before setupClickListeners or
 * createBuyFullVersionButton runs, or Kotlin throws UninitializedPropertyAccessException.
 */
class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 隐私与服务相关视图
    private lateinit var privacyItem: LinearLayout
    private lateinit var infoCollectionItem: LinearLayout
    private lateinit var infoSharingItem: LinearLayout
    private lateinit var userAgreementItem: LinearLayout

    // 反馈与应用信息相关视图
    private lateinit var feedbackItem: LinearLayout
    private lateinit var feedbackIcon: ImageView
    private lateinit var appInfoItem: LinearLayout
    private lateinit var appInfoContainer: LinearLayout
    private lateinit var btnCopyAppInfo: ImageView

    /**
     * Holds the infinite gradient animator so that a later createBuyFullVersionButton call can
     * cancel it before starting a new one.
     */
    private var buyButtonGradientAnimator: ValueAnimator? = null

    private lateinit var tvFirstInstallTime: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvOrderNo: TextView
    private lateinit var btnBuyFullVersion: MaterialButton // 购买完整版按钮
    private lateinit var btnPlayVideo: TextView

    private lateinit var tvBindEmail: TextView
    private lateinit var llBindEmail: LinearLayout
    private lateinit var tvActivationTransferMore: TextView
    /**
     * When null, the activation dialog uses PaymentManager.getInstance(context) instead.
     */
    private var paymentManager: PaymentManager? = null

    /**
     * Besides setting listeners, this starts the feedback icon animation and updates sponsor
     * visibility.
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
                val mobileBound = mobileSharedPref.getBoolean("email_registered", false)
                val mobileEmail = mobileSharedPref.getString("registered_email", "") ?: ""
                // The dialog opens only when the bound flag is false or the stored email is empty.
                // If both are set, the click does nothing.
                if (!mobileBound || mobileEmail.isEmpty()) {
                    // 手机端未绑定时的行为：打开邮箱登录对话框
                    openEmailRegisterDialog()
                }
            } catch (e: Exception) {
                // A failure reading preferences is treated as not bound.
                openEmailRegisterDialog()
            }
        }
        llBindEmail.setOnClickListener { openEmailRegister() }
        tvBindEmail.setOnClickListener { openEmailRegister() }

        // 激活转移"了解更多"文本点击监听器
        tvActivationTransferMore.setOnClickListener {
            // Any failure building or showing the dialog becomes a toast. The callback refreshes
            // activation status afterwards.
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
                // Dialogs need an Activity window, so the Activity is preferred. If show() throws
                // with the plain context, the catch turns it into a toast.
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
        // sponsor_item is optional in the layout. When it is absent, no listener or visibility
        // update is applied.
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
                context.startActivity(Intent(context, AboutActivity::class.java))
            } catch (e: Exception) {
                Toast.makeText(context, cs("无法打开关于页面"), Toast.LENGTH_SHORT).show()
            }
        }

        // 购买完整版按钮点击
        btnBuyFullVersion.setOnClickListener {
            showPaymentDialog()
        }
    }

    /**
     * 使用WebView打开网页，失败时显示错误提示
     */
    private fun openWebPageWithFallback(title: String, url: String, fallbackAssetPath: String) {
        // The title, url and fallbackAssetPath extras go to WebViewActivity. If startActivity
        // fails, the url is logged and a toast is shown.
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
            // AnimatedImageDrawable exists only from API 28. Below that, or with a static
            // drawable, the icon stays still, and errors are swallowed.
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
        // Converts dp to px. For example, 16dp at density 2.0 gives a 32px corner radius.
        val density = resources.displayMetrics.density

        // 创建主题包装器（Material 组件需在 Material 主题下实例化）
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.ThemeOverlay_RenvoRoAlarm_AppInfoCtaMaterialButton)

        // 创建按钮
        btnBuyFullVersion = MaterialButton(contextThemeWrapper).apply {
            // A view created in code has no id, so a unique one is generated.
            id = View.generateViewId()
            text = "激活软件"
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, android.R.color.black))
            setBackgroundResource(R.drawable.button_primary_background)
            cornerRadius = (16 * density).toInt()
            // 添加购物车小图标和文字，增强辨识度
            val shoppingCartIcon = R.drawable.ic_shopping_cart
            setIconResource(shoppingCartIcon)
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
        // Inserted right after tvFirstInstallTime. If that view is not a child (index -1), the
        // button is appended at the end.
        appInfoContainer.addView(btnBuyFullVersion, if (index >= 0) index + 1 else appInfoContainer.childCount)

        // 应用动画渐变背景
        try {
            // If gradient creation fails, the button keeps button_primary_background and no
            // animator starts.
            val animatedDrawable = AnimatedHorizontalGradientDrawable.forAppInfoCtaGradient(resources)
            try {
                // MaterialButton tints its background by default. Clearing the tint lets the
                // gradient drawable show its own colors.
                btnBuyFullVersion.backgroundTintList = null
                btnBuyFullVersion.backgroundTintMode = null
            } catch (_: Exception) {}
            btnBuyFullVersion.background = animatedDrawable
            // Cancels any earlier infinite animator so repeated calls do not leave one running.
            buyButtonGradientAnimator?.cancel()
            // 启动循环动画：将背景平移，形成流动效果
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                // One 5-second linear pass from 0 to 1, then it restarts at 0.
                duration = 5000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { a ->
                    val width = btnBuyFullVersion.width.toFloat()
                    // Width is 0 before layout, so no translation is applied until the button is
                    // measured. For example, at width 300px and progress 0.5, the shift is 150px.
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

    companion object {
        /**
         * 脱敏核心部分：保留第一个"-"及之前的内容和最后一个"-"及之后的内容，两者之间的内容替换为"******"。
         * 不含两个不同位置的"-"时原样返回。
         */
        private fun maskCore(raw: String): String {
            // Blank input, including whitespace-only input, is returned unchanged.
            if (raw.isBlank()) return raw
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            // Masking needs two distinct dashes. "AB-12" is returned as is because firstDash
            // equals lastDash.
            if (firstDash < 0 || lastDash <= firstDash) return raw
            val prefix = raw.substring(0, firstDash + 1)   // 包含第一个"-"
            val suffix = raw.substring(lastDash)            // 包含最后一个"-"
            // For example, "AB-1234-XY" becomes "AB-******-XY", keeping both dashes. "A-B-C"
            // becomes "A-******-C".
            return "$prefix******$suffix"
        }
    }

}
