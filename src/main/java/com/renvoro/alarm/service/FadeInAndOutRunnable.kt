/*
 * Raises the player volume linearly from silence to full over a set duration. It reposts itself on
 * the service handler every 100 ms, but only while the alarm still rings.
 */
package com.renvoro.alarm.service

/**
 * 淡入声音实现，通过Runnable在小时间片识别渐变
 */
internal class FadeInAndOutRunnable(private val fadeInStart: Long, private val fadeInDuration: Long, private val service: UnifiedAlarmService) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        // Example: 500 ms into a 2000 ms fade gives 0.25. coerceIn clamps times before the start
        // to 0 and overruns to 1.
        val progress = ((now - fadeInStart).toFloat() / fadeInDuration).coerceIn(0f, 1f)
        service.currentPlayerVolume = progress

        try { service.mediaPlayer?.setVolume(progress, progress) } catch (_: Exception) { }

        if (progress < 1f && service.isRingingNow) {
            // 递归调用，引导音量渐变：每隔100ms调整一次
            service.handler.postDelayed(this, 100L)
        }
    }
}
