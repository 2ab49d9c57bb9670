/*
 * Fills a permission guide dialog view in two steps: the message with the given keys highlighted,
 * then the auto-start illustration.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity
import android.view.View
import com.renvoro.alarm.utils.OemPermissionGuideImages

private class AutoStartGuide(
    private val activity: Activity,
    private val message: String,
    private val highlightKeys: List<String>
) : (View) -> Unit {
    override fun invoke(view: View) {
        PermissionGuideUiHelper.bindMessage(
            activity = activity,
            dialogView = view,
            fullMessage = message,
            highlightKeys = highlightKeys
        )
        // The images depend only on the fixed group here, not on the message or keys passed in.
        PermissionGuideUiHelper.bindIllustration(
            dialogView = view,
            group = OemPermissionGuideImages.Group.AUTO_START
        )
    }
}
