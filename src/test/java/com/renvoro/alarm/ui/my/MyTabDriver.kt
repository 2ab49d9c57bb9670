package com.renvoro.alarm.ui.my

import android.content.Intent
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs what is due on the main looper until [done], while the IO threads and the stand-in answer. */
internal fun waitUntil(what: String, done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("$what; last toast: ${ShadowToast.getTextOfLatestToast()}")
}

/** MainActivity after consent, started as the welcome screen starts it, with the "my" tab tapped. */
internal fun openMyTab(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
    val intent = Intent(app, MainActivity::class.java).putExtra("FROM_WELCOME_SCREEN", true)
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.myFragment
    idle()
    return main
}
