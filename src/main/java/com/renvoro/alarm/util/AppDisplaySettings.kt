package com.renvoro.alarm.util

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.common.OtherSettingsComponent
import com.renvoro.alarm.ui.common.UserInfoCardComponent
import com.renvoro.alarm.ui.main.AlarmFragment
import com.renvoro.alarm.ui.main.HomeFragment
import com.renvoro.alarm.ui.main.MyFragment
import com.renvoro.alarm.ui.main.ToolsFragment
import com.renvoro.alarm.view.HolidayCountdownView

object AppDisplaySettings {

    /**
     * Volatile so a mark made on another thread is seen by the next flush. Several marks before a
     * flush collapse into one refresh.
     */
    @Volatile
    private var pendingRefresh = false

    /**
     * The font scale the other open screens were drawn with. The screens share one configuration,
     * so when a pending refresh is flushed it already holds the new scale.
     */
    private var drawnScaleOfPending: Float? = null

    fun markPendingRefresh() {
        pendingRefresh = true
    }

    /**
     * Runs the refresh requested through [markPendingRefresh], if any.
     */
    fun flushPendingRefresh(activity: FragmentActivity) {
        if (!pendingRefresh) return
        // Cleared before refreshing, so a mark made during the refresh is kept for a later flush.
        pendingRefresh = false
        notifyDisplayChanged(activity, drawnScaleOfPending)
        drawnScaleOfPending = null
    }

    /**
     * Refreshes fonts and Chinese variant in existing views without recreating the Activity.
     */
    fun notifyDisplayChanged(activity: FragmentActivity, drawnScale: Float? = null) {
        if (drawnScale == null && drawnScaleOfPending == null) drawnScaleOfPending = activity.resources.configuration.fontScale
        // View updates fail as one block. Any exception stops the remaining view refreshes, but
        // fragments below are still notified.
        try {
            // Visible text is rescaled while the old fontScale is still in the configuration, so
            // a TextView's stored base sp is measured against the scale it was drawn with (for a
            // flushed screen, the scale noted when the change was made).
            FontScaleUtil.applyFontScaleToVisibleText(
                activity.window?.decorView,
                FontScaleUtil.getSavedScale(activity),
                drawnScale
            )
            FontScaleUtil.setDefaultFontScale(activity)
            // Font scale is applied first, then the script variant, then the custom components
            // refresh their own localized text.
            ChineseScriptUtil.applyStyleChangeToActivity(activity)
            refreshUserInfoCards(activity.window?.decorView)
            refreshOtherSettingsComponents(activity.window?.decorView)
            refreshHolidayCountdownViews(activity.window?.decorView)
        } catch (_: Exception) {
        }

        try {
            val navHost = activity.supportFragmentManager
                .findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
            // Only fragments currently in the nav host's child manager are notified. Other
            // fragment types are skipped.
            navHost?.childFragmentManager?.fragments?.forEach { fragment ->
                when (fragment) {
                    is HomeFragment -> fragment.onDisplaySettingsChanged()
                    is AlarmFragment -> fragment.onDisplaySettingsChanged()
                    is MyFragment -> fragment.onDisplaySettingsChanged()
                    is ToolsFragment -> fragment.onDisplaySettingsChanged()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun refreshUserInfoCards(root: View?) {
        traverseViews(root) { view ->
            if (view is UserInfoCardComponent) {
                view.refreshLocalizedDisplay()
            }
        }
    }

    private fun refreshHolidayCountdownViews(root: View?) {
        traverseViews(root) { view ->
            if (view is HolidayCountdownView) {
                view.refreshLocalizedDisplay()
            }
        }
    }

    private fun refreshOtherSettingsComponents(root: View?) {
        traverseViews(root) { view ->
            if (view is OtherSettingsComponent) {
                view.refreshLocalizedDisplay()
            }
        }
    }

    /**
     * Breadth-first walk that includes the root itself. A null root visits nothing, and each
     * caller walks the whole tree again.
     */
    private fun traverseViews(root: View?, visit: (View) -> Unit) {
        if (root == null) return
        val queue = ArrayDeque<View>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            visit(view)
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    queue.add(view.getChildAt(i))
                }
            }
        }
    }
}
