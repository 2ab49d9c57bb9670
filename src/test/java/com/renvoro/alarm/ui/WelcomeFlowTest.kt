/*
 * Drives the app's first start under Robolectric with a paused main looper, so nothing posted to
 * the main thread runs until a test advances the looper through idle. Each test starts the local
 * backend before it and stops it after. The welcome activity shows the consent dialog. Agreeing
 * stores consent and, after more looper time, starts the main activity, whose bottom bar and
 * navigation controller are then checked tab by tab and for back presses. Disagreeing leads to an
 * exit confirmation that can return to consent, and a stored consent skips the dialog. Started
 * activities are read from the shadow application's queue of started intents and then built by
 * hand, because Robolectric records a start without launching it.
 */
package com.renvoro.alarm.ui

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.ui.welcome.WelcomeActivity
import com.renvoro.backend.LocalBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

/** The first start through the real app (the Application of the manifest) and its activities. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WelcomeFlowTest {
    /**
     * A getter, so the Application is looked up again on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun server() { LocalBackend.start() }
    @After fun stop() { LocalBackend.stop() }

    /**
     * In paused mode, posted and delayed main-thread work runs only here: idleFor moves the shadow
     * clock forward by the given seconds and runs everything due by then.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Null both when no fragment has the tag and when the fragment under it is not a
     * DialogFragment, so tests can assert that a dialog is absent.
     */
    private fun dialog(activity: WelcomeActivity, tag: String): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    private fun click(fragment: DialogFragment, id: Int) {
        // requireView throws if the dialog has no view yet, so the dialog must already be shown
        // and its looper work run.
        fragment.requireView().findViewById<View>(id).performClick()
        // One second of looper time lets the work the click posts, such as dismissals or a newly
        // shown dialog, run before the caller checks.
        idle(1)
    }

    @Test
    fun agreeingStoresConsentAndOpensTheMainScreenWithFourTabs() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The consent dialog appears only after the looper has run.
        idle(1)
        val consent = dialog(welcome, "PrivacyPolicyDialog")!!
        // A null here means no activity has been started while consent is pending.
        assertNull("nothing opens before consent", shadowOf(app).nextStartedActivity)

        click(consent, R.id.btn_agree)
        assertTrue(PrivacyPolicyDialog.hasAgreedPrivacyPolicy(app))
        // The main activity is started only after more looper time; this test allows three seconds
        // for it.
        idle(3)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The main activity is built from the very intent the welcome screen recorded.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle(1)
        // The controller's current destination is compared with the bar's selection after each tab
        // change.
        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val bar = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(4, bar.menu.size())
        // The list ends on homeFragment, so the loop leaves 首页 selected.
        for (tab in listOf(R.id.timerFragment, R.id.toolsFragment, R.id.myFragment, R.id.homeFragment)) {
            bar.selectedItemId = tab
            idle(1)
            assertEquals(tab, nav.currentDestination!!.id)
        }
        // Back from 我的 to 首页: the bar highlights 首页 again.
        bar.selectedItemId = R.id.myFragment
        idle(1)
        main.onBackPressedDispatcher.onBackPressed()
        idle(1)
        // Both values go into one pair, so a failure shows the destination and the highlighted tab
        // together.
        assertEquals(R.id.homeFragment to R.id.homeFragment, nav.currentDestination!!.id to bar.selectedItemId)
        // Back on 首页 leaves the app rather than walking through the tabs opened before.
        main.onBackPressedDispatcher.onBackPressed()
        idle(1)
        // isFinishing is true only if the back press finished the activity instead of popping to
        // an earlier tab.
        assertTrue(main.isFinishing)
    }

    @Test
    fun disagreeingAsksToExitAndReconsideringShowsTheConsentAgain() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(1)
        click(dialog(welcome, "PrivacyPolicyDialog")!!, R.id.btn_disagree)
        val exit = dialog(welcome, "ExitConfirmDialog")
        assertNotNull("disagree opens the exit confirmation", exit)
        assertFalse(PrivacyPolicyDialog.hasAgreedPrivacyPolicy(app))

        click(exit!!, R.id.btn_reconsider)
        assertNotNull(dialog(welcome, "PrivacyPolicyDialog"))
        assertNull(dialog(welcome, "ExitConfirmDialog"))
    }

    @Test
    fun aLaterStartGoesStraightToTheMainScreen() {
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(3)
        assertNull(dialog(welcome, "PrivacyPolicyDialog"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
