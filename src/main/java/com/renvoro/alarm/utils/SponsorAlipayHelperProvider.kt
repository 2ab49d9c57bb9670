/*
 * Wraps AlipayHelper.getInstance() as a zero-argument function object.
 */
package com.renvoro.alarm.utils

import com.renvoro.alarm.payment.AlipayHelper

/** 提供 [AlipayHelper] 实例，供懒加载使用。 */
internal object SponsorAlipayHelperProvider : () -> AlipayHelper {
    override fun invoke(): AlipayHelper = AlipayHelper.getInstance()
}
