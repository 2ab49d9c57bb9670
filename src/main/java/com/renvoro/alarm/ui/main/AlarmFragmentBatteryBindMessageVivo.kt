/*
 * Binds the battery-guide message into the dialog view for the fragment. It highlights exactly the
 * four quoted setting names listed below, rather than using inner-quote highlighting.
 */
package com.renvoro.alarm.ui.main

import android.view.View
import com.renvoro.alarm.ui.common.PermissionGuideUiHelper

internal class AlarmFragmentBatteryBindMessageVivo(
    private val fragment: AlarmFragment,
    private val message: String
) : (View) -> Unit {
    /**
     * requireContext throws if the fragment is detached when the dialog binds.
     */
    override fun invoke(dialogView: View) {
        // Each keyword keeps its single quotes, unlike the other binders that pass
        // highlightQuotes.
        PermissionGuideUiHelper.bindMessage(
            context = fragment.requireContext(),
            dialogView = dialogView,
            message = message,
            highlightKeys = listOf(
                "'应用详情'",
                "'后台高耗电管理'",
                "'自启动管理'",
                "'允许应用后台行为'"
            )
        )
    }
}
