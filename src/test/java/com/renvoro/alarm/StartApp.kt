package com.renvoro.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File
import java.time.Duration

/**
 * The start: `mvn -q test -Dtest=StartApp`. The backend stand-in first; then Android's way under Robolectric: the Application named by
 * the manifest, then the launcher activity from the launcher intent, the main looper run past the
 * splash; each activity the app then starts is started in turn. Prints the resumed activity and the
 * text on its screen and saves the screen as target/start-<n>.png. With -Dstart.agree=true it taps
 * "agree" on the privacy dialog as a first-time user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in: ${com.renvoro.backend.LocalBackend.start()}")
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        var activity: Activity = startActivity(launch)
        for (screen in 1..3) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            if (screen == 1 && System.getProperty("start.agree") == "true") clickText(activity, "同意")
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            report(activity, screen)
            // Screens of other apps (system settings pages and the like) are printed, not opened.
            val next = generateSequence { shadowOf(app).nextStartedActivity }
                .onEach { if (it.component?.packageName != app.packageName) println("  (started outside the app: $it)") }
                .firstOrNull { it.component?.packageName == app.packageName } ?: break
            activity = startActivity(next)
        }
    }

    private fun startActivity(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun roots(activity: Activity): List<View> {
        val dialogs = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }
        return listOf(activity.window.decorView) + dialogs
    }

    private fun clickText(activity: Activity, prefix: String) {
        roots(activity).flatMap { texts(it) }.firstOrNull { it.isShown && it.text.startsWith(prefix) }?.performClick()
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun report(activity: Activity, n: Int) {
        println("Screen $n: ${activity.javaClass.name} (${(activity as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState})")
        for (root in roots(activity)) {
            texts(root).filter { it.isShown && it.text.isNotBlank() }.forEach { println("  text: ${it.text}") }
        }
        for ((i, root) in roots(activity).withIndex()) {
            if (root.width == 0 || root.height == 0) continue
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-$n${if (i == 0) "" else "-dialog$i"}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screen saved: ${file.absolutePath}")
        }
    }
}
