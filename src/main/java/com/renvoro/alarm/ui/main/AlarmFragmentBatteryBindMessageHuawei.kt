/*
 * Binds a guide message into a dialog view through PermissionGuideUiHelper with quoted phrases
 * highlighted, using the fragment's context, which requireContext needs attached when invoked.
 */
package com.renvoro.alarm.ui.main

import android.view.View
import com.renvoro.alarm.ui.common.PermissionGuideUiHelper

internal class AlarmFragmentBatteryBindMessageHuawei(
    private val fragment: AlarmFragment,
    private val message: String
) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        PermissionGuideUiHelper.bindMessage(
            context = fragment.requireContext(),
            dialogView = dialogView,
            message = message,
            innerQuoteHighlight = true
        )
    }
}
