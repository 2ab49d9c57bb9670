/*
 * Shows a splash screen that plays staggered entry animations and endless float and tilt loops on
 * decorative views, then opens MainActivity at a fixed deadline measured from onCreate. The
 * deadline is set before the privacy check. A user who has already agreed waits out the same
 * delay. A user who agrees later than the deadline launches at once. The looping animators and any
 * pending launch callback are cleared in onDestroy, and hasLaunched stops a second launch.
 * Disagreeing closes the screen, and back presses are ignored.
 */
package com.renvoro.alarm.ui.welcome

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.StatusBarInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WelcomeActivity : AppCompatActivity(), PrivacyPolicyDialog.PrivacyPolicyListener {

    /**
     * Set on the first launch so later calls to startMainActivitySafely return early and
     * MainActivity is started only once.
     */
    @Volatile private var hasLaunched = false

    /**
     * An absolute time on the uptime clock, not a duration, because Handler.postAtTime takes times
     * from that same clock.
     */
    private var launchDeadlineUptimeMs: Long = 0L
    private val SPLASH_DELAY = 2000L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds every infinitely repeating animator so onDestroy can cancel them all.
     */
    private val loopAnimators: MutableList<ObjectAnimator> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_welcome)

        try { ChineseScriptUtil.applySavedStyleToActivity(this) } catch (_: Exception) {}

        findViewById<View?>(R.id.welcome_bottom_block)?.let { StatusBarInsets.applyBottomMargin(it) }

        prewarmLightweightTasks()

        supportActionBar?.hide()

        // For example, uptime 10000 gives a deadline of 12000. Since it is set here, the wait
        // counts from screen creation rather than from agreement.
        launchDeadlineUptimeMs = SystemClock.uptimeMillis() + SPLASH_DELAY

        startFruitDecoReveal()
        startContentBlockEntry()
        startLoopFloatAnimations()
        startBottomBlockEntry()

        // Without prior agreement nothing is scheduled, and launch waits for onAgree.
        if (PrivacyPolicyDialog.hasAgreedPrivacyPolicy(this)) {
            scheduleLaunchAtDeadline()
        } else {
            showPrivacyPolicyDialog()
        }
    }

    private data class FruitAnim(val id: Int, val fromX: Float, val fromY: Float, val delay: Long)

    /**
     * Each decoration starts transparent and offset by fromX/fromY pixels, then slides back to its
     * place with an overshoot. Views not found in the layout are skipped.
     */
    private fun startFruitDecoReveal() {
        val fruits = listOf(
            FruitAnim(R.id.welcome_fruit_deco_tr,   fromX =  60f, fromY = -40f, delay = 160L),
            FruitAnim(R.id.welcome_fruit_deco_bl,   fromX = -50f, fromY =  40f, delay = 260L),
            FruitAnim(R.id.welcome_fruit_deco_rm,   fromX =  50f, fromY =   0f, delay = 360L)
        )
        val interp = OvershootInterpolator(1.4f)
        for (fi in fruits) {
            val view = findViewById<View?>(fi.id) ?: continue
            view.alpha = 0f
            view.translationX = fi.fromX
            view.translationY = fi.fromY
            view.animate().alpha(1f).translationX(0f).translationY(0f)
                .setDuration(650L).setStartDelay(fi.delay).setInterpolator(interp).start()
        }
    }

    private fun startContentBlockEntry() {
        val card  = findViewById<View?>(R.id.welcome_logo_card)
        val line1 = findViewById<View?>(R.id.welcome_line1)
        val line2 = findViewById<View?>(R.id.welcome_line2)
        val tag   = findViewById<View?>(R.id.welcome_tag)

        // logo 卡片：scale + bounce
        card?.alpha = 0f
        card?.scaleX = 0.4f
        card?.scaleY = 0.4f
        // Safe calls make the whole chain a no-op when the card is absent from the layout.
        card?.animate()
            ?.alpha(1f)?.scaleX(1f)?.scaleY(1f)
            ?.setDuration(750L)
            ?.setStartDelay(100L)
            ?.setInterpolator(BounceInterpolator())
            ?.start()

        // 三段文字：从下方滑入 + fade
        val dp36 = 36f * resources.displayMetrics.density
        val slideInterp = DecelerateInterpolator(1.6f)
        // Start delays stagger the three texts at 680, 800 and 1020 ms, after the card's bounce
        // has begun.
        val entries = listOf(
            line1 to 680L,
            line2 to 800L,
            tag   to 1020L
        )
        // Only translation is reset here, so the animated fade shows only if these views start
        // transparent in the layout.
        for ((v, delay) in entries) {
            // dp36 is 36dp in pixels; for example, a density of 3 gives 108px.
            v?.translationY = dp36
            v?.animate()
                ?.alpha(1f)?.translationY(0f)
                ?.setDuration(550L)
                ?.setStartDelay(delay)
                ?.setInterpolator(slideInterp)
                ?.start()
        }
    }

    private data class FloatCfg(val id: Int, val range: Float, val dur: Long, val delay: Long)

    private fun startLoopFloatAnimations() {
        val cfgs = listOf(
            FloatCfg(R.id.welcome_fruit_deco_tr, range = 18f, dur = 3200L, delay =   0L),
            FloatCfg(R.id.welcome_fruit_deco_bl, range = 14f, dur = 3800L, delay = 400L),
            FloatCfg(R.id.welcome_fruit_deco_rm, range = 10f, dur = 2800L, delay = 700L)
        )
        for (cfg in cfgs) {
            val view = findViewById<View?>(cfg.id) ?: continue
            // The keyframes 0, -range, 0 lift the view by range pixels and bring it back each
            // cycle. Different durations and delays keep the three views out of step.
            val oa = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -cfg.range, 0f).apply {
                duration   = cfg.dur
                startDelay = cfg.delay
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
            }
            oa.start()
            loopAnimators.add(oa)
        }

        val rotateTargets = listOf(
            R.id.welcome_fruit_deco_tr to  8f,
            R.id.welcome_fruit_deco_bl to -6f
        )
        for ((viewId, deg) in rotateTargets) {
            val view = findViewById<View?>(viewId) ?: continue
            // The keyframes swing the view to +deg, back through 0 to -deg, and home again every
            // 4800 ms, so the top-right view tilts by ±8 degrees.
            val oa = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, deg, 0f, -deg, 0f).apply {
                duration = 4800L
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
            }
            oa.start()
            loopAnimators.add(oa)
        }
    }

    private fun startBottomBlockEntry() {
        val block = findViewById<View?>(R.id.welcome_bottom_block) ?: return
        block.alpha = 0f
        // Starts at 1200 ms, just after the tag's slide-in begins at 1020 ms.
        block.animate().alpha(1f)
            .setDuration(600L).setStartDelay(1200L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun prewarmLightweightTasks() {
        // Runs off the main thread, touches WorkManager only after agreement, and swallows any
        // exception.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                if (PrivacyPolicyDialog.hasAgreedPrivacyPolicy(this@WelcomeActivity)) {
                    WorkManager.getInstance(applicationContext)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Reapplies the saved script style on each resume, so a change made elsewhere shows when the
     * user returns.
     */
    override fun onResume() {
        super.onResume()
        try {
            ChineseScriptUtil.applySavedStyleToActivity(this)
            ChineseScriptUtil.applyStyleChange(findViewById(android.R.id.content), this)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        findViewById<View?>(R.id.welcome_bottom_block)?.let { StatusBarInsets.clear(it) }
        loopAnimators.forEach { it.cancel() }
        loopAnimators.clear()
        // Removes a launch still pending at the deadline, so a destroyed splash cannot start
        // MainActivity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun showPrivacyPolicyDialog() {
        PrivacyPolicyDialog.newInstance().apply {
            setPrivacyPolicyListener(this@WelcomeActivity)
        }.show(supportFragmentManager, "PrivacyPolicyDialog")
    }

    private fun scheduleLaunchAtDeadline() {
        val now = SystemClock.uptimeMillis()
        val delay = launchDeadlineUptimeMs - now
        // For a deadline of 12000, agreeing at 13500 gives -1500 and launches now, while agreeing
        // at 11000 posts the launch for 12000.
        if (delay <= 0L) {
            startMainActivitySafely()
        } else {
            mainHandler.postAtTime({ startMainActivitySafely() }, launchDeadlineUptimeMs)
        }
    }

    private fun startMainActivitySafely() {
        if (hasLaunched) return
        hasLaunched = true
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("FROM_WELCOME_SCREEN", true)
        startActivity(intent)
        // Zero animation resources turn off both the open and close transitions. API 34 and above
        // set them through overrideActivityTransition around finish, and older versions use the
        // deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            finish()
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            finish()
        }
    }

    override fun onAgree() {
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(this)
        scheduleLaunchAtDeadline()
    }

    /**
     * Declining closes the splash without launching MainActivity.
     */
    override fun onDisagree() { finish() }

    /**
     * The empty override never calls super, so back presses cannot leave the splash before launch
     * or a privacy choice.
     */
    override fun onBackPressed() {}
}
