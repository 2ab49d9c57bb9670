/*
 * Handles the server's answer to recording a sponsorship: it clears the dialog's awaiting flag,
 * logs the outcome, and on success asks PaymentManager to recheck activation.
 */
package com.renvoro.alarm.utils

internal class SponsorRecordCallback(
    private val dialog: SponsorDialog,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Cleared before the try, so the flag resets even if logging or the refresh throws.
        dialog.sponsorAwaitingServerRecord.set(false)
        try {
            if (success) {
                LogUtils.d("SponsorDialog", "赞助信息记录成功")
                try {
                    val paymentManager = PaymentManager.getInstance(dialog.context.applicationContext)
                    paymentManager.checkActivationStatus()
                } catch (e: Exception) {
                    LogUtils.e("SponsorDialog", "赞助成功后刷新激活状态失败: ${e.message}", e)
                }
            } else {
                LogUtils.e("SponsorDialog", "赞助信息记录失败")
            }
        } finally {
            // Runs in finally, so the ledger suppress window ends on success, on failure, and when
            // the activation refresh throws.
            dialog.paymentManager.endSponsorPayLedgerSuppressWindow()
        }
    }
}
