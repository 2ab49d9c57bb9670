/*
 * Makes an activity draw edge-to-edge: the status bar turns transparent, the navigation bar takes
 * the given color resource, and icon contrast is set separately for each bar.
 */
package com.renvoro.alarm.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renvoro.alarm.R

object ImmersiveSystemBars {
    fun enable(
        activity: Activity,
        lightStatusBars: Boolean = true,
        lightNavigationBars: Boolean = true,
        navigationBarColorRes: Int = R.color.white
    ) {
        activity.window.statusBarColor = Color.TRANSPARENT
        activity.window.navigationBarColor =
            ContextCompat.getColor(activity, navigationBarColorRes)

        // Turns off decor fitting so content lays out behind the status and navigation bars;
        // screens must then handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val insetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // A value of true requests dark icons, which suit a light bar background.
        insetsController.isAppearanceLightStatusBars = lightStatusBars
        insetsController.isAppearanceLightNavigationBars = lightNavigationBars
    }
}
