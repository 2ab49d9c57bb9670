/*
 * Shows a consent dialog that can't be cancelled, with links in its text that open two bundled
 * policy pages in WebViewActivity. Agreeing stores a flag in the "app_settings" preferences, sets
 * the app-wide flag, initializes the application and notifies the listener. Disagreeing hands
 * control to ExitConfirmDialog. The companion helpers read and write the same key, so callers can
 * check consent without creating the dialog. In onStart the window width is set to 90% of the
 * screen, then a posted pass caps the dialog height at 66% of the screen and lets the scroll view
 * take up the overflow.
 */
package com.renvoro.alarm.ui.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.util.ChineseScriptUtil

/**
 * Implements ExitConfirmListener so that ExitConfirmDialog can report the user's final choice back
 * through this class.
 */
class PrivacyPolicyDialog : DialogFragment(), ExitConfirmDialog.ExitConfirmListener {

    /**
     * onAgree runs after consent is stored and the app is initialized; onDisagree runs only after
     * the user confirms exit in ExitConfirmDialog.
     */
    interface PrivacyPolicyListener {
        fun onAgree()
        fun onDisagree()
    }

    /**
     * If no listener is set, agreeing still stores consent and initializes the app, but no caller
     * is told.
     */
    private var listener: PrivacyPolicyListener? = null
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        const val TAG = "PrivacyPolicyDialog"
        /**
         * Key in the "app_settings" file, shared by the companion helpers and agreePrivacyPolicy.
         */
        const val PRIVACY_POLICY_AGREED = "privacy_policy_agreed"
        private const val DIALOG_MAX_HEIGHT_RATIO = 0.66f
        private const val DIALOG_WIDTH_RATIO = 0.9f

        fun newInstance(): PrivacyPolicyDialog {
            return PrivacyPolicyDialog()
        }

        /**
         * Returns false while the key is absent, for example before the user has ever agreed.
         */
        fun hasAgreedPrivacyPolicy(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(PRIVACY_POLICY_AGREED, false)
        }

        /**
         * apply() writes to disk in the background, but readers of the same preferences in this
         * process see true at once.
         */
        fun markPrivacyPolicyAgreed(context: Context) {
            val sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean(PRIVACY_POLICY_AGREED, true).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        // Back presses and outside touches do not close the dialog, so the user has to pick one of
        // the two buttons.
        isCancelable = false  // 不能取消
        sharedPreferences = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val privacyContent: TextView = view.findViewById(R.id.privacy_content)
        val btnAgree: MaterialButton = view.findViewById(R.id.btn_agree)
        val btnDisagree: TextView = view.findViewById(R.id.btn_disagree)

        // 设置可点击的超链接
        setClickableText(privacyContent)

        btnAgree.setOnClickListener {
            agreePrivacyPolicy()
        }

        btnDisagree.setOnClickListener {
            disagreePrivacyPolicy()
        }
    }

    override fun onStart() {
        super.onStart()

        // The width is set first because applyDialogHeightLimits measures against the same 90%
        // width.
        applyDialogWidth()

        view?.let { shellView ->
            setupDialogHeight(shellView)

            // Styles both the fragment view and the window decor view; any exception leaves the
            // text as it was.
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(shellView, requireContext())
                ChineseScriptUtil.applySavedStyleToVisibleText(dialog?.window?.decorView, requireContext())
            } catch (e: Exception) {
                // keep plain text when style application fails
            }
        }
    }

    /**
     * On a 1080 px wide screen, dialogWidth is (1080 × 0.9).toInt() = 972 px. copyFrom keeps the
     * other existing window attributes and replaces only the size; setLayout applies the same size
     * again.
     */
    private fun applyDialogWidth() {
        val displayMetrics = resources.displayMetrics
        val dialogWidth = (displayMetrics.widthPixels * DIALOG_WIDTH_RATIO).toInt()

        dialog?.window?.apply {
            setGravity(Gravity.CENTER)
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                width = dialogWidth
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            attributes = layoutParams
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * On a 2400 px tall screen, maxDialogHeight is 1584 px. The height work is posted to the
     * view's queue so it runs after this onStart pass rather than during it.
     */
    private fun setupDialogHeight(shellView: View) {
        val displayMetrics = resources.displayMetrics
        val maxDialogHeight = (displayMetrics.heightPixels * DIALOG_MAX_HEIGHT_RATIO).toInt()
        val contentScroll = shellView.findViewById<ScrollView>(R.id.privacy_scroll_view)

        contentScroll?.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }

        shellView.post {
            // Falls back to shellView itself when the layout has no privacy_dialog_root.
            val root = shellView.findViewById<LinearLayout>(R.id.privacy_dialog_root) ?: shellView
            applyDialogHeightLimits(shellView, root, contentScroll, maxDialogHeight)
        }
    }

    /**
     * First resets every height to WRAP_CONTENT, then measures the natural height. Here rootLp
     * belongs to shellView and shellLp to root. With a 1584 px cap, content measuring 1900 px
     * fixes the shell at 1584 px and the scroll view shrinks to fit; content measuring 1200 px
     * stays at wrap size.
     */
    private fun applyDialogHeightLimits(
        shellView: View,
        root: View,
        contentScroll: ScrollView?,
        maxDialogHeight: Int
    ) {
        val rootLp = shellView.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        rootLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        shellView.layoutParams = rootLp

        val shellLp = root.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        shellLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        root.layoutParams = shellLp

        // Only LinearLayout params carry a weight. If the scroll view has other params, only the
        // outer heights change.
        val scrollLp = contentScroll?.layoutParams as? LinearLayout.LayoutParams
        if (scrollLp != null) {
            scrollLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            scrollLp.weight = 0f
            contentScroll?.layoutParams = scrollLp
        }

        val dialogWidth = (resources.displayMetrics.widthPixels * DIALOG_WIDTH_RATIO).toInt()
        val widthSpec = View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY)
        // UNSPECIFIED lets the content report its full height, not one clipped by the screen.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        shellView.measure(widthSpec, heightSpec)

        if (shellView.measuredHeight > maxDialogHeight) {
            rootLp.height = maxDialogHeight
            // The inner root then fills the capped shell, and the scroll view's height of 0 with
            // weight 1 gives it the space left over.
            shellLp.height = ViewGroup.LayoutParams.MATCH_PARENT
            if (scrollLp != null) {
                scrollLp.height = 0
                scrollLp.weight = 1f
                contentScroll?.layoutParams = scrollLp
            }
        }

        shellView.layoutParams = rootLp
        root.layoutParams = shellLp
        shellView.requestLayout()
    }

    /**
     * Links only the first occurrence of each bracketed title in the layout text. A title that is
     * not found is skipped and stays plain text.
     */
    private fun setClickableText(textView: TextView) {
        val fullText = textView.text.toString()
        val spannableString = SpannableString(fullText)

        // 设置"用户服务协议"为可点击
        val userAgreementText = "《浅夏闹钟用户服务协议》"
        val userAgreementIndex = fullText.indexOf(userAgreementText)
        if (userAgreementIndex != -1) {
            val userAgreementClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openUserAgreement()
                }

                // Both spans override the draw state to use the same link color and an underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#4CAF50")
                    ds.isUnderlineText = true
                }
            }
            spannableString.setSpan(
                userAgreementClickableSpan,
                userAgreementIndex,
            userAgreementIndex + userAgreementText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        }

        // 设置"隐私政策"为可点击
        val privacyPolicyText = "《浅夏闹钟隐私政策》"
        val privacyPolicyIndex = fullText.indexOf(privacyPolicyText)
        if (privacyPolicyIndex != -1) {
            val privacyPolicyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openPrivacyPolicy()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#4CAF50")
                    ds.isUnderlineText = true
                }
            }
            spannableString.setSpan(
                privacyPolicyClickableSpan,
                privacyPolicyIndex,
            privacyPolicyIndex + privacyPolicyText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        }

        textView.text = spannableString
        // Clicks on a ClickableSpan are only delivered with LinkMovementMethod. The transparent
        // highlight removes the tap background.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * WebViewActivity receives the page title in the "title" extra and a bundled asset file in the
     * "url" extra.
     */
    private fun openUserAgreement() {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("title", "用户服务协议")
        intent.putExtra("url", "file:///android_asset/web/user_agreement.html")
        startActivity(intent)
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("title", "隐私政策")
        intent.putExtra("url", "file:///android_asset/web/privacy_policy.html")
        startActivity(intent)
    }

    /**
     * Order: store consent, set the static flag, dismiss, initialize the application, then notify
     * the listener. The stored key is the one markPrivacyPolicyAgreed writes.
     */
    private fun agreePrivacyPolicy() {
        // 标记应用已同意隐私政策
        sharedPreferences.edit().putBoolean(PRIVACY_POLICY_AGREED, true).apply()
        RenvoRoAlarmApp.isPrivacyPolicyAgreed = true

        dismiss()

        // 继续初始化应用
        (requireActivity().application as RenvoRoAlarmApp).initializeApp()

        listener?.onAgree()
    }

    /**
     * Nothing is stored here. The dialog closes and the exit confirmation takes over.
     */
    private fun disagreePrivacyPolicy() {
        dismiss()
        showExitConfirmDialog()
    }

    private fun showExitConfirmDialog() {
        val exitDialog = ExitConfirmDialog.newInstance()
        exitDialog.setExitConfirmListener(this)
        // Passes the same listener on, so the exit dialog can reach the caller directly.
        exitDialog.setPrivacyPolicyListener(listener)
        exitDialog.show(parentFragmentManager, "ExitConfirmDialog")
    }

    /**
     * onDisagree is forwarded only once the exit is confirmed.
     */
    override fun onConfirmExit() {
        listener?.onDisagree()
    }

    override fun onReconsider() {
        // 重新考虑，不需要做任何事情
    }

    /**
     * Must be called before the dialog is shown. The listener is a plain field and is not kept in
     * any saved state.
     */
    fun setPrivacyPolicyListener(listener: PrivacyPolicyListener) {
        this.listener = listener
    }
}
