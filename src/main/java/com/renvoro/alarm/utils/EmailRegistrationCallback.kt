/*
 * Reports the email binding outcome: the bound address, cancellation, or an error text.
 */
package com.renvoro.alarm.utils

/**
 * 邮箱注册（绑定）结果回调
 */
interface EmailRegistrationCallback {
    fun onRegistrationSuccess(email: String)
    fun onRegistrationCancelled()
    fun onRegistrationError(error: String)
}
