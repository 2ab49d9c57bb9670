/*
 * Each run sets both player channels to the elapsed fraction of the fade window and reschedules
 * itself on the activity's handler until that fraction reaches one.
 */
package com.renvoro.alarm.ui.alarm

// Ramps the player volume from 0 to 1 over fadeInDuration, re-posting itself every 100 ms.
class PlayAlarmSoundRunnable(
    private val fadeInStart: Long,
    private val fadeInDuration: Long,
    private val activity: AlarmRingActivity
) : Runnable {
    override fun run() {
        val elapsed = System.currentTimeMillis() - fadeInStart
        // Clamped to 0..1, so 250 ms into a 1000 ms fade gives 0.25, and any run past the window
        // gives 1.
        val progress = (elapsed.toFloat() / fadeInDuration).coerceIn(0f, 1f)
        try {
            activity.mediaPlayer?.setVolume(progress, progress)
        } catch (_: Exception) {}
        if (progress < 1f) {
            // Only reposts below full volume, so the run that sets 1 is the last.
            activity.handler.postDelayed(this, 100L)
        }
    }
}
