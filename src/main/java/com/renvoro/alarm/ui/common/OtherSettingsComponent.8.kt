package com.renvoro.alarm.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

class OtherSettingsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var paymentManager: PaymentManager? = null

    private fun updateSponsorItemVisibility() {
        try {
            val manager = PaymentManager.getInstance(context)

            val temporaryActivated = manager.isTemporaryActivated()
            val remoteSponsorEnabled = AppUpdateChecker.isSponsorEnabledCached(context)
            val isAppAdmin = AdminRoleManager.isAdminCached(context.applicationContext)

            // Temporary activation always hides the sponsor item; otherwise either the cached
            // server flag or the cached admin role shows it.
            val shouldShowSponsor = !temporaryActivated && (remoteSponsorEnabled || isAppAdmin)
            // Layouts without this view are skipped.
            findViewById<LinearLayout>(R.id.sponsor_item)?.let {
                it.visibility = if (shouldShowSponsor) VISIBLE else GONE
            }
            LogUtils.d(
                "OtherSettingsComponent",
                "赞助打赏项可见性更新: 临时激活=$temporaryActivated, 服务器配置=$remoteSponsorEnabled, 最终显示=$shouldShowSponsor"
            )
        } catch (e: Exception) {
            // Any failure leaves the item's visibility unchanged.
            LogUtils.e("OtherSettingsComponent", "更新赞助打赏项可见性失败: ${e.message}", e)
        }
    }

    companion object {

        /** 仅保留首段与末段，中间以 "******" 遮盖 */
        private fun maskCore(raw: String): String {
            if (raw.isBlank()) return raw
            val first = raw.indexOf('-')
            val last = raw.lastIndexOf('-')
            if (first < 0 || first >= last) return raw
            // With "ab-cd-ef", first is 2 and last is 5, giving "ab-******-ef"; text with no
            // hyphen or only one is returned unchanged.
            return raw.substring(0, first + 1) + "******" + raw.substring(last)
        }
    }
}
