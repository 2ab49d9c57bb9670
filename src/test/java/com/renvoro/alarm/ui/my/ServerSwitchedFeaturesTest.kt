/*
 * Covers My tab and About screen features that the version-check reply switches on through the
 * extend_5 to extend_9 flags of the local backend. Each test sets one flag in
 * LocalBackend.switches and opens the tab, whose version check stores a matching boolean in shared
 * preferences. The test waits for that boolean with switchedOn, then exercises the feature: the
 * sponsor dialog, the run log viewer, the notice items on About, the red packet price or the good
 * review offer. Static state is reset around each test: the FileProvider root cache before it, the
 * file log flag after it.
 */
package com.renvoro.alarm.ui.my

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.utils.DeviceInfoManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.ui.AboutActivity
import com.renvoro.alarm.ui.RunLogViewerActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.backend.LocalBackend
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
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.random.Random

/** The jobs the server's version-check reply switches on (extend_5..9), reached from the My tab. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ServerSwitchedFeaturesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun server() {
        LocalBackend.start()
        freshProcess()
        // FileProvider keeps its roots per process; each test has its own app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    @After fun stop() {
        LocalBackend.stop()
        // The static file log flag is set back to false so it does not carry into later tests.
        LogUtils.FILE_LOG_ENABLED = false
    }

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * file_log_switch is read from app_prefs; every other flag is read from app_update_prefs. A
     * missing key reads as false.
     */
    private fun switchedOn(context: Context, key: String) =
        context.getSharedPreferences(if (key == "file_log_switch") "app_prefs" else "app_update_prefs", Context.MODE_PRIVATE)
            .getBoolean(key, false)

    /**
     * Taps the About row and checks that the started intent targets AboutActivity. It then builds
     * the activity through setup and runs a second of looper time.
     */
    private fun openAbout(main: MainActivity): AboutActivity {
        main.findViewById<View>(R.id.about_renvoro_item).performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        idle()
        return about
    }

    @Test
    fun sponsorDialogOpensWithTheServersLedgerAndNeverGetsPaid() {
        // Flag values are strings. With "1", the version-check reply turns the sponsor feature on.
        LocalBackend.switches["extend_8"] = "1"
        val first = openMyTab()
        // On this first start the row is still hidden, even though the flag is sent. The stored
        // flag shows the row only on the next start.
        assertEquals("switched off, the row stays hidden", View.GONE, first.findViewById<View>(R.id.sponsor_item).visibility)
        waitUntil("sponsor switch stored") { switchedOn(app, "sponsor_switch") }

        // The next start shows the row.
        val main = openMyTab()
        val row = main.findViewById<View>(R.id.sponsor_item)
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val history = dialog.findViewById<TextView>(R.id.tvSponsorHistory)
        // The ledger text fills in after the server reply. The backend has no records, so it shows
        // the empty-ledger message.
        waitUntil("ledger shown") { history.text.isNotEmpty() }
        assertEquals("暂无赞助记录", history.text.toString())

        // No sponsorship on the server: the thanks list stays closed.
        dialog.findViewById<View>(R.id.rowSponsorThanksList).performClick()
        waitUntil("thanks list refused") { ShadowToast.getTextOfLatestToast() == "进行赞助后才可被列入致谢名单" }

        // Pay with no amount entered is refused at once with a toast.
        dialog.findViewById<View>(R.id.btnPay).performClick()
        assertEquals("请输入有效的赞助金额", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.etAmount).setText("6.66")
        // A valid amount opens a second dialog for the QR code, whose image comes from the
        // backend.
        dialog.findViewById<View>(R.id.btnPay).performClick()
        idle()
        val qr = ShadowDialog.getLatestDialog()
        assertTrue(qr !== dialog)
        waitUntil("QR code from the stand-in") { qr.findViewById<ImageView>(R.id.imgQRCode).drawable != null }
        // Four more seconds of looper time pass, and still nothing is paid and the ledger text is
        // unchanged.
        idle(4)
        assertFalse(PaymentManager.getInstance(app).isPaid())
        assertEquals("暂无赞助记录", history.text.toString())
    }

    @Test
    fun runLogViewerShowsTheLinesTheAppLoggedOnceTheServerTurnsFileLoggingOn() {
        LocalBackend.switches["extend_9"] = "1"
        openMyTab()
        waitUntil("file log switch stored") { switchedOn(app, "file_log_switch") }
        // The app reads the switch when it starts (RenvoRoAlarmApp.onCreate): the next start writes the log.
        LogUtils.initFileLog(app)
        LogUtils.i("ServerSwitchedFeaturesTest", "闹钟已响铃")
        // The log is flushed before the About screen counts files, so the logged line is in the
        // file the viewer opens.
        LogUtils.flushFileLog()

        // A new MainActivity is opened and the About screen is started from it.
        val about = openAbout(openMyTab())
        val entry = about.findViewById<View>(R.id.run_log_item)
        val icon = about.findViewById<View>(R.id.iv_app_icon)
        // The run log entry stays hidden through the 20th tap on the app icon and appears on the
        // 21st.
        repeat(20) { icon.performClick() }
        assertEquals("hidden up to 20 taps", View.GONE, entry.visibility)
        icon.performClick()
        assertEquals(View.VISIBLE, entry.visibility)
        // One file is counted: the one written after initFileLog.
        assertEquals("共 1 个日志文件", about.findViewById<TextView>(R.id.tv_run_log_count).text.toString())

        entry.performClick()
        val intent = shadowOf(about).nextStartedActivity
        assertEquals(RunLogViewerActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(RunLogViewerActivity::class.java, intent).setup().get()
        val content = viewer.findViewById<TextView>(R.id.tv_log_content)
        // The log content appears asynchronously, so the test polls for the logged message.
        waitUntil("log shown") { content.text.contains("闹钟已响铃") }
        // Each line carries the level letter, the package and tag, then the message. The init line
        // LogUtils writes for itself is in the same file.
        assertTrue(content.text.toString(), content.text.contains("I com.renvoro.alarm/ServerSwitchedFeaturesTest: 闹钟已响铃"))
        assertTrue(content.text.contains("com.renvoro.alarm/LogUtils: 文件日志已初始化"))
        assertTrue(viewer.findViewById<TextView>(R.id.tv_log_file_name).text.startsWith("alarm-"))
    }

    @Test
    fun systemNoticeShowsAboutsContactGuaranteeBusinessAndUpdateItemsAndTheContactsCopy() {
        LocalBackend.switches["extend_5"] = "1"
        val main = openMyTab()
        waitUntil("notice switch stored") { switchedOn(app, "sys_notice_switch") }
        val about = openAbout(main)
        // All four rows are visible with the notice flag on. Each failure is labelled by its
        // resource entry name.
        for (id in listOf(R.id.business_coop_item, R.id.check_update_item, R.id.contact_service_item, R.id.user_guarantee_item)) {
            assertEquals(about.resources.getResourceEntryName(id), View.VISIBLE, about.findViewById<View>(id).visibility)
        }
        about.findViewById<View>(R.id.check_update_item).performClick()
        // The backend's reply reports no newer version, which the toast shows.
        waitUntil("update checked") { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }

        // The contact header opens the contact section. Each contact row then copies its own text
        // to the clipboard when tapped.
        about.findViewById<View>(R.id.contact_service_header).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        for ((id, copied) in listOf(R.id.tv_email_contact to "support@vendor.example", R.id.tv_wechat_number to "Example-Support")) {
            val contact = about.findViewById<View>(id)
            assertTrue(contact.isShown)
            contact.performClick()
            assertEquals(copied, clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    /**
     * Finds the activate button by its label, keeps the first MaterialButton among the matches and
     * waits until it is on screen. It then taps it and returns the payment dialog that opens.
     */
    private fun openPaymentDialogFromTheActivateButton(main: MainActivity): android.app.Dialog {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. That
        // is why the result is narrowed to a MaterialButton.
        main.window.decorView.findViewsWithText(found, "激活软件", View.FIND_VIEWS_WITH_TEXT)
        val buy = found.first { it is MaterialButton }
        waitUntil("activate button shown") { buy.visibility == View.VISIBLE && buy.isShown }
        buy.performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun redPacketTakesItsCashOffThePriceAskedForActivation() {
        LocalBackend.switches["extend_6"] = "1"
        val main = openMyTab()
        waitUntil("red packet switch stored") { switchedOn(app, "red_packet_switch") }
        // User type 0 is what a fresh install reports.
        assertEquals("a fresh install is a new user", 0, PaymentManager.getInstance(app).getUserType())
        val dialog = openPaymentDialogFromTheActivateButton(main)
        val price = dialog.findViewById<TextView>(R.id.tvPrice)
        waitUntil("price shown") { price.text.isNotEmpty() }
        // With the red packet flag on, the dialog shows 25.00 as the price, along with the
        // discount tag.
        assertEquals("¥25.00", price.text.toString())
        assertEquals("限时立减", dialog.findViewById<TextView>(R.id.tvDiscountTag).text.toString())
    }

    @Test
    fun goodReviewOfferTakesAScreenshotToTheServerAndActivatesNothing() {
        LocalBackend.switches["extend_7"] = "1"
        val main = openMyTab()
        waitUntil("good review switch stored") { switchedOn(app, "good_review_welfare_switch") }
        val payment = openPaymentDialogFromTheActivateButton(main)
        // Declining payment with btnLater opens the good review dialog instead.
        payment.findViewById<View>(R.id.btnLater).performClick()
        idle()
        val welfare = ShadowDialog.getLatestDialog()
        assertTrue(welfare !== payment)
        val hint = welfare.findViewById<TextView>(R.id.tvUploadHint)
        assertEquals("请上传五星好评截图", hint.text.toString())

        // The example screenshot opens in a preview of its own.
        welfare.findViewById<View>(R.id.ivExampleScreenshot).performClick()
        idle()
        val example = ShadowDialog.getLatestDialog()
        assertEquals("参考截图", example.findViewById<TextView>(R.id.tvTitle).text.toString())
        example.findViewById<View>(R.id.btnClose).performClick()

        // A 300x300 screenshot (well over 50 KB as PNG) picked from a content provider.
        val file = File(app.getExternalFilesDir("alarm"), "review.png")
        // Random pixels from the fixed seed 7 keep the PNG large and the same on every run; a
        // plain image would compress far smaller.
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val random = Random(7)
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, random.nextInt(0x1000000))
        ImageIO.write(image, "png", file)
        // The Uri comes from the app's own FileProvider authority, so the upload reads it as
        // content, as it would from a picker.
        val uri = FileProvider.getUriForFile(app, "com.renvoro.alarm.fileprovider", file)

        welfare.findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        // Confirm starts an ACTION_GET_CONTENT request for a result, which is answered with the
        // content Uri.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The hint changes once the upload reply arrives. The backend then lists a screenshot
        // whose name starts with this device's id, and the app stays unpaid.
        waitUntil("uploaded") { hint.text.toString() == "好评截图已成功上传" }
        assertEquals("上传成功，审核通过后将自动永久激活", ShadowToast.getTextOfLatestToast())
        val deviceId = DeviceInfoManager(app).getDeviceId()
        assertTrue(LocalBackend.screenshotNames().toString(), LocalBackend.screenshotNames().any { it.startsWith(deviceId) })
        assertFalse(PaymentManager.getInstance(app).isPaid())
        // The dialog is dismissed so it does not stay open past the test.
        welfare.dismiss()
    }
}
