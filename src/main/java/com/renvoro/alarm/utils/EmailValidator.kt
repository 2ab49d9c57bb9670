/*
 * Checks email format and returns the first failing rule as a message; isValidEmail is true
 * exactly when no rule fails.
 */
package com.renvoro.alarm.utils

/**
 * 邮箱地址格式校验
 */
object EmailValidator {

    private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

    fun isValidEmail(email: String): Boolean = getEmailValidationError(email) == null

    /** 返回错误提示；格式正确时返回 null */
    fun getEmailValidationError(email: String): String? {
        val trimmed = email.trim()
        return when {
            trimmed.isEmpty() -> "请输入邮箱地址"
            trimmed.length > 254 -> "邮箱地址过长"
            !trimmed.contains('@') -> "邮箱地址缺少@符号"
            // The last dot-separated label must have two or more letters, so a domain without a
            // dot fails.
            !EMAIL_REGEX.matches(trimmed) -> "邮箱地址格式不正确"
            else -> null
        }
    }
}
