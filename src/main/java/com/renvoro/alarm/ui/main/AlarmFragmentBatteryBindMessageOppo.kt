package com.renvoro.alarm.ui.main

import android.view.View
import com.renvoro.alarm.ui.common.PermissionGuideUiHelper

internal class AlarmFragmentBatteryBindMessageOppo(
    private val fragment: AlarmFragment,
    private val message: String
) : (View) -> Unit {
    override fun invoke(dialogView: View) {
        // Same binding as the Huawei message: quoted phrases emphasised, context required attached.
        PermissionGuideUiHelper.bindMessage(
            context = fragment.requireContext(),
            dialogView = dialogView,
            message = message,
            innerQuoteHighlight = true
        )
    }
}
