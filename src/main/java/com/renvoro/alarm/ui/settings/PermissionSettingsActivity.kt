/*
 * Shows the permission settings content as its own page, binding it through UsageComponent on
 * create and again on every resume. When the launch extra asks for auto-close, the bound content
 * gets a handler that finishes the page after a delay. The payment process is flagged active for
 * the page's lifetime: the flag is set in onCreate and cleared in onDestroy.
 */
package com.renvoro.alarm.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.UsageComponent
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.StatusBarInsets

/**
 * 权限设置独立页面。
 */
class PermissionSettingsActivity : AppCompatActivity() {

    /**
     * Null when auto-close is off, so the bound content has no way to close the page itself.
     */
    private var closeHandler: UsageComponent.PermissionSettingsCloseHandler? = null
    private var autoCloseOnComplete: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_permission_settings)
        // A missing extra reads as true, which matches the default of start.
        autoCloseOnComplete = intent.getBooleanExtra(EXTRA_AUTO_CLOSE_ON_COMPLETE, true)

        val root = findViewById<View>(R.id.permissionPageRoot)
        // Converts dp to pixels: 8 dp at density 3.0 gives 24 px, and toInt truncates any
        // fraction.
        val headerExtraPx = (8 * resources.displayMetrics.density).toInt()
        val footerExtraPx = (12 * resources.displayMetrics.density).toInt()
        findViewById<View>(R.id.permission_page_header)?.let {
            StatusBarInsets.applyTopPadding(it, headerExtraPx)
        }
        findViewById<View>(R.id.permissionTipFooter)?.let {
            StatusBarInsets.applyBottomPadding(it, footerExtraPx)
        }

        findViewById<View>(R.id.btnClose)?.setOnClickListener { finish() }

        closeHandler = if (autoCloseOnComplete) {
            UsageComponent.PermissionSettingsCloseHandler { delayMs ->
                window.decorView.postDelayed({
                    // Skips finish if the page is already finishing, for example after the close
                    // button was pressed.
                    if (!isFinishing) {
                        finish()
                    }
                }, delayMs)
            }
        } else {
            null
        }

        // The layout must contain permissionPageRoot, or this line throws.
        bindPermissionContent(root!!)
        try {
            // Failures here are ignored so that the page still opens.
            PaymentManager.getInstance(this).setPaymentProcessActive(true)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        val root = findViewById<View>(R.id.permissionPageRoot)
        if (root != null) {
            // Rebinding on each resume lets the content reflect changes made while the page was
            // hidden; on first start this repeats the bind from onCreate.
            bindPermissionContent(root)
            try {
                ChineseScriptUtil.applyStyleChange(root, this)
            } catch (e: Exception) {
            }
        } else {
            try {
                // Without the root view, the script style is applied to the whole window instead.
                ChineseScriptUtil.applyStyleChange(window.decorView, this)
            } catch (e: Exception) {
            }
        }
    }

    override fun onDestroy() {
        try {
            PaymentManager.getInstance(this).setPaymentProcessActive(false)
        } catch (e: Exception) {
        }
        findViewById<View>(R.id.permission_page_header)?.let { StatusBarInsets.clear(it) }
        findViewById<View>(R.id.permissionScrollView)?.let { StatusBarInsets.clear(it) }
        findViewById<View>(R.id.permissionTipFooter)?.let { StatusBarInsets.clear(it) }
        super.onDestroy()
    }

    private fun bindPermissionContent(root: View) {
        UsageComponent.bindPermissionSettingsContent(root, this, closeHandler)
    }

    companion object {
        const val EXTRA_AUTO_CLOSE_ON_COMPLETE = "auto_close_on_complete"

        fun start(context: Context, autoCloseOnComplete: Boolean = true) {
            context.startActivity(Intent(context, PermissionSettingsActivity::class.java).apply {
                putExtra(EXTRA_AUTO_CLOSE_ON_COMPLETE, autoCloseOnComplete)
            })
        }
    }
}
