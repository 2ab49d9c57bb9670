/*
 * Drives the My tab of MainActivity under Robolectric's paused looper, against a local backend
 * that is started before each test and stopped after it. One test picks a gallery picture for the
 * avatar and checks the copy written to app storage and the Uri kept in preferences. The other
 * opens the activation transfer dialog and checks two refusals: the device's own refusal when old
 * and new ids match, and the server's refusal for an order with no payment. openMyTab opens the
 * tab, and waitUntil pumps the main looper while background replies arrive.
 */
package com.renvoro.alarm.ui.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.DeviceInfoManager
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

/** The user card's avatar and the activation transfer, reached from the My tab. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AvatarAndTransferTest {
    /**
     * A getter, so each access returns the application Robolectric built for the current test
     * rather than one captured when the class was constructed.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test: it starts the local backend, then resets process state with
     * freshProcess, so no test sees another's data.
     */
    @Before fun server() {
        LocalBackend.start()
        freshProcess()
    }
    @After fun stop() { LocalBackend.stop() }

    /**
     * With the looper paused, posted work runs only when the test advances it. idleFor moves the
     * clock forward by the given seconds (1 by default) and runs everything due in that window,
     * delayed posts included.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aPickedPictureIsSavedAsTheAvatar() {
        // A 300x200 picture the gallery hands back as a file Uri.
        val file = File(app.cacheDir, "beach.png")
        // The image is left with all pixels zero. The test checks only that a file is written and
        // recorded, not what it shows.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file)
        val picked = Uri.fromFile(file)

        val main = openMyTab()
        // Tapping the avatar must start a pick request for a result. nextStartedActivityForResult
        // returns that request so it can be answered below.
        main.findViewById<View>(R.id.avatar).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // receiveResult delivers RESULT_OK with the file Uri to the activity's result handling, as
        // if the gallery had answered.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The save and its toast come from posted work, so the looper is advanced before checking.
        idle()
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast())
        // The picked PNG ends up as avatar.jpg in filesDir. The preference holds a file Uri to
        // that copy, not the Uri of the picked file.
        val saved = File(app.filesDir, "avatar.jpg")
        assertTrue(saved.length() > 0)
        val prefs = app.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        assertEquals(Uri.fromFile(saved).toString(), prefs.getString("avatar_uri", null))
        // (Robolectric's legacy graphics cannot decode the saved JPEG, so the picture on the card is not read back here.)
    }

    @Test
    fun activationTransferIsRefusedByTheServerWithoutAPaidOrder() {
        val main = openMyTab()
        val more = main.findViewById<View>(R.id.tv_activation_transfer_more)
        // The link becomes visible only after asynchronous work. waitUntil polls for about 10 s,
        // in 200 tries 50 ms apart.
        waitUntil("transfer link shown") { more.isShown }
        more.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The first attempt gives this device's own id as the old device. The refusal toast is
        // asserted right after the click with no waiting, so this check happens on the device.
        dialog.findViewById<EditText>(R.id.etDeviceId1).setText(DeviceInfoManager(app).getDeviceId())
        dialog.findViewById<EditText>(R.id.etOrderNo).setText("LST-T20260101-R1")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("转移前跟转移后设备号相同,无需激活转移", ShadowToast.getTextOfLatestToast())
        // A different old id lets the request go to the server. The server has no payment for the
        // order, so the refusal toast names it.
        dialog.findViewById<EditText>(R.id.etDeviceId1).setText("a1b2c3d4-0000-old-phone")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "未找到订单 LST-T20260101-R1 的付款记录，无法转移激活" }
        // After the refusal the dialog stays open and this device is still not marked paid.
        assertTrue(dialog.isShowing)
        assertFalse(PaymentManager.getInstance(app).isPaid())
    }

}
