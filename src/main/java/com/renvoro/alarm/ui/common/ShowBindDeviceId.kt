/*
 * Shows the invited device's ID from a bind result as gold text when a device is bound and its ID
 * is non-empty. Otherwise it shows "无" through the styled-text helper.
 */
package com.renvoro.alarm.ui.common

import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.DeviceBindApi

internal fun showBindDeviceId(result: DeviceBindApi.BindResult, component: OtherSettingsComponent) {
    // 显示绑定设备的设备号（如果有绑定设备，以金色文本显示）
    if (result.hasBindDevice && result.bindDeviceId.isNotEmpty()) {
        component.tvBindDeviceId.text = component.createGoldenDeviceIdText("受邀人设备号: \n", result.bindDeviceId)
    } else {
        // 如果没有绑定设备，显示"无"
        ChineseScriptUtil.setStyledText(component.tvBindDeviceId, component.context, "受邀人设备号: 无")
    }
}
