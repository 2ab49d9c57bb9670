/*
 * Reports the email unbinding outcome: success, cancellation, or an error text.
 */
package com.renvoro.alarm.utils

/**
 * 邮箱解绑结果回调
 */
interface EmailUnbindCallback {
    fun onUnbindSuccess()
    fun onUnbindCancelled()
    fun onUnbindError(error: String)
}
