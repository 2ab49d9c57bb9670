/*
 * Shows a short toast with a fixed prefix and the exception's message. A null message appears as
 * the text "null".
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast

internal class SaveFailureToast(
    private val activity: AlarmAddActivity,
    private val exception: Exception
) {
    suspend operator fun invoke() {
        Toast.makeText(activity, "保存失败: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
}
