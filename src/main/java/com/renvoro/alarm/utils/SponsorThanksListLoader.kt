/*
 * Suspend extension on SponsorDialog that gates and opens the thanks list: admins go straight
 * through, others need a positive ledger total, then the rows and local device id go to
 * SponsorThanksListDialog.
 */
package com.renvoro.alarm.utils

import android.widget.Toast
import com.renvoro.alarm.ui.dialog.SponsorThanksListDialog

internal suspend fun SponsorDialog.showSponsorThanksList() {
    // If the admin lookup throws, the user counts as a non-admin, so the ledger check still
    // applies.
    val isAdmin = try {
        AdminRoleManager.isAdminCached(context.applicationContext)
    } catch (_: Exception) {
        false
    }
    // 非管理员需有赞助记录才能查看致谢名单
    if (!isAdmin) {
        val snap = SponsorApi.fetchSponsorLedger(context)
        // A total of zero or below stops here with a toast, and no list is fetched.
        if (snap.totalAmount <= 0.0) {
            Toast.makeText(context, cs("进行赞助后才可被列入致谢名单"), Toast.LENGTH_SHORT).show()
            return
        }
    }
    val rows = SponsorApi.fetchSponsorThanksList(context)
    val localId = DeviceInfoManager(context).getDeviceId()
    try {
        SponsorThanksListDialog(context, rows, localId).show()
    } catch (e: Exception) {
        LogUtils.e("SponsorDialog", "打开赞助致谢名单失败", e)
        Toast.makeText(context, cs("无法打开赞助致谢名单"), Toast.LENGTH_SHORT).show()
    }
}
