/*
 * Turns the sponsor rows into one plain-text message, one line per row with name, amount and time,
 * and shows it in a one-button dialog. An empty list shows a fixed notice instead.
 */
package com.renvoro.alarm.ui.dialog

import android.app.AlertDialog
import android.content.Context
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.SponsorApi
import java.util.Locale

/**
 * 赞助致谢名单：每行显示昵称（无昵称时显示部分隐藏的设备号）、金额与时间，本机所在行标注“我”。
 */
class SponsorThanksListDialog(
    private val context: Context,
    private val rows: List<SponsorApi.SponsorThanksRow>,
    private val localDeviceId: String
) {
    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * IDs of eight characters or fewer are shown in full. Longer ones keep their first and last
     * four characters, so "abcdef123456" becomes "abcd****3456".
     */
    private fun maskDeviceId(id: String): String =
        if (id.length <= 8) id else id.take(4) + "****" + id.takeLast(4)

    fun show() {
        val message = if (rows.isEmpty()) {
            cs("暂无赞助记录")
        } else {
            rows.joinToString("\n") { row ->
                val who = row.nickname.ifBlank { maskDeviceId(row.deviceId) }
                // Rows without a device ID are never marked as the local device's.
                val mine = if (row.deviceId.isNotEmpty() && row.deviceId == localDeviceId) cs("（我）") else ""
                // Locale.US keeps a dot as the decimal separator, so 5.0 shows as "¥5.00".
                val amount = String.format(Locale.US, "¥%.2f", row.amount)
                listOf(who + mine, amount, row.sponsorTime).filter { it.isNotBlank() }.joinToString("  ")
            }
        }
        AlertDialog.Builder(context)
            .setTitle(cs("赞助致谢名单"))
            .setMessage(message)
            .setPositiveButton(cs("关闭"), null)
            .show()
    }
}
