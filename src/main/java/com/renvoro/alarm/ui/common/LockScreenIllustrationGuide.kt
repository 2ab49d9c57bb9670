/*
 * Binds a lock screen guide message without passing highlight keys, then attaches the lock screen
 * illustration group to the same dialog view.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View
import com.renvoro.alarm.utils.OemPermissionGuideImages

private class LockScreenIllustrationGuide(
    private val activity: Activity,
    private val message: String
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message
        )
        // Runs after the message is bound, using only the fixed group to choose the images.
        PermissionGuideUiHelper.bindIllustration(
            dialogView = view,
            group = OemPermissionGuideImages.Group.LOCK_SCREEN
        )
    }
}
