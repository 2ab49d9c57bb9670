package com.renvoro.alarm.ui.common

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.EmailRegisterDialog
import com.renvoro.alarm.utils.EmailRegistrationCallback
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.SponsorDialog

class OtherSettingsComponent : ConstraintLayout {

    companion object {
        /**
         * 保留首个 '-' 之前和最后一个 '-' 之后的内容，中间替换为 ******
         */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val firstDash = raw.indexOf('-')
            val lastDash = raw.lastIndexOf('-')
            // Two distinct dashes are needed; with none or just one the text is returned
            // unchanged. Example: "AB12-CD34-EF56" becomes "AB12-******-EF56".
            if (firstDash >= 0 && firstDash < lastDash) {
                return raw.substring(0, firstDash + 1) + "******" + raw.substring(lastDash)
            }
            return raw
        }
    }

    /** "more" 徽标动画（激活转移） */
    private var activationMoreBadgeScaleXAnimator: ObjectAnimator? = null
    private var activationMoreBadgeScaleYAnimator: ObjectAnimator? = null
    private var activationMoreBadgeAlphaAnimator: ObjectAnimator? = null

    /** 绑定邮箱显示 */
    private lateinit var tvBindEmail: TextView

    /** 激活转移入口 */
    private lateinit var tvActivationTransferMore: TextView

    /**
     * 启动“激活转移more标签”的闪烁动画
     */
    private fun startActivationMoreBadgeAnimation() {
        try {
            // Cancel any running set first, so repeated calls never leave older infinite animators
            // driving the same view.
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
                // One cycle is 800 ms going 1.0 → 1.15 → 1.0. Because each cycle ends where it
                // starts, RESTART loops without a visible jump. All three animators share these
                // settings and start together, so they stay in phase.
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
        try {
            activationMoreBadgeScaleXAnimator?.cancel()
            // Clearing the references lets a later start build fresh animators and makes a second
            // stop a no-op.
            activationMoreBadgeScaleXAnimator = null
            activationMoreBadgeScaleYAnimator?.cancel()
            activationMoreBadgeScaleYAnimator = null
            activationMoreBadgeAlphaAnimator?.cancel()
            activationMoreBadgeAlphaAnimator = null
        } catch (e: Exception) {
            LogUtils.e("OtherSettingsComponent", "停止激活转移more标签动画失败: ${e.message}")
        }
    }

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
            // An empty value would give a zero-length span, so styling is skipped in that case.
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
        val spannable = SpannableString(text)
        val purple = Color.parseColor("#9C27B0")
        for (kw in keywords) {
            // Blank keywords are skipped because an empty one is always found at fromIndex, so the
            // end would never move past it and the loop would not stop.
            if (kw.isBlank()) continue
            var fromIndex = 0
            while (true) {
                val idx = text.indexOf(kw, fromIndex)
                if (idx < 0) break
                val end = idx + kw.length
                spannable.setSpan(ForegroundColorSpan(purple), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(StyleSpan(Typeface.BOLD), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Searching resumes after the match, so overlapping hits are not marked: "aa" in
                // "aaa" marks only the first two characters.
                fromIndex = end
            }
        }
        return spannable
    }

    /**
     * 打开邮箱注册弹窗
     */
    private fun openEmailRegisterDialog() {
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
        // The context belongs to a view and may not be an Activity, and starting an activity from
        // a non-Activity context needs NEW_TASK.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        if (marketPkg != null) {
            // Pinning the package makes startActivity throw when that store is not installed,
            // which sends control to the fallbacks below.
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
                    // Browser link is the last resort before telling the user to search manually.
                    val webUrl = "https://play.google.com/store/apps/details?id=" + packageName
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(webIntent)
                } catch (e3: Exception) {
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
        return try {
            val huaweiUri = Uri.parse("appmarket://details?id=" + targetPkg)
            val i = Intent(Intent.ACTION_VIEW, huaweiUri)
            i.setPackage("com.huawei.appmarket")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Returns true only when startActivity did not throw.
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
            return response.trim()
        }
        
        // 取最后出现的 '{' 或 '[' 作为JSON块的开始位置
        val startIndex = maxOf(response.lastIndexOf('{'), response.lastIndexOf('['))
        // With no brace or bracket at all, the original untrimmed text is returned, unlike the
        // already-JSON case, which is trimmed.
        if (startIndex < 0) return response // 如果没找到JSON，返回原文本
        
        return response.substring(startIndex)
    }

    private fun showSponsorDialog() {
        // 在临时激活状态下不允许打赏
        val paymentManager = PaymentManager.getInstance(context)
        // This check runs before the server switch, so it blocks sponsoring even for admins.
        if (paymentManager.isTemporaryActivated()) {
            LogUtils.d("OtherSettingsComponent", "临时激活状态下，不显示赞助打赏")
            Toast.makeText(context, cs("临时激活期内暂不开放赞助功能"), Toast.LENGTH_SHORT).show()
            return
        }

        // 校验服务器开关：仅允许 sponsor 开启或管理员调用赞助功能
        val sponsorEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
        // 服务器关闭时只有管理员可访问赞助
        val isAdmin = AdminRoleManager.isAdminCached(context.applicationContext)
        // Both values are cached reads. The dialog opens when sponsoring is enabled or the user is
        // an admin.
        if (!sponsorEnabled && !isAdmin) {
            LogUtils.d("OtherSettingsComponent", "服务器配置关闭赞助打赏功能")
            Toast.makeText(context, cs("赞助功能暂未开放"), Toast.LENGTH_SHORT).show()
            return
        }

        // 获取当前Activity
        val activity = getActivity(context)
        if (activity != null) {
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
}
