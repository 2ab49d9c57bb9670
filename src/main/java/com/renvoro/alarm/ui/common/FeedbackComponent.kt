/*
 * Renders a feedback card where the user types a message, binds an email and submits the text
 * through a FeedbackRepository, plus a hint whose link opens a support contact dialog.
 * Construction inflates the layout and restores the last submitted text and the limit flag from a
 * private preferences file. initialize must then be called once with a repository and a coroutine
 * scope, because the submit listeners are only attached there. Text edits, email preference
 * changes and submit results all feed into updateSubmitButtonState, updateBindUiState and
 * updateClearButtonVisibility, which recompute the button label, enabled state and hint visibility
 * from the registered email, the trimmed text, lastSubmittedContent and isFeedbackLimitReached. A
 * submit runs on Dispatchers.IO under a 15-second main-looper timeout, and whichever of the two
 * finishes first decides what the user is told.
 */
package com.renvoro.alarm.ui.common

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.alarm.R
import com.renvoro.alarm.data.FeedbackRepository
import com.renvoro.alarm.ui.dialog.ImageZoomDialog
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.EmailRegisterDialog
import com.renvoro.alarm.utils.EmailRegistrationCallback
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 延迟初始化控件
    private val feedbackEdit: TextInputEditText by lazy { findViewById(R.id.feedback_edit) }

    /**
     * Like the other lazy views, this resolves only on first access, so it must not be touched
     * before init has inflated the card layout into this view.
     */
    private val submitButton: AlwaysClickableTextView by lazy {
        findViewById(R.id.submit_feedback_btn)
    }
    private val unboundHint: TextView by lazy { findViewById(R.id.unbound_email_hint) }
    private val clearButton: AlwaysClickableTextView by lazy { findViewById(R.id.clear_feedback_btn)
    }
    private val feedbackHintText: TextView by lazy { findViewById(R.id.hint_text) }

    /**
     * Stays null until initialize succeeds, and is set back to null if initialization throws; the
     * submit handler refuses to run while it is null.
     */
    internal var feedbackRepository: FeedbackRepository? = null
    /**
     * Makes initialize run only once per view; it is reset to false on failure so that a later
     * call can retry.
     */
    private var isFeedbackInitialized = false
    private var isContentValid = false
    /**
     * Set only when a click passes every check and a request actually starts, so clicks that fail
     * validation do not open the 5-second window.
     */
    private var lastSubmitClickTime = 0L
    /**
     * Throttles the limit-reached toast separately from the submit debounce, using
     * limitToastDebounceIntervalMs.
     */
    private var lastLimitToastTime = 0L

    /**
     * Trimmed text of the last accepted submit, or of one the server called a duplicate; it is
     * persisted under KEY_LAST_SUBMITTED_CONTENT so the same text is refused again after a
     * restart.
     */
    internal var lastSubmittedContent: String = ""
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Private preferences file that holds the two keys below, so both the limit flag and the last
     * submitted text survive process restarts.
     */
    internal val feedbackStatePrefs: SharedPreferences by lazy { context.getSharedPreferences("feedback_state", Context.MODE_PRIVATE) }
    internal val KEY_LAST_SUBMITTED_CONTENT = "last_submitted_content"
    internal val KEY_FEEDBACK_LIMIT_REACHED = "feedback_limit_reached"
    private val maxFeedbackPerDevice = 3
    private val submitDebounceIntervalMs = 5000L
    private val limitToastDebounceIntervalMs = 3000L

    private val emailPrefs: SharedPreferences by lazy { context.getSharedPreferences("email_registration", Context.MODE_PRIVATE) }
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to its listeners;
     * only the two email keys trigger a refresh, and posting to the handler runs the refresh on
     * the main looper.
     */
    private val emailPrefsChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "email_registered" || key == "registered_email") {
            handler.post {
                updateBindUiState()
                updateSubmitButtonState()
            }
        }
    }

    /**
     * Loaded from preferences in init and only ever set to true afterwards (when the server
     * reports the limit), so once reached the card stays in the limit state.
     */
    internal var isFeedbackLimitReached = false

    init {
        // Must run before any lazy view is read, because each lazy delegate calls findViewById on
        // the children this inflation attaches to this layout.
        LayoutInflater.from(context).inflate(R.layout.layout_feedback_card, this, true)
        submitButton.isClickable = true
        submitButton.isFocusable = true
        setupTextWatchers()
        // Setting the text to empty also fires the text watcher; the explicit calls repeat the
        // same refresh.
        clearButton.setOnClickListener {
            try {
                feedbackEdit.setText("")
                updateSubmitButtonState()
                updateClearButtonVisibility()
            }
            catch (e: Exception) {

            }
        }
        // 恢复本地上次提交内容和封顶状态
        lastSubmittedContent = feedbackStatePrefs.getString(KEY_LAST_SUBMITTED_CONTENT, "") ?: ""
        // Restored before the first updateSubmitButtonState call so the button shows the limit
        // label immediately instead of briefly showing the normal state.
        isFeedbackLimitReached = feedbackStatePrefs.getBoolean(KEY_FEEDBACK_LIMIT_REACHED, false)
        updateSubmitButtonState()
        // 恢复绑定UI
        updateBindUiState()
        // The payment state is read once here, so the hint's link does not change later while this
        // view is alive.
        setupHintText()
    }

    /**
     * Listening only while attached keeps email changes from refreshing a detached view; a
     * registration failure is logged and leaves the card without live updates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            emailPrefs.registerOnSharedPreferenceChangeListener(emailPrefsChangeListener)
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "注册邮箱状态监听失败", e)
        }
    }

    /**
     * Unregistered before calling super, mirroring the registration in onAttachedToWindow.
     */
    override fun onDetachedFromWindow() {
        try {
            emailPrefs.unregisterOnSharedPreferenceChangeListener(emailPrefsChangeListener)
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "取消邮箱状态监听失败", e)
        }
        super.onDetachedFromWindow()
    }

    fun initialize(repository: FeedbackRepository, coroutineScope: CoroutineScope) {
        // A repeated call returns without rebinding the repository or scope.
        if (isFeedbackInitialized) return
        try {
            this.feedbackRepository = repository
            // The submit listeners exist only after this call, so taps on the button before
            // initialize do nothing.
            setupSubmitButton(coroutineScope)
            isFeedbackInitialized = true
            val savedContact = feedbackRepository?.getSavedContact() ?: ""
            val savedContent = feedbackRepository?.getSavedContent() ?: ""
            // Both branches fill the field only while it is empty, so a draft the user already
            // typed is kept; the second branch does nothing once the first has put non-empty text
            // in.
            if (savedContact.isNotEmpty()) {
                val currentContact = feedbackEdit.text
                if (currentContact?.isEmpty() ?: true) {
                    feedbackEdit.setText(savedContent)
                    validateContent(savedContent)
                }
            }
            if (savedContent.isNotEmpty()) {
                val currentContent = feedbackEdit.text
                if (currentContent?.isEmpty() ?: true) {
                    feedbackEdit.setText(savedContent)
                    validateContent(savedContent)
                }
            }
            updateSubmitButtonState()
            updateBindUiState()

        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "初始化留言功能失败", e)
            Toast.makeText(context, "留言功能暂不可用", Toast.LENGTH_SHORT).show()
            // Undoing both fields lets the next initialize call start from scratch instead of
            // returning early.
            isFeedbackInitialized = false
            feedbackRepository = null
        }
    }

    private fun setupTextWatchers() {

        feedbackEdit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs on every change, including programmatic setText calls, so validation, the
            // button and the clear button always follow the trimmed text.
            override fun afterTextChanged(s: Editable?) {
                val content = s?.toString()?.trim() ?: ""
                validateContent(content)
                updateSubmitButtonState()
                updateClearButtonVisibility()
            }
        })
    }

    /**
     * Both the normal and the disabled-click listener go to the same handler, so a tap on a
     * disabled button still produces the toast that explains why.
     */
    private fun setupSubmitButton(coroutineScope: CoroutineScope) {
        submitButton.setOnClickListener {
            handleSubmitButtonClick(coroutineScope)
        }

        // AlwaysClickableTextView 特有的方法
        submitButton.setOnDisabledClickListener {
            handleSubmitButtonClick(coroutineScope)
        }
    }
    /**
     * Checks run in a fixed order: initialization, 5-second debounce, limit flag, email binding,
     * duplicate text, empty text, then minimum length; only after all of them is a request
     * started.
     */
    private fun handleSubmitButtonClick(coroutineScope: CoroutineScope) {

        if (!isFeedbackInitialized || this.feedbackRepository == null) {
            Toast.makeText(context, "留言功能初始化中，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        // For example, with a submit accepted at t = 10 000 ms, a click at 13 000 ms gives a
        // difference of 3 000 < 5 000 and is rejected, while one at 15 000 ms passes.
        if (currentTimeMillis - lastSubmitClickTime < submitDebounceIntervalMs) {
            Toast.makeText(context, "操作过于频繁，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        if (isFeedbackLimitReached) {

            // A tap at 1 000 ms after the last limit toast shows nothing, while one 3 000 ms or
            // more later shows it again and restarts the window.
            if (currentTimeMillis - lastLimitToastTime >= limitToastDebounceIntervalMs) {
                lastLimitToastTime = currentTimeMillis
                Toast.makeText(context, "提交失败,总留言次数已达上限", Toast.LENGTH_LONG).show()
            }
            updateSubmitButtonState()
            return
        }
        val content = feedbackEdit.text?.toString()?.trim() ?: ""
        val boundEmail = EmailRegisterDialog.getRegisteredEmail(context)
        updateBindUiState()
        // The draft is saved before the email check so the text survives the registration dialog.
        if (content.isNotEmpty()) {
            feedbackRepository?.saveContentLocally(content)
        }
        // Without a bound email the click opens the registration dialog instead of submitting;
        // cancellation does nothing and an error only shows a toast.
        if (boundEmail.isNullOrEmpty()) {
            updateBindUiState()
            EmailRegisterDialog.show(context, object : EmailRegistrationCallback {
                override fun onRegistrationSuccess(email: String) {
                    updateBindUiState()
                    updateSubmitButtonState()
                    try {
                        val intent = Intent("com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED")
                        context.sendBroadcast(intent)
                        LogUtils.d("FeedbackComponent", "已发送邮箱绑定状态变更广播")
                    } catch (e: Exception) {
                        LogUtils.e("FeedbackComponent", "发送邮箱绑定状态广播失败", e)
                    }
                    // 邮箱注册成功后，继续执行提交逻辑
                    handler.post {
                        // Posting re-enters the handler after the callback returns, so every check
                        // runs again, this time with the newly registered email.
                        handleSubmitButtonClick(coroutineScope)
                    }
                }
                override fun onRegistrationError(error: String) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
                override fun onRegistrationCancelled() {

                }
            })
            return
        }
        // An empty lastSubmittedContent never matches, so the first submit after install is not
        // treated as a duplicate.
        if (content == lastSubmittedContent && lastSubmittedContent.isNotEmpty()) {

            Toast.makeText(context, "已提交过相同的留言内容", Toast.LENGTH_SHORT).show()
            return
        }
        if (content.isEmpty()) {
            Toast.makeText(context, "请填写留言内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Length is counted on the trimmed text: five characters are refused, six pass.
        if (content.length <= 5) {
            Toast.makeText(context, "留言内容需超过5个字", Toast.LENGTH_SHORT).show()
            return
        }
        lastSubmitClickTime = currentTimeMillis
        // The button stays unclickable until the timeout or the finally block restores it.
        submitButton.isClickable = false
        submitButton.text = "提交中..."
        // 添加超时保护，确保按钮状态不会永久卡死
        val timeoutMs = 15000L // 15秒超时
        // Shared by the timeout runnable and the coroutine; whichever sets it first handles the
        // outcome and the other skips its handling.
        var isCompleted = false
        // After 15 s without a result this restores the button and tells the user the text is kept
        // locally; a result that arrives later is then dropped, apart from the finally block.
        val timeoutRunnable = Runnable {
            if (!isCompleted) {
                isCompleted = true
                // 超时后安全地恢复按钮状态
                try {
                    Toast.makeText(context, "提交超时，留言已保存到本地", Toast.LENGTH_LONG).show()
                    submitButton.isClickable = true
                    submitButton.isFocusable = true
                    submitButton.text = "提交"
                    updateBindUiState()
                    updateSubmitButtonState()

                } catch (e: Exception) {
                    LogUtils.e("FeedbackComponent", "恢复按钮状态失败", e)
                }
            }
        }

        // 设置超时保护
        handler.postDelayed(timeoutRunnable, timeoutMs)
        coroutineScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // A null repository yields a failure pair whose message mentions neither a
                    // limit nor a duplicate, so it ends in the generic failure toast.
                    feedbackRepository?.submitFeedback(boundEmail, content) ?: Pair(false, "留言功能未就绪")
                }
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable) // 取消超时
                    // Only on success is lastSubmittedContent replaced and persisted, which
                    // disables the button for this exact text afterwards.
                    if (result.first) {
                        lastSubmittedContent = content
                        try {
                            feedbackStatePrefs.edit().putString(KEY_LAST_SUBMITTED_CONTENT, lastSubmittedContent).apply()
                        } catch (_: Exception) {}
                        Toast.makeText(context, "留言提交成功，感谢您的反馈！", Toast.LENGTH_LONG).show()
                    } else {
                        val msg = result.second
                        // && binds tighter than ||, so this matches a message with the full limit
                        // phrase or one that contains both the count word and the limit word.
                        if (msg.contains("已达上限") || msg.contains("次数") && msg.contains("上限")) {
                            isFeedbackLimitReached = true
                            try {
                                feedbackStatePrefs.edit().putBoolean(KEY_FEEDBACK_LIMIT_REACHED, true).apply()
                            } catch (_: Exception) {}
                            Toast.makeText(context, "提交失败,总留言次数已达上限", Toast.LENGTH_LONG).show()
                            updateSubmitButtonState()
                        } else if (msg.contains("重复")) {
                            Toast.makeText(context, "请勿重复提交相同内容", Toast.LENGTH_LONG).show()
                            lastSubmittedContent = content
                            try {
                                feedbackStatePrefs.edit().putString(KEY_LAST_SUBMITTED_CONTENT, lastSubmittedContent).apply()
                            } catch (_: Exception) {}
                        } else {
                            Toast.makeText(context, "提交失败: $msg", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the repository end up here, and their message is shown to the
                // user directly.
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable) // 取消超时
                    LogUtils.e("FeedbackComponent", "提交留言失败", e)
                    Toast.makeText(context, "提交失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // 确保按钮状态一定会被恢复
                if (!isCompleted) {
                    isCompleted = true
                    handler.removeCallbacks(timeoutRunnable) // 取消超时
                }

                // Always restores the button and recomputes label and state, even when the timeout
                // runnable already did so.
                submitButton.isClickable = true
                submitButton.isFocusable = true
                submitButton.text = "提交"
                updateBindUiState()
                updateSubmitButtonState()
            }
        }
    }

    private fun validateContent(content: String) {
        // Uses the same rule as the submit handler: more than five characters after trimming.
        isContentValid = content.length > 5
    }

    /**
     * Order of precedence: the limit state overrides everything, then an unbound email, then
     * content validity.
     */
    internal fun updateSubmitButtonState() {
        try {
            val boundEmail = EmailRegisterDialog.getRegisteredEmail(context)
            val emailBound = !boundEmail.isNullOrEmpty()
            val content = feedbackEdit.text?.toString()?.trim() ?: ""
            // Disabled but kept clickable, so taps still reach the disabled-click listener and
            // show the limit toast.
            if (isFeedbackLimitReached) {
                submitButton.text = "留言已达上限"
                submitButton.isEnabled = false
                submitButton.isClickable = true // 保持可点击以触发提示
                submitButton.alpha = 0.5f // 设置更暗的透明度，提供更明显的视觉反馈
                return
            }
            // 恢复正常状态时重置透明度
            submitButton.alpha = 1.0f
            // Unbound state keeps the button enabled so a tap opens the email registration flow.
            if (!emailBound) {
                submitButton.text = "绑定"
                submitButton.isEnabled = true
                submitButton.isClickable = true // 始终可点击
                return
            }
            // This local shadows the field of the same name and also requires the text to differ
            // from lastSubmittedContent; for example, resubmitting unchanged accepted text leaves
            // the button disabled.
            val isContentValid = content.length > 5 && content != lastSubmittedContent
            submitButton.text = "提交"
            submitButton.isEnabled = isContentValid
            submitButton.isClickable = true // 始终可点击
        } catch (e: Exception) {
            LogUtils.e("FeedbackComponent", "更新按钮状态失败", e)
        }
    }

    /**
     * Only text and visibility change here; enabled state and alpha are left to
     * updateSubmitButtonState.
     */
    internal fun updateBindUiState() {
        val boundEmail = EmailRegisterDialog.getRegisteredEmail(context)
        val emailBound = !boundEmail.isNullOrEmpty()
        // In the limit state the clear button visibility is left unchanged.
        if (isFeedbackLimitReached) {
            unboundHint.visibility = View.GONE
            submitButton.text = "留言已达上限"
        } else if (emailBound) {
            // 已绑定邮箱，隐藏提示文本，显示提交按钮
            unboundHint.visibility = View.GONE
            submitButton.text = "提交"
            updateClearButtonVisibility()
        } else {
            // 未绑定邮箱，显示提示文本和按钮文本为"绑定"
            unboundHint.visibility = View.VISIBLE
            submitButton.text = "绑定"
            // 隐藏清空按钮
            clearButton.visibility = View.GONE
        }
    }

    /**
     * The clear button shows only when an email is bound and the trimmed text is non-empty.
     */
    private fun updateClearButtonVisibility() {
        try {
            val boundEmail = EmailRegisterDialog.getRegisteredEmail(context)
            val emailBound = !boundEmail.isNullOrEmpty()
            val hasFeedback = !feedbackEdit.text?.toString()?.trim().isNullOrEmpty()
            clearButton.visibility = if (emailBound && hasFeedback) View.VISIBLE else View.GONE
        } catch (e: Exception) {
        }
    }

    // 简繁转换方法
    private fun convertChineseScript(text: String): String {
        // The hint and the contact dialog pass their fixed text through here before display.
        return ChineseScriptUtil.convertText(context, text)
    }

    /**
     * 初始化提示文字，根据支付状态决定是否添加联系方式链接。
     */
    private fun setupHintText() {
        // 基础提示文案
        val baseHint = convertChineseScript("如果您在使用过程中发现任何问题或者有使用建议，欢迎在下方留言。我们会认真阅读您的反馈并给出回复，回复内容会发送至绑定邮箱。")

        // A failure to read the payment state counts as not activated, so the contact link is
        // shown.
        val isTemporaryActivated = try {
            PaymentManager.getInstance(context).isTemporaryActivated()
        } catch (e: Exception) {
            false
        }

        // When activated, the hint is plain text and link handling is removed.
        if (isTemporaryActivated) {
            feedbackHintText.text = baseHint
            feedbackHintText.movementMethod = null
            return
        }

        val serviceLabel = convertChineseScript("联系方式")
        val linkSuffix = convertChineseScript("(如回复不及时，可添加客服${serviceLabel}寻求帮助)")
        val fullText = baseHint + linkSuffix

        val baseColor = ContextCompat.getColor(context, R.color.text_dark)
        val linkColorRegular = ContextCompat.getColor(context, R.color.primary)
        val linkColorRed = "#FF0000".toColorInt()
        val spannable = SpannableStringBuilder(fullText)
        // The base hint gets the dark text color and the appended suffix gets the primary color;
        // the label span below is layered on top.
        spannable.setSpan(ForegroundColorSpan(baseColor), 0, baseHint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(linkColorRegular), baseHint.length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // With the suffix unconverted, the label starts 13 characters into it, so the red, bold,
        // clickable span covers L+13 to L+17, where L is the base hint's length.
        val start = fullText.indexOf(serviceLabel)
        if (start >= 0) {
            val end = start + serviceLabel.length
            spannable.setSpan(ForegroundColorSpan(linkColorRed), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Taps are throttled so a quick double tap cannot open two dialogs.
                    if (canTriggerContactLink()) {
                        showContactInfoDialog()
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = linkColorRed
                    ds.isUnderlineText = true
                    ds.bgColor = Color.TRANSPARENT
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        feedbackHintText.text = spannable
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the transparent
        // highlight hides the tap highlight.
        feedbackHintText.movementMethod = LinkMovementMethod.getInstance()
        feedbackHintText.highlightColor = Color.TRANSPARENT
    }

    /**
     * Time of the last tap that opened the contact dialog, read by canTriggerContactLink.
     */
    private var contactLinkLastClickTime = 0L

    /**
     * A tap 800 ms after the last accepted one returns false without moving the timestamp; one 1
     * 000 ms or later returns true and records the new time.
     */
    private fun canTriggerContactLink(): Boolean {
        val now = System.currentTimeMillis()
        return if (now - contactLinkLastClickTime < 1_000L) {
            false
        } else {
            contactLinkLastClickTime = now
            true
        }
    }

    /**
     * 显示添加客服联系方式的弹窗。
     */
    private fun showContactInfoDialog() {
        // Builds the whole dialog in code and sets the payment manager's process flag to true for
        // its lifetime; the flag is cleared on dismiss or when building fails.
        try {
            val paymentManager = PaymentManager.getInstance(context)
            paymentManager.setPaymentProcessActive(true)

            val d = resources.displayMetrics.density
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Density is truncated before multiplying, so at density 2.75 this gives 2 × 24 =
                // 48 px, whereas (24 * d).toInt() elsewhere gives 66 px.
                setPadding(d.toInt() * 24, d.toInt() * 24, d.toInt() * 24, d.toInt() * 24)
                setBackgroundResource(R.drawable.payment_dialog_background)
            }

            // 标题与复制按钮行
            val headerRow = RelativeLayout(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val titleContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }
            val titleIcon = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (24 * d).toInt(), (24 * d).toInt()
                )
                setImageResource(R.drawable.ic_contact_service)
                setColorFilter(ContextCompat.getColor(context, android.R.color.black))
            }
            val titleView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = (8 * d).toInt()
                }
                text = convertChineseScript("客服联系方式")
                setTextColor(ContextCompat.getColor(context, android.R.color.black))
                textSize = 20f
                setTypeface(null, Typeface.BOLD)
            }
            titleContainer.addView(titleIcon)
            titleContainer.addView(titleView)

            // Copies the full contact block through copyContactInfo, unlike the per-row values
            // below.
            val btnCopy = ImageView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    (24 * d).toInt(),
                    (24 * d).toInt()
                ).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                setImageResource(R.drawable.ic_copy)
                setBackgroundResource(android.R.drawable.list_selector_background)
                isClickable = true
                setPadding(d.toInt() * 4, d.toInt() * 4, d.toInt() * 4, d.toInt() * 4)
                contentDescription = convertChineseScript("复制联系方式")
                imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.black))
                setOnClickListener { copyContactInfo() }
            }

            headerRow.addView(titleContainer)
            headerRow.addView(btnCopy)

            val borderDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#EEEEEE"))
                // Truncation happens before adding 0.5, so at density 2.75 the stroke is (2 +
                // 0.5).toInt() = 2 px.
                setStroke(((1 * d).toInt() + 0.5).toInt(), Color.parseColor("#3F51B5"))
                cornerRadius = 4 * d
            }

            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (16 * d).toInt()
                }
                background = borderDrawable
                setPadding(d.toInt() * 12, d.toInt() * 12, d.toInt() * 12, d.toInt() * 12)
            }

            // Local type pairing a row's shown label and value with the label used for the
            // clipboard entry and toast.
            data class ContactEntry(val label: String, val value: String, val copyLabel: String)

            val entries = listOf(
                ContactEntry(
                    convertChineseScript("📱 微信联系："),
                    "Example-Service",
                    convertChineseScript("微信号")
                ),
                ContactEntry(
                    convertChineseScript("📧 邮箱联系："),
                    "support@contact.example",
                    convertChineseScript("邮箱")
                ),
            )

            // Each entry becomes one horizontal row; only the first row gets a flexible spacer and
            // a tappable image pushed to the right edge.
            entries.forEachIndexed { index, item ->
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = (6 * d).toInt()
                    }
                    gravity = Gravity.CENTER_VERTICAL
                }

                row.addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    text = item.label
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                })

                row.addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = (2 * d).toInt()
                    }
                    text = item.value
                    textSize = 13f
                    setTextColor("#2196F3".toColorInt())
                    setTypeface(null, Typeface.BOLD)
                    try {
                        val tv = TypedValue()
                        // Reads the theme's selectableItemBackground resource id and recycles the
                        // array in finally; if this fails, the value keeps no ripple background.
                        val ta = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                        try {
                            ta.getValue(0, tv)
                        } finally {
                            ta.recycle()
                        }
                        setBackgroundResource(tv.resourceId)
                    } catch (_: Exception) {}
                    // Raw pixels, not scaled by density.
                    setPadding(4, 4, 4, 4)
                    isClickable = true
                    setOnClickListener {
                        try {
                            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Only the row's value is copied, with copyLabel as the clip label and
                            // in the toast.
                            cb.setPrimaryClip(ClipData.newPlainText(item.copyLabel, item.value))
                            Toast.makeText(context, item.copyLabel + convertChineseScript("已复制到剪贴板"), Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {}
                    }
                })

                if (index == 0) {
                    row.addView(Space(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    })

                    row.addView(ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            (32 * d).toInt(), (32 * d).toInt()
                        ).apply {
                            leftMargin = (8 * d).toInt()
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        setImageResource(R.drawable.renvoro_admin)
                        try {
                            val strokeDrawable = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                setColor(Color.TRANSPARENT)
                                // At density 1.5, 0.75 truncates to 0, so coerceAtLeast raises the
                                // stroke to 1 px.
                                val sw = (0.5 * d).toInt()
                                setStroke(sw.coerceAtLeast(1), "#FF6699".toColorInt())
                                cornerRadius = 4 * d
                            }
                            background = strokeDrawable
                        } catch (_: Exception) {}
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setPadding(2, 2, 2, 2)
                        isClickable = true
                        setOnClickListener {
                            // Tapping the thumbnail opens the same drawable in a zoom dialog.
                            ImageZoomDialog(context, R.drawable.renvoro_admin).show()
                        }
                    })
                }

                content.addView(row)
            }

            content.addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (6 * d).toInt()
                }
                text = convertChineseScript("⏰ 在线时间：工作日 9:00-17:00")
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            })

            content.addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (8 * d).toInt()
                }
                text = convertChineseScript("💡 建议截图描述问题，便于快速定位解决")
                textSize = 12f
                setTextColor("#666666".toColorInt())
            })

            val closeButton = MaterialButton(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = (20 * d).toInt()
                }
                text = convertChineseScript("关闭")
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                setBackgroundColor("#3F51B5".toColorInt())
                setPadding(0, (12 * d).toInt(), 0, (12 * d).toInt())
            }

            root.addView(headerRow)
            root.addView(content)
            root.addView(closeButton)
            // The close button is wired to dismiss, and every dismissal, whether by button, back
            // key or outside touch, clears the payment process flag.
            val dialog = Dialog(context, R.style.DialogTheme).apply {
                try {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                } catch (_: Exception) {}
                setCancelable(true)
                setCanceledOnTouchOutside(true)
                setOnDismissListener { paymentManager.setPaymentProcessActive(false) }
                closeButton.setOnClickListener { dismiss() }
                setContentView(root)
            }

            // Sets the flag again right before showing; it was already set at the start of this
            // method.
            paymentManager.setPaymentProcessActive(true)
            dialog.show()

            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                attributes = attributes.also { lp ->
                    lp.width = (resources.displayMetrics.widthPixels - 30 * d).toInt()
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    lp.gravity = Gravity.CENTER
                }
            }
        } catch (e: Exception) {
            // Clears the flag set at the top of the method so a failed dialog does not leave it
            // on.
            PaymentManager.getInstance(context).setPaymentProcessActive(false)
            LogUtils.e("FeedbackComponent", "展示客服联系方式弹窗失败", e)
        }
    }

    /**
     * 复制统一的客服联系方式信息到剪贴板。
     */
    private fun copyContactInfo() {
        try {
            // The same contact lines as the dialog rows, joined by newlines and converted as one
            // block into a single clip.
            val contact = convertChineseScript(
                "📱 微信联系：Example-Service\n" +
                        "📧 邮箱联系：support@contact.example\n" +
                        "⏰ 在线时间：工作日 9:00-17:00\n" +
                        "💡 建议截图描述问题，便于快速定位解决"
            )
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(
                ClipData.newPlainText(convertChineseScript("联系方式"), contact)
            )
            Toast.makeText(context, convertChineseScript("联系方式已复制到剪贴板"), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }

    /**
     * Saves only non-empty trimmed text and only after a successful initialize, so an empty field
     * leaves any earlier saved draft untouched.
     */
    fun saveCurrentInput() {
        if (isFeedbackInitialized && this.feedbackRepository != null) {
            try {
                val content = feedbackEdit.text?.toString()?.trim() ?: ""
                if (content.isNotEmpty()) {
                    feedbackRepository?.saveContentLocally(content)

                }
            } catch (e: Exception) {
                LogUtils.e("FeedbackComponent", "保存留言数据失败", e)
            }
        }
    }

    /**
     * 重置焦点状态
     * 现在不会强制改变焦点，只是记录日志
     */
    fun resetFocusState() {
        // Only writes a debug log; focus is not changed.
        LogUtils.d("FeedbackComponent", "resetFocusState被调用，但不再需要此功能")
    }

}
