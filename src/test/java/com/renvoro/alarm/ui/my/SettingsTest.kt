/*
 * Drives MainActivity's My tab and the screens it opens under Robolectric with the main looper
 * paused, so each click is followed by idle() to run what it posted. myTab() brings MainActivity
 * to the My tab and then empties the record of started activities, so started() afterwards returns
 * only the intent the test's own click produced. Robolectric records a started activity without
 * creating it, so each test builds the next screen from that intent itself. The tests cover
 * general settings reaching the paused tab on return, the system page each permission button asks
 * for, and About leading to an FAQ page loaded from an asset when offline.
 */
package com.renvoro.alarm.ui.my

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.freshProcess
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.ui.AboutActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.ui.settings.GeneralSettingsActivity
import com.renvoro.alarm.ui.settings.PermissionSettingsActivity
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.utils.Constants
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** General settings, the permission page and About, reached from the My tab. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SettingsTest {
    /**
     * A getter rather than a stored value, so every use reads the Application Robolectric made for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun server() {
        LocalBackend.start()
        freshProcess()
    }
    /**
     * JUnit runs this after every test, a failing one included, so LocalBackend is stopped before
     * the next test starts it again.
     */
    @After fun stop() { LocalBackend.stop() }

    /**
     * With the looper paused nothing posted runs by itself; idleFor moves the main looper's clock
     * forward by the given seconds (one by default) and runs every task that falls due, delayed
     * posts included.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun myTab(): ActivityController<MainActivity> {
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("FROM_WELCOME_SCREEN", true)).setup()
        idle()
        // Setting selectedItemId acts as a tap on the My item, so the navigation listener swaps in
        // that fragment; the idle that follows lets the swap finish.
        main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
        idle()
        // Each read of nextStartedActivity removes the oldest recorded start, so this empty loop
        // discards everything the setup launched and leaves the record empty for started().
        while (shadowOf(app).nextStartedActivity != null) { /* drop what the start opened */ }
        return main
    }

    /**
     * Takes the oldest recorded start; when nothing was started the platform value is null and the
     * non-null Intent return throws, ending the test at this call.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun generalSettingsChangeTheOpenTabsFontScriptAndClockAndTheAlarmAlgorithm() {
        val main = myTab()
        val tab = main.get()
        val greeting = tab.findViewById<TextView>(R.id.greeting_prefix)
        // Font size in pixels before any change, kept to check the 1.3 scale applied later.
        val sizeBefore = greeting.textSize
        val clock = tab.findViewById<TextView>(R.id.tvCurrentTime)
        // 午 appears in the Chinese morning and afternoon markers, so a clock text without it is in
        // 24-hour form.
        assertFalse("24 h by default", clock.text.contains("午"))

        tab.findViewById<View>(R.id.btn_profile_general_settings).performClick()
        idle()
        val intent = started()
        assertEquals(GeneralSettingsActivity::class.java.name, intent.component!!.className)
        main.pause().stop()
        val settings = Robolectric.buildActivity(GeneralSettingsActivity::class.java, intent).setup()
        val page = settings.get()
        val seek = page.findViewById<SeekBar>(R.id.fontSizeSeekBar)
        // Setting progress in code reports fromUser false, so the listener is called again with
        // true; progress 5 is the step the font prefs below expect to read back as scale 1.3.
        seek.progress = 5
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 5, true)
        page.findViewById<RadioButton>(R.id.rbFontStyleTraditional).performClick()
        page.findViewById<RadioButton>(R.id.format12Radio).performClick()
        page.findViewById<RadioButton>(R.id.powerSavingAlarmRadio).performClick()
        val alarmPreferences = (app as RenvoRoAlarmApp).alarmPreferences
        waitUntil("12 h stored") { runBlocking { !alarmPreferences.alarmSettings.first().is24HourFormat } }
        assertFalse(Constants.isPreciseAlarmEnabled(app))
        // Read straight from the preferences file the settings page writes, so the stored values
        // are checked apart from how any screen applies them.
        val fontPrefs = app.getSharedPreferences("font_scale_prefs", Context.MODE_PRIVATE)
        assertEquals(1.3f, fontPrefs.getFloat("font_scale", 0f), 0.001f)
        assertEquals("traditional", fontPrefs.getString("font_chinese_style", null))

        settings.pause().stop().destroy()
        // restart, start and resume bring the stopped main activity back through onRestart, as on
        // returning from the settings page; idle(2) then gives two seconds of looper time for the
        // tab to reapply font, script and clock.
        main.restart().start().resume()
        idle(2)
        // Allows 0.5 px for rounding: a greeting of 40 px before must now measure within 0.5 of 52
        // px.
        assertEquals("the open tab's text is rescaled", sizeBefore * 1.3f, greeting.textSize, 0.5f)
        // 時光 is the traditional form, so finding it shows the tab's text was converted.
        assertTrue("the open tab's text is in traditional script",
            tab.findViewById<TextView>(R.id.user_signature_edit).text.contains("時光"))
        assertTrue("the tab's clock is in 12 h form", clock.text.contains("午"))
    }

    @Test
    fun permissionButtonsOpenTheirSystemPagesAndFallBackWithoutOemPages() {
        val page = Robolectric.buildActivity(PermissionSettingsActivity::class.java,
            Intent(app, PermissionSettingsActivity::class.java)).setup().get()
        idle()
        // Clicks a button, runs the looper for a second and returns the intent the click started.
        fun tap(id: Int): Intent {
            page.findViewById<View>(id).performClick()
            idle()
            return started()
        }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tap(R.id.backgroundRunManualButton).action)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, tap(R.id.overlayManualButton).action)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap(R.id.lockScreenManualButton).action)
        val notify = tap(R.id.notificationManualButton)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.action)
        assertEquals(app.packageName, notify.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        page.findViewById<View>(R.id.autoStartManualButton).performClick()
        idle()
        // The auto-start button opens a guide dialog instead of an activity; only the dialog's
        // btnGuideGo button starts the system page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnGuideGo).performClick()
        idle()
        assertEquals("the auto-start guide ends on the app details page",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)

        // Already exempt from battery optimisation: no OEM battery page here, so app details open.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap(R.id.backgroundRunManualButton).action)
    }

    @Test
    fun aboutShowsTheVersionAndOpensItsPagesWithAnOfflineFallback() {
        val tab = myTab().get()
        tab.findViewById<View>(R.id.about_renvoro_item).performClick()
        idle()
        val intent = started()
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        idle()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        assertEquals("版本号: $version", about.findViewById<TextView>(R.id.tv_version).text.toString())

        // No idle before started(): the FAQ click must start WebViewActivity within the click
        // itself.
        about.findViewById<View>(R.id.faq_item).performClick()
        val page = started()
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url")!!.endsWith("/faq.html"))
        assertEquals("faq.html", page.getStringExtra("fallbackAssetPath"))

        // Offline, the page comes from the placeholder asset instead of the server.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        assertEquals("常见问题", web.supportActionBar!!.title)
        val loaded = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL doubles as the failure message; a loaded address not starting with http means
        // the asset path was used.
        assertFalse(loaded, loaded.startsWith("http"))
        assertTrue(loaded, loaded.endsWith("faq.html"))
    }
}
