/*
 * Shows a sponsor dialog built from DialogSponsorBinding, with every label passed through cs, and
 * starts one of three payment channels when the pay button is pressed. The channel is chosen by
 * selectedMethod, which the icon, label and radio of each row all set. Each channel's result is
 * handed to a small handler object that receives this dialog, so shared state such as lastAmount,
 * binding and sponsorAwaitingServerRecord is reached through the dialog. recordSponsorInfo sends a
 * record in lifecycleOwner's scope and passes the boolean outcome to SponsorRecordCallback. Layout
 * listeners added in onCreate are removed in dismiss.
 */
package com.renvoro.alarm.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.renvoro.alarm.databinding.DialogSponsorBinding
import com.renvoro.alarm.payment.PaymentCallback
import com.renvoro.alarm.payment.QRPaymentDialog
import com.renvoro.alarm.payment.WeChatPayHelper
import com.renvoro.alarm.ui.dialog.PaymentAwareDialog
import com.renvoro.alarm.util.ChineseScriptUtil
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * 赞助对话框：输入金额、选择微信/支付宝/扫码支付；支付成功后向服务器记录赞助（不解锁正式版）。
 * 也可查看本机赞助合计与致谢名单。
 */
class SponsorDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val callback: SponsorCallback
) : PaymentAwareDialog(context) {

    /**
     * The two selection callbacks get the validated amount before their channel starts; onCancel
     * is called only from the close icon.
     */
    interface SponsorCallback {
        fun onWeChatPaySelected(amount: Double)
        fun onAlipaySelected(amount: Double)
        fun onCancel()
    }

    companion object {
        private const val TAG = "SponsorDialog"
        private const val PRODUCT_ID = "com.renvoro.alarm.sponsor"
        /**
         * Inclusive upper bound checked in startPayment: 9999.00 is accepted, 9999.01 is rejected.
         */
        private const val MAX_AMOUNT = 9999.0
        private const val METHOD_WECHAT = 0
        private const val METHOD_ALIPAY = 1
        /**
         * METHOD_QR is the default and the else branch of startPayment, so any value other than 0
         * or 1 takes the QR path.
         */
        private const val METHOD_QR = 2
    }

    /**
     * Inflated at construction with the dialog's layoutInflater; onCreate only sets its root as
     * content.
     */
    internal val binding: DialogSponsorBinding = DialogSponsorBinding.inflate(layoutInflater)
    internal val paymentManager: PaymentManager = PaymentManager.getInstance(context)
    /** 支付成功后等待服务器记录赞助 */
    internal val sponsorAwaitingServerRecord = AtomicBoolean(false)

    /**
     * Created on first read, which happens only on the Alipay path.
     */
    private val alipayHelper by lazy(SponsorAlipayHelperProvider)
    private var selectedMethod = METHOD_QR
    /**
     * Last amount that passed validation; recordSponsorInfo falls back to it when no amount is
     * given.
     */
    private var lastAmount: Double = 0.0
    /**
     * Kept as fields so dismiss can remove the same instances that onCreate added.
     */
    private val titleMarqueeListener = TitleMarqueeLayoutListener(this)
    private val thanksMarqueeListener = ThanksListMarqueeLayoutListener(this)

    internal fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setCancelable(true)

        binding.tvTitle.text = cs("赞助开发者")
        binding.tvAmountLabel.text = cs("赞助金额（元）")
        binding.tvPaymentMethod.text = cs("支付方式")
        binding.tvWechatPay.text = cs("微信支付")
        binding.tvAlipay.text = cs("支付宝支付")
        binding.tvQRPay.text = cs("微信扫码支付")
        binding.tvSponsorThanksListLabel.text = cs("赞助致谢名单")
        binding.btnPay.text = cs("立即赞助")

        // Back press or an outside touch also closes the dialog (setCancelable(true)) but does not
        // call onCancel.
        binding.imgClose.setOnClickListener {
            callback.onCancel()
            dismiss()
        }
        binding.imgWechatPay.setOnClickListener { selectMethod(METHOD_WECHAT) }
        binding.tvWechatPay.setOnClickListener { selectMethod(METHOD_WECHAT) }
        binding.rbWechatPay.setOnClickListener { selectMethod(METHOD_WECHAT) }
        binding.imgAlipay.setOnClickListener { selectMethod(METHOD_ALIPAY) }
        binding.tvAlipay.setOnClickListener { selectMethod(METHOD_ALIPAY) }
        binding.rbAlipay.setOnClickListener { selectMethod(METHOD_ALIPAY) }
        binding.imgQRPay.setOnClickListener { selectMethod(METHOD_QR) }
        binding.tvQRPay.setOnClickListener { selectMethod(METHOD_QR) }
        binding.rbQRPay.setOnClickListener { selectMethod(METHOD_QR) }
        // Applies the alphas for the default METHOD_QR so the initial choice is shown as selected.
        selectMethod(selectedMethod)

        binding.imgSponsorHelp.setOnClickListener {
            Toast.makeText(context, cs("赞助为自愿支持，不会激活软件"), Toast.LENGTH_LONG).show()
        }
        binding.rowSponsorThanksList.setOnClickListener {
            // Runs in the owner's scope, not the dialog's, so it is not cancelled when the dialog
            // is dismissed.
            lifecycleOwner.lifecycleScope.launch { showSponsorThanksList() }
        }
        binding.btnPay.setOnClickListener { startPayment() }

        binding.tvTitle.addOnLayoutChangeListener(titleMarqueeListener)
        binding.tvSponsorThanksListLabel.addOnLayoutChangeListener(thanksMarqueeListener)

        loadSponsorHistory()
    }

    /** 选中一种支付方式（选中项不透明，其余半透明） */
    private fun selectMethod(method: Int) {
        selectedMethod = method
        binding.rbWechatPay.alpha = if (method == METHOD_WECHAT) 1f else 0.3f
        binding.rbAlipay.alpha = if (method == METHOD_ALIPAY) 1f else 0.3f
        binding.rbQRPay.alpha = if (method == METHOD_QR) 1f else 0.3f
    }

    /** 显示本机赞助合计 */
    private fun loadSponsorHistory() {
        // A total of zero or less shows the "no record" text; e.g. 12.5 shows the label followed
        // by " ¥12.50".
        lifecycleOwner.lifecycleScope.launch {
            val ledger = SponsorApi.fetchSponsorLedger(context)
            binding.tvSponsorHistory.text = if (ledger.totalAmount > 0.0) {
                cs("已累计赞助") + String.format(Locale.US, " ¥%.2f", ledger.totalAmount)
            } else {
                cs("暂无赞助记录")
            }
        }
    }

    private fun startPayment() {
        // Trimmed text parsed as a double: " 6.6 " gives 6.6, while "abc", empty text, "0" or a
        // negative value give the toast below.
        val amount = binding.etAmount.text?.toString()?.trim()?.toDoubleOrNull()
        if (amount == null || amount <= 0.0 || amount > MAX_AMOUNT) {
            Toast.makeText(context, cs("请输入有效的赞助金额"), Toast.LENGTH_SHORT).show()
            return
        }
        lastAmount = amount
        // Two decimals with a '.' separator regardless of locale: 6.666 becomes "6.67", while
        // lastAmount keeps 6.666.
        val price = String.format(Locale.US, "%.2f", amount)
        val orderId = paymentManager.generateOrderId()
        val productName = cs("赞助")
        // Begun only after validation, and before any channel, so it is already open when the
        // Activity lookup below fails.
        paymentManager.beginSponsorPayLedgerSuppressWindow()
        when (selectedMethod) {
            METHOD_WECHAT -> {
                callback.onWeChatPaySelected(amount)
                val activity = findActivity(context)
                if (activity == null) {
                    // No Activity in the context's wrapper chain means the payment cannot start
                    // and is treated as a failure.
                    WechatPaymentFailure(this)()
                    return
                }
                // This orderId is also passed to the success handler; the QR path ignores it and
                // reports its own.
                WeChatPayHelper.getInstance().doPay(activity, orderId, PRODUCT_ID, price, productName, object : PaymentCallback {
                    override fun onPaymentSuccess() = WechatPaymentSuccess(this@SponsorDialog, orderId)()
                    override fun onPaymentFailure(errorCode: Int, errorMsg: String) = WechatPaymentFailure(this@SponsorDialog)()
                    override fun onPaymentCancelled() = WechatPaymentCancelled(this@SponsorDialog)()
                })
            }
            METHOD_ALIPAY -> {
                callback.onAlipaySelected(amount)
                val activity = findActivity(context)
                if (activity == null) {
                    AlipayPaymentFailure(this)()
                    return
                }
                alipayHelper.doPay(activity, orderId, PRODUCT_ID, price, productName, productName, object : PaymentCallback {
                    override fun onPaymentSuccess() = AlipayPaymentSuccess(this@SponsorDialog, orderId)()
                    override fun onPaymentFailure(errorCode: Int, errorMsg: String) = AlipayPaymentFailure(this@SponsorDialog)()
                    override fun onPaymentCancelled() = AlipayPaymentCancelled(this@SponsorDialog)()
                })
            }
            else -> {
                // The QR dialog gets the formatted price and runs as a sponsor flow; its success
                // reports the order id and the yuan actually paid.
                QRPaymentDialog(context, price, productName, object : PaymentCallback {
                    override fun onPaymentSuccess(orderId: String, paidAmountYuan: Double) =
                        QrPaymentSuccess(this@SponsorDialog, orderId, paidAmountYuan)()
                    override fun onPaymentFailure(errorCode: Int, errorMsg: String) = QrPaymentFailure(this@SponsorDialog)()
                    override fun onPaymentCancelled() = QrPaymentCancelled(this@SponsorDialog)()
                }, isSponsorFlow = true).show()
            }
        }
    }

    /**
     * 向服务器记录一笔赞助；结果交给 [SponsorRecordCallback]（刷新激活状态并结束抑制窗口）
     */
    internal fun recordSponsorInfo(orderId: String, channel: String, amount: Double? = null) {
        // Set before the request is launched, so it is already true while the request is in
        // flight.
        sponsorAwaitingServerRecord.set(true)
        val appContext = context.applicationContext
        val recordCallback = SponsorRecordCallback(this)
        // A null amount records lastAmount, e.g. the 6.666 entered rather than the "6.67" sent as
        // price.
        val paid = amount ?: lastAmount
        lifecycleOwner.lifecycleScope.launch {
            // Exceptions from the request are logged and count as a failed record, so
            // recordCallback still receives a result.
            val ok = try {
                SponsorApi.recordSponsor(appContext, orderId, channel, paid)
            } catch (e: Exception) {
                LogUtils.e(TAG, "记录赞助失败: ${e.message}", e)
                false
            }
            recordCallback(ok)
        }
    }

    internal fun removeTitleMarqueeLayoutListener() {
        binding.tvTitle.removeOnLayoutChangeListener(titleMarqueeListener)
    }

    internal fun removeThanksMarqueeLayoutListener() {
        binding.tvSponsorThanksListLabel.removeOnLayoutChangeListener(thanksMarqueeListener)
    }

    internal fun applyTitleMarqueeGradientIfReady() = applyGradient(binding.tvTitle)

    internal fun applyThanksMarqueeGradientIfReady() = applyGradient(binding.tvSponsorThanksListLabel)

    /** 文字宽度已知时为其加上横向渐变色 */
    private fun applyGradient(view: TextView) {
        val width = view.width
        // Before layout the width is 0 and nothing is applied; calling again once the view has a
        // width sets the shader.
        if (width <= 0) return
        // Horizontal gradient across the full text width with three evenly spaced colours, clamped
        // beyond the ends.
        view.paint.shader = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            intArrayOf(0xFFFF6F61.toInt(), 0xFFFFB74D.toInt(), 0xFFF44482.toInt()),
            null,
            Shader.TileMode.CLAMP
        )
        view.invalidate()
    }

    private fun findActivity(ctx: Context): Activity? {
        var c: Context? = ctx
        // Unwraps baseContext until an Activity is found; reaching a non-wrapper context returns
        // null.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    override fun dismiss() {
        removeTitleMarqueeLayoutListener()
        removeThanksMarqueeLayoutListener()
        super.dismiss()
    }
}
