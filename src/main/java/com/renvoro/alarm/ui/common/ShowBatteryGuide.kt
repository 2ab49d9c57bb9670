/*
 * Five-argument callback that shows a battery guide dialog for the activity: a message binder
 * fills the view and the primary button runs the supplied battery fallback.
 */
package com.renvoro.alarm.ui.common

import android.app.Activity

private class ShowBatteryGuide(
    private val activity: Activity,
    private val openBatteryFallback: () -> Unit
) : (String, Int, String, List<String>?, Boolean) -> Unit {
    override fun invoke(
        title: String,
        layoutRes: Int,
        message: String,
        highlightKeys: List<String>?,
        useInnerQuoteHighlight: Boolean
    ) {
        // Each call builds a new binder and fallback wrapper, and takes both the context and the
        // layout inflater from the same activity.
        PermissionGuideDialog.show(
            context = activity,
            inflater = activity.layoutInflater,
            title = title,
            layoutRes = layoutRes,
            onBindView = BindBatteryGuideMessage(
                activity = activity,
                message = message,
                highlightKeys = highlightKeys,
                innerQuoteHighlight = useInnerQuoteHighlight
            ),
            onPrimaryAction = BatteryGuideFallback(openBatteryFallback)
        )
    }
}
