/*
 * Shows a one-button dialog explaining how to rate the app in the phone's app store. The title,
 * message and button text each pass through ChineseScriptUtil.convertText, and the button only
 * dismisses.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

import com.renvoro.alarm.util.ChineseScriptUtil

/**
 * 「给个好评」说明弹窗：告诉用户点击评分入口后如何在应用市场完成评价。
 */
class RateAppHintDialog(private val context: Context) {

    private fun convertScript(text: String): String = ChineseScriptUtil.convertText(context, text)

    fun show() {
        val message = "点击「给个好评」会打开手机自带的应用市场（华为、小米、OPPO、vivo 等），" +
            "找不到时改用其他已安装的应用市场或网页版应用商店。\n\n" +
            "进入本应用的详情页后，点击星级评分，写下使用感受并提交即可。" +
            "您的每一条评价都是我们改进的动力，谢谢支持！"
        AlertDialog.Builder(context)
            .setTitle(convertScript("如何评价"))
            .setMessage(convertScript(message))
            .setPositiveButton(convertScript("知道了"), null)
            .show()
    }
}
