/*
 * Acts as a callback that receives whether a TTS engine is available. It does nothing when given
 * true.
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast
import com.renvoro.alarm.R

internal class TtsEngineUnavailableHandler(private val activity: AlarmAddActivity) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            // When the engine is unavailable, the message is read from a string resource and
            // passed through cs before the short toast is shown.
            val message = activity.getString(R.string.tts_engine_unavailable)
            Toast.makeText(
                activity,
                activity.cs(message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
