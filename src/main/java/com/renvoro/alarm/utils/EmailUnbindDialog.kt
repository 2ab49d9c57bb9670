/*
 * Shows a dialog that removes the email bound to this device once the user proves ownership with a
 * 4-digit code sent to that email. The companion's show checks a process-wide flag and the stored
 * registration, then builds the dialog: its init inflates the layout, wires the views and sets the
 * flag, and the instance show stores the callback and displays it. The user first requests a code,
 * which on success starts a 40-second countdown, then confirms; a confirmed unbind clears the
 * stored registration, notifies the callback and dismisses. Button enabled states are derived from
 * countdownSeconds and the length of the trimmed code, and are recomputed on each edit, on loading
 * changes and when the countdown ends.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.dialog.PaymentAwareDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 邮箱解绑对话框
 * 用于设备解绑时验证邮箱
 */
class EmailUnbindDialog private constructor(
    private val context: Context
) : PaymentAwareDialog(context, R.style.DialogStyle) {

    companion object {
        private const val TAG = "EmailUnbindDialog"

        // SharedPreferences键名
        private const val PREFS_NAME = "email_registration"
        private const val KEY_REGISTERED_EMAIL = "registered_email"
        private const val KEY_EMAIL_REGISTERED = "email_registered"

        /**
         * Starting from 40, the label counts down from "40秒…" to "1秒…" at one-second steps, and a
         * further run restores the button about 40 seconds after the start.
         */
        private const val COUNTDOWN_TIME = 40 // 40秒倒计时

        // 防止重复弹窗的全局标志
        @Volatile
        private var isShowing = false

        /**
         * 显示解绑对话框
         */
        fun show(context: Context, callback: EmailUnbindCallback) {
            // The flag is set only in the dialog's init and cleared in dismiss or a failed
            // instance show, so a second call while a dialog is open returns without telling its
            // callback anything.
            if (isShowing) {
                LogUtils.d(TAG, "解绑对话框已在显示")
                return
            }

            // 检查是否已绑定邮箱
            if (!EmailRegisterDialog.isEmailRegistered(context)) {
                callback.onUnbindError("当前未绑定邮箱")
                return
            }

            // Any exception from construction, including a missing view id, is reported through
            // onUnbindError instead of propagating.
            try {
                val dialog = EmailUnbindDialog(context)
                dialog.show(callback)
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示解绑对话框失败", e)
                callback.onUnbindError("显示解绑对话框失败")
            }
        }

        /**
         * 获取已注册的邮箱
         */
        fun getRegisteredEmail(context: Context): String? {
            val prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val registered =
                prefs.getBoolean(KEY_EMAIL_REGISTERED, false)

            if (!registered) return null

            val raw = prefs.getString(KEY_REGISTERED_EMAIL, null)
            val clean = raw?.trim()

            return clean?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        }
        /**
         * Resets the flag and removes the email in one edit; apply updates the in-memory
         * preferences at once, so getRegisteredEmail returns null right afterwards even before the
         * disk write finishes.
         */
        internal fun clearRegistrationStatus(context: Context) {
            val prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_EMAIL_REGISTERED, false)
                .remove(KEY_REGISTERED_EMAIL)
                .apply()
        }

    }

    // UI组件
    private lateinit var tilVerifyCode: TextInputLayout
    private lateinit var etVerifyCode: TextInputEditText
    private lateinit var btnGetCode: Button
    private lateinit var btnUnbind: Button
    private lateinit var btnCancel: Button
    private lateinit var progressBar: android.widget.ProgressBar
    private lateinit var tvError: TextView
    private lateinit var tvBoundEmail: TextView

    private val emailVerificationService = EmailVerificationService(context)
    /**
     * Set only by the instance show; until then every callback?. call in the listeners does
     * nothing.
     */
    private var callback: EmailUnbindCallback? = null

    // 倒计时相关
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Zero means no countdown is running, and this value alone decides whether the get-code button
     * may be enabled.
     */
    private var countdownSeconds = 0


    /**
     * setContentView must come before initViews because findViewById searches the inflated layout;
     * the flag is set last, so a failure earlier in init leaves it false.
     */
    init {
        setContentView(R.layout.dialog_email_unbind)
        initViews()
        setupWindow()
        EmailUnbindDialog.isShowing = true
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // The !! assertions make a layout without one of these ids fail during construction, which
        // the companion show catches.
        tilVerifyCode = findViewById(R.id.tilVerifyCode)!!
        etVerifyCode = findViewById(R.id.etVerifyCode)!!
        btnGetCode = findViewById(R.id.btnGetCode)!!
        btnUnbind = findViewById(R.id.btnUnbind)!!
        btnCancel = findViewById(R.id.btnCancel)!!
        progressBar = findViewById(R.id.progressBar)!!
        tvError = findViewById(R.id.tvError)!!
        tvBoundEmail = findViewById(R.id.tvBoundEmail)!!

        // 显示已绑定的邮箱
        val currentEmail = getRegisteredEmail(context)
        tvBoundEmail.text = currentEmail ?: ""

        // 设置输入监听
        etVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each edit clears both error displays and re-evaluates the buttons, so unbind becomes
            // enabled as soon as the trimmed text is exactly 4 characters.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tilVerifyCode.error = null
                hideError()
                updateButtonStates()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // 获取验证码按钮
        btnGetCode.setOnClickListener { sendUnbindCode() }

        // 确认解绑按钮
        btnUnbind.setOnClickListener { confirmUnbind() }

        // 取消按钮
        btnCancel.setOnClickListener {
            callback?.onUnbindCancelled()
            dismiss()
        }

        // 对话框被取消时通知回调
        setOnCancelListener {
            // Runs for back presses and outside touches; the Cancel button reports cancellation
            // itself and then uses dismiss, so that path reports it once.
            callback?.onUnbindCancelled()
        }

        // 初始化按钮状态
        updateButtonStates()
    }

    /**
     * 设置窗口属性
     */
    private fun setupWindow() {
        window?.let { win ->
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(win.attributes)
                // 90% of the screen width, for example 1080 px becomes 972 px; the height follows
                // the content.
                width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            win.attributes = layoutParams
            win.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * 更新按钮状态
     */
    private fun updateButtonStates() {
        val currentVerifyCode = etVerifyCode.text?.toString()?.trim() ?: ""
        btnGetCode.isEnabled = countdownSeconds == 0
        // Only the character count is checked, so four letters also enable the button; a format
        // error returned by the server is handled in confirmUnbind.
        btnUnbind.isEnabled = currentVerifyCode.length == 4
    }

    /**
     * 发送解绑专用验证码
     */
    private fun sendUnbindCode() {
        // The email is read again from preferences on each request instead of being taken from
        // tvBoundEmail.
        val registeredEmail = getRegisteredEmail(context) ?: ""

        if (registeredEmail.isEmpty()) {
            showError("当前未绑定邮箱")
            return
        }

        // 显示加载状态
        showLoading(true)

        // 使用协程调用解绑专用验证码接口
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.sendUnbindEmailVerificationCode(
                registeredEmail,
                object : EmailVerificationService.SendCodeCallback {
                    // The countdown begins only after a successful send, so after a failure the
                    // user can ask for a code again right away.
                    override fun onSuccess() {
                        showLoading(false)

                        Toast.makeText(context, "验证码已发送至邮箱", Toast.LENGTH_SHORT).show()

                        // 开始倒计时
                        startCountdown()
                    }

                    override fun onFailure(errorMsg: String) {
                        showLoading(false)

                        showError(errorMsg)
                    }
                })


        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        countdownSeconds = COUNTDOWN_TIME
        // The handler uses the main looper so every tick updates the views on the UI thread; the
        // first tick is posted without delay.
        countdownHandler = Handler(Looper.getMainLooper())

        countdownRunnable = object : Runnable {
            override fun run() {
                if (countdownSeconds > 0) {
                    btnGetCode.text = "${countdownSeconds}秒后重新获取"
                    btnGetCode.isEnabled = false
                    // The value is decremented after it is shown, so the label runs from 40 down
                    // to 1 and the zero case falls into the else branch.
                    countdownSeconds--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    // 倒计时结束，恢复按钮状态
                    btnGetCode.text = "获取验证码"
                    // countdownSeconds is 0 at this point, so updateButtonStates enables the
                    // get-code button again.
                    updateButtonStates()
                }
            }
        }

        countdownRunnable?.let { countdownHandler?.post(it) }
    }

    /**
     * 确认解绑
     */
    private fun confirmUnbind() {
        val registeredEmail = getRegisteredEmail(context) ?: ""
        val verifyCode = etVerifyCode.text?.toString()?.trim() ?: ""

        if (registeredEmail.isEmpty()) {
            showError("当前未绑定邮箱")
            return
        }

        // Repeats the rule that enables btnUnbind, showing the error on the input field instead of
        // in tvError.
        if (verifyCode.length != 4) {
            tilVerifyCode.error = "请输入4位验证码"
            return
        }

        showLoading(true)

        // 使用协程调用解绑API
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.unbindDeviceEmail(
                registeredEmail,
                verifyCode,
                object : EmailVerificationService.UpdateEmailCallback {
                    override fun onSuccess() {
                        showLoading(false)

                        // 清空邮箱注册状态
                        clearRegistrationStatus(context)

                        Toast.makeText(context, "解绑成功！", Toast.LENGTH_SHORT).show()
                        callback?.onUnbindSuccess()
                        dismiss()
                    }

                    override fun onFailure(errorMsg: String) {
                        showLoading(false)

                        // 根据错误信息提供更友好的提示
                        val userFriendlyError = when {
                            errorMsg.contains("验证码必须是4位数字") -> {
                                tilVerifyCode.error = "验证码格式错误"
                                "验证码必须是4位数字"
                            }

                            errorMsg.contains("验证码不能为空") -> {
                                tilVerifyCode.error = "请输入验证码"
                                "请输入验证码"
                            }

                            errorMsg.contains("过期") || errorMsg.contains("验证码错误") || errorMsg.contains("验证码不正确") || errorMsg.contains(
                                "验证失败"
                            ) -> {
                                tilVerifyCode.error = "验证码错误或已过期"
                                "验证码错误或已过期，请重新获取"
                            }

                            else -> {
                                // A blank message is replaced by a generic retry text; any other
                                // unmatched message is shown unchanged.
                                if (errorMsg.isBlank()) "解绑失败，请稍后重试" else errorMsg
                            }
                        }

                        showError(userFriendlyError)
                    }
                })
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        // Ending the loading state does not simply enable the buttons: get-code also needs
        // countdownSeconds to be 0, and unbind needs a 4-character code.
        btnGetCode.isEnabled = !show && countdownSeconds == 0
        btnUnbind.isEnabled = !show && etVerifyCode.text?.toString()?.trim()?.length == 4
    }

    /**
     * 显示错误信息
     */
    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = android.view.View.VISIBLE
    }

    /**
     * 隐藏错误信息
     */
    private fun hideError() {
        tvError.visibility = android.view.View.GONE
    }

    /**
     * 带回调的显示方法
     */
    fun show(unbindCallback: EmailUnbindCallback) {
        // The callback is stored before super.show, so the listeners set up in initViews can reach
        // it.
        callback = unbindCallback
        try {
            super.show()
        } catch (e: Exception) {
            // init has already set the flag, so it is reset here; otherwise the companion show
            // would refuse every later call.
            EmailUnbindDialog.isShowing = false
            LogUtils.e(TAG, "显示解绑对话框失败", e)
            unbindCallback.onUnbindError("显示解绑对话框失败")
        }
    }

    /**
     * Pending countdown ticks are removed so the runnable stops touching views after the dialog
     * closes, and the flag is cleared before super.dismiss so it is reset even if that call
     * throws; such exceptions are only logged.
     */
    override fun dismiss() {
        try {
            // 清理资源
            countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
            countdownHandler = null
            countdownRunnable = null

            // 清理静态标志
            EmailUnbindDialog.isShowing = false

            super.dismiss()
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框失败", e)
        }
    }
}
