/*
 * Exercises PaymentManager's trial and its payment gate against LocalBackend: opens counted in
 * payment_pref and synced with the server, the trial limit, trial restarts across versions, the
 * payment dialogs, and the limited mode the app enters when the trial is used up. Background work
 * is awaited by waitUntil, which alternates running the paused main looper with short real sleeps,
 * and by versionCheck(), which blocks on the update check's callback; the paywall applies only
 * after that check has run.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.renvoro.alarm.R
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.payment.AlipayHelper
import com.renvoro.alarm.payment.PaymentCallback
import com.renvoro.alarm.payment.QRPaymentDialog
import com.renvoro.alarm.payment.WeChatPayHelper
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.backend.LocalBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The free trial, the gate in front of the paid features, the payment dialogs and the account calls. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class TrialAndPaywallTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read opens the preferences of the current test's Application.
     */
    private val paymentPrefs get() = app.getSharedPreferences("payment_pref", Context.MODE_PRIVATE)

    @Before fun server() {
        LocalBackend.start()
        freshProcess()
    }
    @After fun stop() { LocalBackend.stop() }

    /**
     * Polls up to 300 times: runs whatever is due on the paused main looper, checks, then sleeps
     * 50 ms so background threads can progress; after about 15 s without success it fails with the
     * given message.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail(what)
    }

    private fun versionCheck() {
        val done = CountDownLatch(1)
        AppUpdateChecker.checkNow(app, false) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }

    private fun opens() = paymentPrefs.getInt("login_count", 0)

    /**
     * Counts one start from the welcome screen and waits for login_count to rise by exactly one,
     * since the count may be written after recordAppLaunch returns.
     */
    private fun open(pm: PaymentManager) {
        val before = opens()
        pm.recordAppLaunch(true)
        waitUntil("open counted") { opens() == before + 1 }
    }

    @Test
    fun opensAreCountedPushedToTheServerAndPulledBackByAReinstall() {
        versionCheck()
        val pm = PaymentManager.getInstance(app)
        val deviceId = pm.getDeviceId()
        pm.recordAppLaunch(false)
        assertEquals("only a start from the welcome screen counts", 0, opens())
        open(pm)
        // The server keeps loginCount per device id, read back through LocalBackend.userData.
        waitUntil("pushed to the server") { LocalBackend.userData(deviceId)?.get("loginCount") == 1 }
        open(pm)
        open(pm)
        // Two more opens are pushed with syncLocalDataToRemote, after which the server must hold
        // 3.
        pm.syncLocalDataToRemote(true)
        waitUntil("server holds 3 opens") { LocalBackend.userData(deviceId)?.get("loginCount") == 3 }

        // Reinstall: local data gone, the device id the same; the first open pulls the server's count.
        paymentPrefs.edit().clear().commit()
        freshProcess()
        PaymentManager.getInstance(app).recordAppLaunch(true)
        // The first open after the reinstall takes the server's 3 and adds itself: 4.
        waitUntil("the server's 3 opens plus this one") { opens() == 4 }
    }

    @Test
    fun theTrialEndsAfterItsOpensAndThenTheGateOpensThePaymentDialog() {
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = PaymentManager.getInstance(app)
        // Before any version check has cached that payment is required, the gate returns false and
        // shows nothing.
        assertFalse("no paywall before the server asks for it",
            ButtonClickChecker.checkAndShowPaymentDialog(main, ButtonClickChecker.ButtonType.TIMER_START))
        versionCheck()
        assertTrue(AppUpdateChecker.isPaymentRequiredCached(app))
        // One open short of FREE_TRIAL_LOGIN_COUNT keeps the trial; the next open, reaching that
        // count, ends it.
        repeat(pm.FREE_TRIAL_LOGIN_COUNT - 1) { open(pm) }
        assertTrue(pm.isInFreeTrial())
        assertFalse("the trial lets the feature in",
            ButtonClickChecker.checkAndShowPaymentDialog(main, ButtonClickChecker.ButtonType.TIMER_START))
        open(pm)
        assertFalse(pm.isInFreeTrial())
        // Now the gate returns true, and after a second of looper time its dialog shows with a
        // price that contains a digit.
        assertTrue(ButtonClickChecker.checkAndShowPaymentDialog(main, ButtonClickChecker.ButtonType.TIMER_START))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.tvPrice).text.any { it.isDigit() })

        // 稍后 offers the recommend gift once the version check answers (the good-review offer is off).
        dialog.findViewById<android.view.View>(R.id.btnLater).performClick()
        waitUntil("recommend gift shown") {
            (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { shadowOf(it).title == "推荐有礼" } == true
        }
    }

    @Test
    fun anUpgradeRestartsTheTrialAndADowngradeDoesNot() {
        versionCheck()
        // Writes payment_pref as a previous install on the given version would leave it: 40 opens
        // and 10 timers against baselines of 5 and 2, already synced, then rebuilds
        // PaymentManager. The assertions read this build as 1.0, compared part by part, so 0.9.9
        // is older and 1.0.1 newer.
        fun installLeftBy(version: String): PaymentManager {
            paymentPrefs.edit().clear()
                .putInt("login_count", 40).putInt("auto_timer_count", 10)
                .putInt("trial_baseline_login_count", 5).putInt("trial_baseline_auto_count", 2)
                .putBoolean("trial_baseline_synced", true).putString("trial_version", version).commit()
            freshProcess()
            return PaymentManager.getInstance(app)
        }
        assertTrue("0.9 -> 1.0 is an upgrade: the trial counts again from here", installLeftBy("0.9").isInFreeTrial())
        assertTrue("0.9.9 -> 1.0 as well", installLeftBy("0.9.9").isInFreeTrial())
        assertFalse("2.0 -> 1.0 is a downgrade: no new trial", installLeftBy("2.0").isInFreeTrial())
        assertFalse("1.0.1 -> 1.0 as well", installLeftBy("1.0.1").isInFreeTrial())
    }

    @Test
    fun everyPaymentWayEndsUnpaid() {
        versionCheck()
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = PaymentManager.getInstance(app)
        val failures = mutableListOf<String>()
        val callback = object : PaymentCallback {
            // Only failures are expected; a cancel or a success fails the test at once.
            override fun onPaymentFailure(errorCode: Int, errorMsg: String) { failures += errorMsg }
            override fun onPaymentCancelled() = fail("not cancelled")
            override fun onPaymentSuccess() = fail("no payment may succeed")
        }
        AlipayHelper.getInstance().doPay(main, "LST-T1-R1", "full", "30", "激活", "激活", callback)
        WeChatPayHelper.getInstance().doPay(main, "LST-T1-R2", "full", "30", "激活", callback)
        // Both the Alipay and the WeChat attempt must report a failure, the two messages together
        // ending the wait.
        waitUntil("both refused") { failures.size == 2 }

        val qr = QRPaymentDialog(main, "30", "激活", callback)
        qr.show()
        waitUntil("QR code shown") { (qr.findViewById<ImageView>(R.id.imgQRCode).drawable as? BitmapDrawable)?.bitmap != null }
        // Four seconds of looper time, half a second of real time for background replies, then
        // four more: the dialog must still be up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue("the code stays up while the order is NOTPAY", qr.isShowing)
        qr.dismiss()
        assertFalse(pm.isPaid())
    }

    @Test
    fun aUsedUpTrialEntersLimitedModeAndLeavesItWhenPaymentIsNoLongerRequired() = runBlocking {
        val app = app as RenvoRoAlarmApp
        val repo = app.alarmRepository
        // All alarms are removed and the sample created afresh; moving 示例闹钟一 to 06:30 makes it
        // recognisable below.
        repo.getAllAlarms().first().forEach { repo.deleteAlarm(it) }
        repo.checkAndCreateSampleAlarmIfNeeded()
        val sample = repo.getAllAlarms().first().first { it.title == "示例闹钟一" }
        repo.updateAlarm(sample.copy(hour = 6, minute = 30))
        versionCheck()
        // Six automatic timers use up the trial, as in PaywallTest.
        repeat(6) { PaymentManager.getInstance(app).incrementAutoTimerCount() }
        val mode = app.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)

        app.handleActivationTransitionIfNeeded()
        // The defaults passed to getBoolean are the opposite of the expected values, so a missing
        // key fails both checks.
        assertTrue(mode.getBoolean("last_is_limited_timer", false))
        assertTrue("the edited sample is put away", repo.getAllAlarms().first().none { it.hour == 6 && it.minute == 30 })

        // The version reply no longer asks for payment.
        app.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE).edit().putBoolean("payment_required_switch", false).commit()
        // With payment no longer required the same call leaves limited mode, and the sample
        // returns with its 06:30 edit rather than as a new default.
        app.handleActivationTransitionIfNeeded()
        assertFalse(mode.getBoolean("last_is_limited_timer", true))
        assertTrue("the edited sample comes back", repo.getAllAlarms().first().any { it.title == "示例闹钟一" && it.hour == 6 && it.minute == 30 })
    }
}
