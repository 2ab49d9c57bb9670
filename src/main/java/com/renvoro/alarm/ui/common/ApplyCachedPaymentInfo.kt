/*
 * Resets the activation method, time and order number views to their "未知" and "无" placeholders
 * only when none of the three cached values holds real data. Otherwise it leaves the text already
 * on screen unchanged. A non-null cachedMethod counts as data even when empty.
 */
package com.renvoro.alarm.ui.common

import com.renvoro.alarm.util.ChineseScriptUtil

internal fun applyCachedPaymentInfo(
    cachedMethod: String?,
    cachedTime: String?,
    cachedOrderId: String?,
    component: OtherSettingsComponent
) {
    // 检查缓存中是否有支付信息
    val hasCachedPaymentInfo = cachedMethod != null || 
        (cachedTime != null && cachedTime.isNotEmpty() && cachedTime != "未知") ||
        (cachedOrderId != null && cachedOrderId.isNotEmpty() && cachedOrderId != "无")
    
    // For example, a null method with time "未知" and order "无" counts as empty, so the placeholders
    // are written.
    if (!hasCachedPaymentInfo) {
        // 如果缓存中也没有数据，显示"未知"和"无"
        ChineseScriptUtil.setStyledText(component.tvActivationMethod, component.context, "激活方式: 未知")
        ChineseScriptUtil.setStyledText(component.tvActivationTime, component.context, "激活时间: 未知")
        component.updateOrderNoDisplay("无")
    }
    // 如果缓存中仍有数据，不更新界面
}
