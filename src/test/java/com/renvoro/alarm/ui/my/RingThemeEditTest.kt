/*
 * Walks from the My tab through the ring theme hub card into RingThemePanelActivity and then
 * RingThemeEditActivity. Robolectric only records started activities, so each next activity is
 * built from the intent the previous one started. Editor input is checked in three places: the
 * preview started as AlarmRingActivity, RingThemePreferences after saving, and the panel row after
 * the panel is paused and resumed. The second test first runs an update check against the local
 * backend and uses up the free trial. Saving then opens the payment dialog instead and stores
 * nothing.
 */
package com.renvoro.alarm.ui.my

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.ui.alarm.AlarmRingActivity
import com.renvoro.alarm.ui.alarm.RingThemeEditActivity
import com.renvoro.alarm.ui.alarm.RingThemePanelActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.RingThemePreferences
import com.renvoro.backend.LocalBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** My tab -> ring theme hub -> panel -> editor, as a user taps through it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RingThemeEditTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the backend and resets process state for each test; stop shuts the backend
     * afterwards.
     */
    @Before fun server() {
        LocalBackend.start()
        freshProcess()
    }
    @After fun stop() { LocalBackend.stop() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Takes the next intent the application recorded and asserts its target class. It then builds
     * that activity through setup (create, start, resume) and runs one second of looper time. Only
     * the next intent is read, so another activity started first fails the class check, and an
     * empty queue fails on the null intent.
     */
    private fun <T : Activity> next(cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Opens the editor of [theme] from the My tab through the panel; returns the panel and the editor. */
    private fun openEditor(theme: RingTheme): Pair<ActivityController<RingThemePanelActivity>, RingThemeEditActivity> {
        // Consent is marked before MainActivity is built, as openMyTab does.
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("FROM_WELCOME_SCREEN", true)).setup().get()
        idle()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
        idle()
        // Starting MainActivity and switching tabs may record started activities. They are
        // discarded, until nextStartedActivity returns null, so the next intent read is the one
        // the hub card starts.
        while (shadowOf(app).nextStartedActivity != null) { /* drop what the start opened */ }
        main.findViewById<View>(R.id.cardRingThemeHub).performClick()
        idle()
        val panelIntent = shadowOf(app).nextStartedActivity
        assertEquals(RingThemePanelActivity::class.java.name, panelIntent.component!!.className)
        // The controller is kept as well as the activity, so the test can later pause and resume
        // the panel.
        val controller = Robolectric.buildActivity(RingThemePanelActivity::class.java, panelIntent).setup()
        val panel = controller.get()
        idle()
        val rows = panel.findViewById<LinearLayout>(R.id.panel_theme_list_container)
        // The panel holds one row per entry of RingThemeUi.ORDER, in that order, so the theme's
        // index in ORDER selects its row.
        assertEquals(RingThemeUi.ORDER.size, rows.childCount)
        rows.getChildAt(RingThemeUi.ORDER.indexOf(theme)).findViewById<View>(R.id.panel_row_btn_edit).performClick()
        return controller to next(RingThemeEditActivity::class.java)
    }

    /**
     * Collects every EditText under a view, depth first. On the TTS dialog, single() then also
     * asserts there is exactly one field.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects the text of every TextView under a view, depth first. EditText and Button extend
     * TextView, so their text is included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun callerNameAndSpokenRingtoneAreSavedPerThemeAnnouncedAndShownInThePreview() {
        val (panel, editor) = openEditor(RingTheme.WECHAT_VOICE)
        editor.findViewById<EditText>(R.id.editCallerName).setText("妈妈")
        // The spoken-ringtone option opens an AlertDialog where the text to speak is typed.
        editor.findViewById<View>(R.id.ringtone_option_tts).performClick()
        idle()
        val tts = ShadowDialog.getLatestDialog() as AlertDialog
        editTexts(tts.window!!.decorView).single().setText("该起床啦")
        tts.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // Preview runs before saving. The ring screen started from it must already show the caller
        // name typed in the editor.
        editor.findViewById<View>(R.id.btnPreview).performClick()
        idle()
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(AlarmRingActivity::class.java.name, preview.component!!.className)
        val ring = Robolectric.buildActivity(AlarmRingActivity::class.java, preview).setup().get()
        idle()
        assertTrue("the preview shows the caller name typed", texts(ring.window.decorView).any { it.contains("妈妈") })
        ring.finish()

        // The receiver is registered just before saving, so it records the theme key of the update
        // broadcast sent on save. LocalBroadcastManager delivers through the main looper, which is
        // why the idle after the click comes before the assert.
        var announced: String? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { announced = i?.getStringExtra("EXTRA_RING_THEME_KEY") }
        }, IntentFilter("com.renvoro.alarm.RING_THEME_UPDATED"))
        editor.findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertEquals(RingTheme.WECHAT_VOICE.storageKey, announced)
        assertEquals("妈妈", RingThemePreferences.getCallerName(app, RingTheme.WECHAT_VOICE))
        assertEquals("该起床啦", RingThemePreferences.getThemeTtsText(app, RingTheme.WECHAT_VOICE))
        // Values are stored per theme: PHONE_CALL still has an empty caller name.
        assertEquals("", RingThemePreferences.getCallerName(app, RingTheme.PHONE_CALL))

        // Pausing and resuming the panel makes it show the saved caller name in the theme's row.
        panel.pause().resume()
        idle()
        assertTrue("the panel row says what was saved", texts(panel.get().window.decorView).any { it.contains("已保存：妈妈") })
    }

    @Test
    fun afterTheTrialSavingOpensThePaymentDialogAndKeepsTheStoredTheme() {
        // checkNow runs the update check against the local backend and calls back when it is done.
        // The latch waits up to 20 s, so the server's payment requirement is cached before the
        // editor opens.
        val done = CountDownLatch(1)
        AppUpdateChecker.checkNow(app, false) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        val pm = PaymentManager.getInstance(app)
        // After six automatic timer uses the trial is over, as the isInFreeTrial assertion below
        // confirms.
        repeat(6) { pm.incrementAutoTimerCount() }
        val (_, editor) = openEditor(RingTheme.PHONE_CALL)
        editor.findViewById<EditText>(R.id.editCallerName).setText("老板")
        // With payment required and no trial left, save opens the payment dialog instead of
        // writing, so the caller name stays empty.
        editor.findViewById<View>(R.id.btnSave).performClick()
        idle()
        assertTrue("payment required", AppUpdateChecker.isPaymentRequiredCached(app))
        assertFalse("the trial is used up", pm.isInFreeTrial())
        assertEquals("not saved", "", RingThemePreferences.getCallerName(app, RingTheme.PHONE_CALL))
        assertTrue("the payment dialog shows", ShadowDialog.getLatestDialog()?.isShowing == true)
        assertEquals("", RingThemePreferences.getCallerName(app, RingTheme.PHONE_CALL))
    }
}
