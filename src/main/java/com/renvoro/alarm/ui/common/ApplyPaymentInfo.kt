/*
 * Writes the activation method, time and order number from a fetched payment record into the
 * settings component's views. The method and time go through the styled-text helper, and the order
 * number goes through updateOrderNoDisplay. When the record is null, it repeats the cached-data
 * check used by applyCachedPaymentInfo. In that case it blanks the views only if the cache holds
 * nothing usable.
 */
package com.renvoro.alarm.ui.common

import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.PaymentManager
import java.text.SimpleDateFormat
import java.util.Locale

internal fun applyPaymentInfo(paymentInfo: PaymentManager.PaymentInfo?, component: OtherSettingsComponent, cachedMethod: String?, cachedTime: String?, cachedOrderId: String?)
{
    if (paymentInfo != null) {
        // 更新激活方式
        ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: ${paymentInfo.activationMethod}")
        
        // 格式化并更新激活时间
        if (paymentInfo.paidTime.isNotEmpty() && paymentInfo.paidTime != "未知") {
            // Parsing and re-formatting with the same pattern only normalises the text. parse
            // reads the leading match, so extra trailing characters after the seconds are dropped.
            // A string in any other shape throws and is shown unchanged.
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = inputFormat.parse(paymentInfo.paidTime)
                if (date != null) {
                    // The output pattern is identical to the input pattern, so a well-formed value
                    // is displayed exactly as stored.
                    val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val formattedTime = outputFormat.format(date)
                    ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: $formattedTime")
                } else {
                    ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: ${paymentInfo.paidTime}")
                }
            } catch (e: Exception) {
                ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: ${paymentInfo.paidTime}")
            }
        } else {
            ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知")
        }

        // 更新单号（显示orderId）
        val orderId = paymentInfo.orderId
        // An empty orderId becomes "无", which is the same placeholder the cache check treats as
        // meaning no data.
        val displayOrderId = if (orderId.isNotEmpty()) orderId else "无"
        component.updateOrderNoDisplay(displayOrderId)
    } else {
        // 支付信息为空，检查缓存中是否也无数据
        val hasCachedPaymentInfo = cachedMethod != null || 
            (cachedTime != null && cachedTime.isNotEmpty() && cachedTime != "未知") ||
            (cachedOrderId != null && cachedOrderId.isNotEmpty() && cachedOrderId != "无")
        
        // A cached method that is present, even an empty string, keeps the current text. It also
        // stops the placeholders from overwriting it.
        if (!hasCachedPaymentInfo) {
            // 如果缓存中也没有数据，显示"未知"和"无"
            ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: 未知")
            ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知")
            component.updateOrderNoDisplay("无")
        }
        // 如果缓存中仍有数据，不更新界面
    }
}
