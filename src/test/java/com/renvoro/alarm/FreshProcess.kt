package com.renvoro.alarm

import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.EmailRegisterDialog
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.PersonalInfoNetworkGuard
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric keeps one class loader for many tests, so the app's process-wide singletons and flags
 * outlive a test; a real start has none of them. Called before a test (and for a simulated restart).
 */
fun freshProcess() {
    fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
    field(PaymentManager::class.java, "instance").set(null, null)
    val guard = PersonalInfoNetworkGuard::class.java
    (field(guard, "launchDataSyncStarted").get(null) as AtomicBoolean).set(false)
    (field(guard, "lastAcquired").get(null) as MutableMap<*, *>).clear()
    (field(guard, "lastTransmitted").get(null) as MutableMap<*, *>).clear()
    (field(guard, "globalMarks").get(null) as MutableList<*>).clear()
    (field(DebounceUtils::class.java, "lastClickTimeMap").get(null) as MutableMap<*, *>).clear()
    PaymentDialog.resetShowingFlag()
    field(EmailRegisterDialog::class.java, "isShowing").setBoolean(null, false)
}
