/*
 * Shows the referral explanation with this device's id appended when it can be read, passing each
 * fixed string through the script converter. onDone runs once the dialog is dismissed, or at once
 * if the dialog cannot be shown.
 */
package com.renvoro.alarm.utils

import android.app.AlertDialog
import android.content.Context
import com.renvoro.alarm.util.ChineseScriptUtil

/**
 * 推荐有礼提示：邀请好友安装并激活后，好友设备号与本机绑定，本机激活可享受优惠价。
 * 对话框关闭后调用 onDone。
 */
object RecommendGiftDialog {

    fun show(context: Context, onDone: () -> Unit) {
        val cs = { text: String -> ChineseScriptUtil.convertText(context, text) }
        // A failure to read the id gives an empty string, which leaves the id lines out of the
        // message.
        val deviceId = try { DeviceInfoManager(context).getDeviceId() } catch (_: Exception) { "" }
        val message = buildString {
            append(cs("把本软件推荐给好友，好友激活时填写你的设备号，双方即可绑定，激活时享受设备绑定优惠价。"))
            if (deviceId.isNotEmpty()) {
                append("\n\n")
                append(cs("你的设备号："))
                append(deviceId)
            }
        }
        try {
            AlertDialog.Builder(context)
                .setTitle(cs("推荐有礼"))
                .setMessage(message)
                .setPositiveButton(cs("知道了"), null)
                .setOnDismissListener { onDone() }
                .show()
        } catch (e: Exception) {
            LogUtils.e("RecommendGiftDialog", "显示推荐有礼弹窗失败: ${e.message}", e)
            onDone()
        }
    }
}
