/*
 * Runs a dialog that binds an email address to this device: the user enters an email, requests a
 * code, types the 4-digit code, and the dialog stores the binding in preferences. The companion's
 * show() is the entry point; it skips the dialog when a binding is already saved, builds an
 * instance and calls the instance show(), which stores the callback that the button handlers,
 * cancel listener and service callbacks later report to. A successful registration runs a chain:
 * code send, then verifyEmailCode, then updateDeviceEmail, then a local save and broadcast. A
 * static flag allows only one instance at a time, and dismiss() clears it.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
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
 * 邮箱绑定对话框
 */
class EmailRegisterDialog private constructor(context: Context) : PaymentAwareDialog(context, R.style.DialogStyle) {

    companion object {
        private const val TAG = "EmailRegisterDialog"
        private const val PREFS_NAME = "email_registration"
        private const val KEY_EMAIL_REGISTERED = "email_registered"
        private const val KEY_REGISTERED_EMAIL = "registered_email"
        private const val COUNTDOWN_TIME = 40 // 倒计时秒数
        
        /**
         * Process-wide flag shared by every instance. It is set when an instance is constructed,
         * not when it becomes visible, and cleared in dismiss() or when showing the window fails.
         * While it is true, show() returns
         * without calling the callback at all.
         */
        @Volatile
        private var isShowing = false
        
        /**
         * 检查用户是否已经绑定邮箱
         * @param context 上下文
         * @return 是否已绑定邮箱
         */
        fun isEmailRegistered(context: Context): Boolean {
            // Reads only the boolean flag; the stored address is never checked here, so this can
            // return true while getRegisteredEmail still returns null.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_EMAIL_REGISTERED, false)
        }
        
        /**
         * 获取已绑定的邮箱地址
         * @param context 上下文
         * @return 已绑定的邮箱地址，如果未绑定则返回null
         */
        fun getRegisteredEmail(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The flag gates the address, so a leftover address with the flag false or missing
            // still gives null.
            if (!prefs.getBoolean(KEY_EMAIL_REGISTERED, false)) return null

            val emailFromPrefs = prefs.getString(KEY_REGISTERED_EMAIL, null)?.trim()
            // After trimming, an empty value or the literal text null in any case is treated as
            // unbound. For example, "  Null " becomes "Null" and the method returns null.
            return emailFromPrefs?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        }
        
        /**
         * 显示邮箱绑定对话框，结果以是否已绑定回调（取消或失败为 false）
         */
        fun show(context: Context, onResult: (Boolean) -> Unit) {
            // Maps the three callback outcomes to a single boolean, so cancellation and error both
            // give false and the caller cannot tell them apart.
            show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) = onResult(true)
                override fun onRegistrationCancelled() = onResult(false)
                override fun onRegistrationError(error: String) = onResult(false)
            })
        }

        /**
         * 显示邮箱绑定对话框
         * @param context 上下文
         * @param callback 注册回调
         */
        fun show(context: Context, callback: EmailRegistrationCallback) {
            // When another dialog is already up, the call returns without calling the callback, so
            // a caller waiting on it gets no result.
            if (isShowing) {
                LogUtils.d(TAG, "邮箱绑定对话框已经在显示中")
                return
            }
            
            // 检查是否已经注册
            if (isEmailRegistered(context)) {
                LogUtils.d(TAG, "用户已绑定，无需显示绑定对话框")
                // An already-bound user still gets onRegistrationSuccess, with an empty string
                // when the stored address is blank or unusable.
                val email = getRegisteredEmail(context) ?: ""
                callback.onRegistrationSuccess(email)
                return
            }
            
            try {
                // Exceptions from the constructor are also caught here, for example a
                // NullPointerException when the layout is missing a view id. In that case the
                // static flag was never set, because init sets it last.
                val dialog = EmailRegisterDialog(context)
                dialog.show(callback)
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示邮箱绑定对话框失败", e)
                callback.onRegistrationError("显示绑定对话框失败")
            }
        }
    }

    // UI组件
    internal lateinit var tilEmail: TextInputLayout
    private lateinit var etEmail: TextInputEditText
    internal lateinit var tilVerifyCode: TextInputLayout
    private lateinit var etVerifyCode: TextInputEditText
    private lateinit var btnGetCode: Button
    private lateinit var btnRegister: Button
    private lateinit var btnCancel: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    
    // 逻辑相关
    private val context: Context = context
    /**
     * Each dialog builds its own service from the same context, and all three network steps go
     * through it.
     */
    private val emailVerificationService = EmailVerificationService(context)
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Doubles as the countdown state. Zero means no countdown is running, and both
     * updateButtonStates and showLoading only enable the get-code button at zero.
     */
    private var countdownSeconds = 0
    private var generatedCode: String? = null
    
    // 回调接口
    internal var callback: EmailRegistrationCallback? = null

    /**
     * The content view must be set before initViews, because findViewById finds nothing until
     * then. The window is sized after the views exist.
     */
    init {
        setContentView(R.layout.dialog_email_register)
        initViews()
        setupWindow()
        EmailRegisterDialog.isShowing = true
    }

    private fun initViews() {
        // Each !! throws if the inflated layout lacks the id, which aborts construction before the
        // static flag is set.
        tilEmail = findViewById(R.id.tilEmail)!!
        etEmail = findViewById(R.id.etEmail)!!
        tilVerifyCode = findViewById(R.id.tilVerifyCode)!!
        etVerifyCode = findViewById(R.id.etVerifyCode)!!
        btnGetCode = findViewById(R.id.btnGetCode)!!
        btnRegister = findViewById(R.id.btnRegister)!!
        btnCancel = findViewById(R.id.btnCancel)!!
        progressBar = findViewById(R.id.progressBar)!!
        tvError = findViewById(R.id.tvError)!!
        
        // 设置监听器
        setupListeners()
    }
    
    private fun setupWindow() {
        val window = window ?: return
        val params = WindowManager.LayoutParams()
        params.copyFrom(window.attributes)
        // Width is 90% of the screen width, so 1080 px gives 972 px. The transparent background
        // set below lets the layout draw its own shape.
        params.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        window.setBackgroundDrawableResource(android.R.color.transparent)
    }
    
    private fun setupListeners() {
        // 邮箱输入监听
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Editing the email clears every error display, including the text of the shared error
            // label, and then re-evaluates both buttons.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideError()
                tilEmail.error = null
                tvError.text = ""  // 清除tvError文本
                updateButtonStates()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 验证码输入监听
        etVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Unlike the email watcher, this hides the shared error label but leaves its text
                // in place.
                hideError()
                tilVerifyCode.error = null
                updateButtonStates()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // 获取验证码按钮
        btnGetCode.setOnClickListener {
            getVerificationCode()
        }
        
        // 注册按钮
        btnRegister.setOnClickListener {
            register()
        }
        
        // 取消按钮
        btnCancel.setOnClickListener {
            // The callback is reported before dismiss(). dismiss() does not fire the cancel
            // listener, so a button press reports cancellation only once.
            callback?.onRegistrationCancelled()
            dismiss()
        }
        
        // 对话框取消监听
        setOnCancelListener {
            // Fires on back press or outside touch through Dialog.cancel(), which then dismisses
            // through the overridden dismiss().
            callback?.onRegistrationCancelled()
        }
    }
    
    private fun updateButtonStates() {
        val email = etEmail.text?.toString()?.trim() ?: ""
        val code = etVerifyCode.text?.toString()?.trim() ?: ""
        
        // 获取验证码按钮 - 只需要邮箱格式正确
        btnGetCode.isEnabled = isValidEmail(email) && countdownSeconds == 0
        
        // 注册按钮 - 只需要邮箱格式正确和4位验证码
        btnRegister.isEnabled = isValidEmail(email) && code.length == 4
    }
    
    private fun getVerificationCode() {
        val email = etEmail.text?.toString()?.trim() ?: ""
        
        // This check repeats the button-enable check because getVerificationCode can also run when
        // the button state is out of date.
        if (!isValidEmail(email)) {
            showEmailError(email)
            return
        }
        
        // Disables both buttons while the request is pending. Both callbacks must call
        // showLoading(false) to re-enable them.
        showLoading(true)
        hideError()
        
        // 使用协程调用API
        CoroutineScope(Dispatchers.Main).launch {
            // The service reports through callbacks rather than by returning a value, so the
            // coroutine only starts the request.
            emailVerificationService.sendEmailVerificationCode(email, object : EmailVerificationService.SendCodeCallback {
                override fun onSuccess() {
                    showLoading(false)
                    // 显示成功提示
                    Toast.makeText(context, "验证码已发送至邮箱", Toast.LENGTH_SHORT).show()
                    // 开始倒计时
                    startCountdown()
                }
                
                override fun onFailure(errorMsg: String) {
                    showLoading(false)
                    // 根据不同的错误信息显示友好的提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被绑定") -> {
                            tilEmail.error = "该邮箱已被绑定"
                            "该邮箱已被绑定，请使用其他邮箱"
                        }
                        errorMsg.contains("邮箱地址格式不正确") -> {
                            tilEmail.error = "邮箱格式不正确"
                            "邮箱地址格式不正确，请检查后重试"
                        }
                        errorMsg.contains("邮件服务暂时不可用") -> {
                            "邮件服务暂时不可用，请稍后重试"
                        }
                        errorMsg.contains("验证码发送失败") -> {
                            "验证码发送失败，请检查邮箱地址是否正确"
                        }
                        errorMsg.contains("设备信息异常") -> {
                            "设备信息异常，请重启应用后重试"
                        }
                        errorMsg.contains("网络连接异常") -> {
                            "网络连接异常，请检查网络后重试"
                        }
                        else -> errorMsg.ifBlank { "发送失败，请稍后重试" }
                    }
                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "发送验证码失败: $errorMsg")
                }
            })
        }
    }
    
    private fun startCountdown() {
        // With 40, the first run shows 40 and each later run shows one less. After showing 1 the
        // counter reaches 0, and the next run, about 40 seconds after the start, restores the
        // label and re-enables through updateButtonStates.
        countdownSeconds = COUNTDOWN_TIME
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                if (countdownSeconds > 0) {
                    btnGetCode.text = "${countdownSeconds}秒后重新获取"
                    btnGetCode.isEnabled = false
                    countdownSeconds--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    btnGetCode.text = "获取验证码"
                    updateButtonStates()
                }
            }
        }
        // The first tick is posted right away, so the button is disabled at once rather than after
        // a second.
        countdownRunnable?.let { countdownHandler?.post(it) }
    }
    
    private fun register() {
        val email = etEmail.text?.toString()?.trim() ?: ""
        val code = etVerifyCode.text?.toString()?.trim() ?: ""
        
        // 首先检查邮箱格式
        if (!isValidEmail(email)) {
            showEmailError(email)
            return
        }
        
        // 检查验证码
        if (code.length != 4) {
            // This only marks the field and sets no loading state, so nothing needs restoring on
            // this early return.
            tilVerifyCode.error = "请输入4位验证码"
            return
        }
        
        showLoading(true)
        hideError()
        
        // 验证验证码并绑定邮箱
        CoroutineScope(Dispatchers.Main).launch {
            // Success does not clear the loading state. It stays on through updateDeviceEmailInfo,
            // which clears it when the device update finishes.
            emailVerificationService.verifyEmailCode(email, code, object : EmailVerificationService.VerifyCodeCallback {
                override fun onSuccess() {
                    // 验证成功后更新设备邮箱信息
                    updateDeviceEmailInfo(email)
                }
                
                override fun onFailure(errorMsg: String) {
                    showLoading(false)
                    // 根据不同的错误信息显示友好的提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被绑定") -> {
                            tilEmail.error = "该邮箱已被其他设备绑定"
                            "该邮箱已被其他设备绑定，请使用其他邮箱"
                        }
                        errorMsg.contains("验证码必须是4位数字") -> {
                            tilVerifyCode.error = "验证码格式错误"
                            "验证码必须是4位数字"
                        }
                        errorMsg.contains("验证码不能为空") -> {
                            tilVerifyCode.error = "请输入验证码"
                            "请输入验证码"
                        }
                        errorMsg.contains("验证失败") -> {
                            tilVerifyCode.error = "验证码错误或已过期"
                            "验证码错误或已过期，请重新获取"
                        }
                        else -> {
                            tilVerifyCode.error = "验证失败"
                            "验证失败，请检查验证码是否正确"
                        }
                    }
                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "验证验证码失败: $errorMsg")
                }
            })
        }
    }
    
    /**
     * Runs only after the code has been verified. The local binding is saved only if this server
     * update succeeds, so a failure here leaves the device unbound locally.
     */
    private fun updateDeviceEmailInfo(email: String) {
        // 更新设备邮箱信息
        CoroutineScope(Dispatchers.Main).launch {
            emailVerificationService.updateDeviceEmail(email, object : EmailVerificationService.UpdateEmailCallback {
                override fun onSuccess() {
                    showLoading(false)
                    // 保存注册状态
                    saveRegistrationStatus(email)
                    // 广播邮箱状态变化
                    try {
                        val intent = Intent("com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED").apply {
                            // setPackage limits delivery to receivers in this app. Any exception
                            // from sending is swallowed so that it cannot block the success path.
                            setPackage(context.packageName)
                        }
                        context.sendBroadcast(intent)
                    } catch (_: Exception) {}
                    
                    // 绑定成功后，检查激活状态和管理员身份（在后台协程中）
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val paymentManager = PaymentManager.getInstance(context)
                            
                            // 1. 检查该邮箱的支付信息
                            val paymentInfo = paymentManager.getPaymentInfoByEmail(email)
                            // The stored activation data is written only when payment info exists
                            // and its source equals that exact literal. Otherwise step 2 still
                            // runs.
                            if (paymentInfo != null && paymentInfo.source == "payment_info_pc") {
                                // 保存激活状态到本地
                                paymentManager.savePremiumStatus(true)
                                
                                // 直接保存到SharedPreferences，使用返回的时间和订单号
                                val prefs = paymentManager.sharedPreferences
                                // apply() writes in the background. All five keys go through one
                                // editor, so they are committed together.
                                val editor = prefs.edit()
                                editor.putString("activation_method", "电脑端激活")
                                editor.putString("cached_payment_time", paymentInfo.paidTime)
                                editor.putString("cached_order_id", paymentInfo.orderId)
                                // 同时设置为last_payment_time
                                editor.putString("last_payment_time", paymentInfo.paidTime)
                                editor.putString("order_id", paymentInfo.orderId)
                                editor.apply()
                            }
                            
                            // 2. 检查激活状态
                            paymentManager.checkActivationStatus()
                            
                            // 3. 检查管理员身份
                            val isAdmin = AdminRoleManager.forceRefresh(context, email)
                            LogUtils.d(TAG, "邮箱绑定后管理员身份: $isAdmin")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "绑定后检查激活状态/管理员身份失败: ${e.message}", e)
                        }
                    }
                    
                    // 显示成功提示
                    Toast.makeText(context, "绑定成功！", Toast.LENGTH_SHORT).show()
                    // 通知回调
                    callback?.onRegistrationSuccess(email)
                    // dismiss() runs after the success callback, which lets the callback act while
                    // the dialog is still shown.
                    dismiss()
                }
                
                override fun onFailure(errorMsg: String) {
                    showLoading(false)
                    // 根据不同的错误信息显示友好的提示
                    val userFriendlyMessage = when {
                        errorMsg.contains("该邮箱已被其他设备绑定") -> {
                            tilEmail.error = "该邮箱已被其他设备绑定"
                            "该邮箱已被其他设备绑定，请使用其他邮箱"
                        }
                        errorMsg.contains("设备不存在") -> {
                            "设备信息异常，请重启应用后重试"
                        }
                        errorMsg.contains("邮箱地址格式不正确") -> {
                            tilEmail.error = "邮箱格式不正确"
                            "邮箱地址格式不正确，请检查后重试"
                        }
                        errorMsg.contains("更新邮箱失败") -> {
                            "更新邮箱信息失败，请稍后重试"
                        }
                        errorMsg.contains("网络请求失败") -> {
                            "网络连接异常，请检查网络后重试"
                        }
                        else -> "绑定失败，请稍后重试"
                    }
                    showError(userFriendlyMessage)
                    LogUtils.e(TAG, "更新设备邮箱失败: $errorMsg")
                }
            })
        }
    }
    
    private fun saveRegistrationStatus(email: String) {
        // Writes the same keys that isEmailRegistered and getRegisteredEmail read, and the flag
        // and address go in one edit.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_EMAIL_REGISTERED, true)
            .putString(KEY_REGISTERED_EMAIL, email)
            .apply()
        LogUtils.d(TAG, "绑定状态已保存: $email")
    }
    
    private fun isValidEmail(email: String): Boolean {
        return EmailValidator.isValidEmail(email)
    }
    
    private fun showEmailError(email: String) {
        // If the validator returns null for an address it rejected, no field error appears and the
        // user sees no message.
        val errorMessage = EmailValidator.getEmailValidationError(email)
        errorMessage?.let {
            tilEmail.error = it
        }
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // 在加载期间，禁用按钮
        btnGetCode.isEnabled = !show && countdownSeconds == 0
        btnRegister.isEnabled = !show && isValidEmail(etEmail.text?.toString() ?: "") && etVerifyCode.text?.length == 4
    }
    
    internal fun showError(message: String) {
        // Sets the text and shows the label. hideError only changes visibility, so the old text
        // stays until replaced or cleared by the email watcher.
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }
    
    private fun hideError() {
        tvError.visibility = View.GONE
    }
    
    /**
     * 显示对话框
     * @param registrationCallback 回调接口
     */
    fun show(registrationCallback: EmailRegistrationCallback) {
        // The callback is stored before showing, so the button and cancel handlers can always
        // reach it.
        callback = registrationCallback
        try {
            super.show()
            // 设置输入框焦点到邮箱输入
            etEmail.requestFocus()
            LogUtils.d(TAG, "邮箱绑定对话框已显示")
        } catch (e: Exception) {
            LogUtils.e(TAG, "显示对话框失败", e)
            // The constructor already set the flag, so a failed show must clear it here. Otherwise
            // every later show() call would return without doing anything.
            EmailRegisterDialog.isShowing = false
            registrationCallback.onRegistrationError("显示对话框失败")
        }
    }
    
    override fun dismiss() {
        try {
            // 清理倒计时
            countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
            countdownHandler = null
            countdownRunnable = null
            
            // 更新状态
            EmailRegisterDialog.isShowing = false
            
            super.dismiss()
            LogUtils.d(TAG, "邮箱绑定对话框已关闭")
        } catch (e: Exception) {
            LogUtils.e(TAG, "关闭对话框失败", e)
        }
    }
}
