/*
 * Shows a cancelable explanation dialog centered at 90% of screen width, with two phrases of its
 * text recolored pink. onCreate inflates the binding, builds the spannable text and configures the
 * window. show then reapplies the saved script style each time the dialog appears. Since
 * PaymentAwareDialog.show runs first, the suppressor is marked active before styling, and the
 * close button's dismiss clears that mark again.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.WindowManager

import com.renvoro.alarm.R
import com.renvoro.alarm.databinding.DialogPaymentInstructionBinding
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.PaymentManager

class PaymentInstructionDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {
    // ViewBinding 实例，绑定对话框布局
    private lateinit var binding: DialogPaymentInstructionBinding
    // PaymentManager 实例，用于管理支付相关操作
    private val paymentManager = PaymentManager.getInstance(context)

    // 对话框创建时调用
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogPaymentInstructionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 富文本说明内容，使用数字前缀分条呈现
        val contentText = "1. 为什么采用设备号绑定方式支付？\n我们希望以最简流程交付完整功能，避免账号注册、密码维护等额外步骤，并尽量减少对用户个人信息的收集。\n\n2. 设备号绑定支付是否安全？\n安全。本系统采用设备号绑定机制，基于设备的 Android ID 并结合设备硬件特征信息进行唯一性标识生成。该标识不会因安卓系统升级发生改变，可作为本设备的唯一支付身份凭证，确保支付安全与权益归属的准确性。\n\n3. 支付保障说明：若支付成功后出现任何异常或权益问题，可随时通过官方邮箱 support@mail.example 联系，我们将核实记录并妥善处理。"
        val spannable = SpannableString(contentText)
        val pinkColor = Color.parseColor("#FF4081")

        // 默认高亮开头“安全。”两个字符
        val safeIndex = contentText.indexOf("安全。本系统采用")
        // The span covers only the first two characters of the matched phrase; if the phrase is
        // missing, indexOf gives -1 and no span is set, which avoids an invalid range.
        if (safeIndex != -1) {
            spannable.setSpan(
                ForegroundColorSpan(pinkColor),
                safeIndex,
                safeIndex + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 邮箱地址高亮显示
        val emailIndex = contentText.indexOf("support@mail.example")
        // The end index comes from the same literal's length, so the span stays aligned: a
        // 20-character address found at index i is colored from i up to i+20.
        if (emailIndex != -1) {
            spannable.setSpan(
                ForegroundColorSpan(pinkColor),
                emailIndex,
                emailIndex + "support@mail.example".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        binding.tvContent.text = spannable

        // 设置对话框窗口样式和属性
        window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val params = WindowManager.LayoutParams()
            params.copyFrom(attributes)
            // Example: on a display 1080 pixels wide, 1080 * 0.9 = 972 pixels, and toInt drops any
            // fraction.
            params.width = (context.resources.displayMetrics.widthPixels * 0.9f).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.CENTER
            attributes = params
        }

        setCancelable(true) // 对话框可取消

        // 关闭按钮点击监听，关闭对话框
        binding.btnClose.setOnClickListener {
            dismiss()
        }
    }


    /**
     * 每次 show 时，对内容视图和窗口装饰视图应用已保存的繁简样式
     */
    override fun show() {
        super.show()
        try {
            // Runs after super.show, which has already run onCreate and set binding; any exception
            // is swallowed so a styling failure does not stop the dialog appearing.
            ChineseScriptUtil.applySavedStyleToVisibleText(binding.root, context)
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (_: Exception) {
        }
    }
}
