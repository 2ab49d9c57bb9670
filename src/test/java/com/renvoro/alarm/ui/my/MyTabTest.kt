/*
 * Checks the user card, the feedback flow and the app info row of the My tab. Each test opens
 * MainActivity through openMyTab against a local backend that is reset for that test. Card edits
 * are made by calling the focus listener around setText. Results are read back from the
 * UserInfoPrefs shared preferences or from what the backend recorded. The feedback test chains
 * asynchronous steps: it binds an email with a code the backend issued, then waits for the
 * submission that follows by itself. So it polls with waitUntil instead of idling once.
 */
package com.renvoro.alarm.ui.my

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.EmailRegisterDialog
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
import java.time.Duration

/** The My tab as a user reaches it: MainActivity after consent, the "my" tab tapped. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MyTabTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the backend and resets process state before each test; stop shuts the backend after
     * each.
     */
    @Before fun server() {
        LocalBackend.start()
        freshProcess()
    }
    @After fun stop() { LocalBackend.stop() }

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Focus in, type, focus out, as the card's focus listener sees a user edit. */
    private fun type(edit: EditText, text: String) {
        // The card stores on focus loss, as the preference checks after each call show. So the
        // gain, set, lose order is needed; without the final false call nothing would be written.
        edit.onFocusChangeListener.onFocusChange(edit, true)
        edit.setText(text)
        edit.onFocusChangeListener.onFocusChange(edit, false)
    }

    @Test
    fun nameAndSignatureTypedOnTheCardAreShownAgainAfterARestart() {
        val first = openMyTab()
        type(first.findViewById(R.id.user_name_edit), "小林")
        type(first.findViewById(R.id.user_signature_edit), "早睡早起身体好")
        val prefs = app.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        assertEquals("小林", prefs.getString("user_name", null))
        assertEquals("早睡早起身体好", prefs.getString("user_signature", null))

        // A second openMyTab builds a new MainActivity, which has to fill both fields from the
        // stored preferences.
        val again = openMyTab()
        assertEquals("小林", again.findViewById<TextView>(R.id.user_name_edit).text.toString())
        assertEquals("早睡早起身体好", again.findViewById<TextView>(R.id.user_signature_edit).text.toString())
    }

    @Test
    fun cardLimitsAndDefaults() {
        val main = openMyTab()
        val prefs = app.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        // Twelve characters go in; the stored name keeps the first 10.
        type(main.findViewById(R.id.user_name_edit), "一二三四五六七八九十十一")
        assertEquals("a name is cut to 10 characters", "一二三四五六七八九十", prefs.getString("user_name", null))
        // The bird emoji is a surrogate pair, so this name has 11 UTF-16 chars but 10 code points.
        // It is kept whole, so the 10 limit counts code points.
        type(main.findViewById(R.id.user_name_edit), "一只会唱歌的小黄鹂🐦")
        assertEquals("an emoji counts as one", "一只会唱歌的小黄鹂🐦", prefs.getString("user_name", null))
        // A whitespace-only name is not stored as typed; the default name replaces it.
        type(main.findViewById(R.id.user_name_edit), "   ")
        assertEquals("an empty name falls back to the default", "朋友", prefs.getString("user_name", null))
        // An empty signature also falls back to a default text; only its opening words are
        // checked.
        type(main.findViewById(R.id.user_signature_edit), "")
        assertTrue(prefs.getString("user_signature", null)!!.startsWith("赴时光之约"))
    }

    @Test
    fun feedbackAsksForAnEmailBoundWithTheServersCodeThenIsStoredAndNotSentTwice() {
        // The device id is read before the tab opens. The backend keys user data and feedback by
        // it.
        val deviceId = DeviceInfoManager(app).getDeviceId()
        val main = openMyTab()
        main.findViewById<View>(R.id.feedback_item).performClick()
        idle()
        val text = "希望增加节假日自动跳过的选项"
        main.findViewById<EditText>(R.id.feedback_edit).setText(text)
        main.findViewById<View>(R.id.submit_feedback_btn).performClick()
        // A plain idle runs only what is already due, with no clock advance. The email binding
        // dialog is then the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()

        val bind = ShadowDialog.getLatestDialog()
        val email = "reader@mail.example"
        bind.findViewById<EditText>(R.id.etEmail).setText(email)
        bind.findViewById<View>(R.id.btnGetCode).performClick()
        // emailCodeFor stays null until the backend has handled the app's send-code request, so
        // the test polls.
        waitUntil("code sent") { LocalBackend.emailCodeFor(email) != null }
        bind.findViewById<EditText>(R.id.etVerifyCode).setText(LocalBackend.emailCodeFor(email))
        bind.findViewById<View>(R.id.btnRegister).performClick()
        // Binding counts as done once the app stores the email locally. The backend must also hold
        // it under this device id.
        waitUntil("email bound") { EmailRegisterDialog.getRegisteredEmail(app) == email }
        assertEquals(email, LocalBackend.userData(deviceId)?.get("email"))

        // Bound, the submission goes on by itself.
        waitUntil("feedback stored") { LocalBackend.feedbackFor(deviceId).isNotEmpty() }
        // The toast is checked apart from the stored feedback because it is shown only after the
        // reply comes back to the main thread.
        waitUntil("success shown") { ShadowToast.getTextOfLatestToast() == "留言提交成功，感谢您的反馈！" }
        assertEquals(listOf(text), LocalBackend.feedbackFor(deviceId))

        // A second tap within 5 s of the first is ignored. Without this wait the tap would be
        // dropped and the duplicate check would never run.
        Thread.sleep(5100) // past the 5 s tap debounce
        main.findViewById<View>(R.id.submit_feedback_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Resending the same text is refused with a toast, and the backend still holds a single
        // entry.
        assertEquals("已提交过相同的留言内容", ShadowToast.getTextOfLatestToast())
        assertEquals(1, LocalBackend.feedbackFor(deviceId).size)
    }

    @Test
    fun appInfoShowsTheMaskedDeviceIdOnceTheServerAsksForPaymentAndCopiesItWhole() {
        val deviceId = DeviceInfoManager(app).getDeviceId()
        val main = openMyTab()
        val row = main.findViewById<View>(R.id.app_info_item)
        // The tab's own version check reaches the stand-in, which asks for payment: the row appears.
        waitUntil("app info row shown") { row.visibility == View.VISIBLE }
        val shown = main.findViewById<TextView>(R.id.tv_device_id)
        waitUntil("device id shown") { shown.text.contains("******") }
        // Masking keeps the part before the first '-' and the part after the last '-', with six
        // asterisks in between. For example, "a1b2-c3d4-e5f6" shows as "a1b2-******-e5f6".
        assertEquals(deviceId.substringBefore('-') + "-******-" + deviceId.substringAfterLast('-'), shown.text.toString())
        assertFalse(shown.text.contains(deviceId))

        // Tapping the masked text puts the full id, not the masked one, on the clipboard.
        shown.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(deviceId, clip.getItemAt(0).text.toString())
        // The toggle button switches the field to the unmasked id.
        main.findViewById<View>(R.id.btn_toggle_device_id).performClick()
        assertEquals(deviceId, shown.text.toString())
    }
}
