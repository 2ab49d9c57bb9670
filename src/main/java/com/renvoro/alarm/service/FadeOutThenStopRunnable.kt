/*
 * A delayed task that lowers the ringing volume linearly over time and then stops the ringing
 * audio.
 */
package com.renvoro.alarm.service

/**
 * 淡出音量，结束后停止响铃音频的延迟任务。
 *
 * 每 100ms 按已过时间线性降低音量，直到淡出完成或响铃已停止。
 */
class FadeOutThenStopRunnable(
    private val fadeStart: Long,
    private val durationMs: Long,
    private val startVol: Float,
    private val service: UnifiedAlarmService
) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        // Progress is the elapsed time divided by the duration, kept within 0..1. With startVol
        // 0.8, durationMs 2000 and 500ms elapsed, p is 0.25 and the volume is 0.6.
        val p = ((now - fadeStart).toFloat() / durationMs).coerceIn(0f, 1f)
        val vol = (startVol * (1f - p)).coerceIn(0f, 1f)
        service.currentPlayerVolume = vol
        try { service.mediaPlayer?.setVolume(vol, vol) } catch (_: Exception) {
            // mediaPlayer 可能已释放：忽略异常
        }
        // Ends as soon as ringing has stopped, even partway through the fade.
        if (p < 1f && service.isRingingNow) {
            service.handler.postDelayed(this, 100)
        } else {
            service.stopRingingAudio()
        }
    }
}
