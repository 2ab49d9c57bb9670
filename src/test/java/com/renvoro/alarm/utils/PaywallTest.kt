/*
 * Runs AppUpdateChecker's version check and follows PaymentManager from free use into the trial
 * and past it. versionCheck() blocks on a latch for up to 20 seconds until the callback hands back
 * its result, and @Before clears the PaymentManager singleton so each test builds one for its own
 * Application.
 */
package com.renvoro.alarm.utils

import android.app.Application
import com.renvoro.backend.LocalBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaywallTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        LocalBackend.start()
        // PaymentManager is a process-wide singleton holding the Application it was made with; each
        // Robolectric test has a new Application, so the test starts it afresh.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun stopServer() { LocalBackend.stop() }

    private fun versionCheck(): AppUpdateChecker.Result {
        // The latch's countDown and await order the callback's write of result before the read
        // below, even if the callback runs on another thread; on timeout await returns false and
        // the assertion fails.
        val done = CountDownLatch(1)
        var result: AppUpdateChecker.Result? = null
        AppUpdateChecker.checkNow(context, false) { result = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun versionCheckTurnsThePaywallOnAndTheTrialRunsOutOnRings() {
        assertFalse(AppUpdateChecker.isPaymentRequiredCached(context))
        val pm = PaymentManager.getInstance(context)
        assertTrue("free while the server has not asked for payment", pm.isTemporaryActivated())

        assertNotNull(versionCheck())
        // Once the check has cached that payment is required, the temporary free activation ends
        // and a new install counts as in trial, not paid.
        assertTrue(AppUpdateChecker.isPaymentRequiredCached(context))
        assertFalse(pm.isTemporaryActivated())
        assertFalse(pm.isPaid())
        assertTrue("a new install starts in the free trial", pm.isInFreeTrial())

        // Six counted automatic timers are enough to end the trial here.
        repeat(6) { pm.incrementAutoTimerCount() }
        assertFalse("rings past the trial limit end it", pm.isInFreeTrial())
        assertFalse(pm.isPaid())
    }

    @Test
    fun theServerNeverConfirmsAPayment() {
        versionCheck()
        val pm = PaymentManager.getInstance(context)
        // No payment record exists for this device id, and checking activation with true leaves
        // the state unpaid.
        assertEquals(null, pm.getPaymentInfoByDeviceId(pm.getDeviceId()))
        pm.checkActivationStatus(true)
        assertFalse(pm.isPaid())
    }
}
