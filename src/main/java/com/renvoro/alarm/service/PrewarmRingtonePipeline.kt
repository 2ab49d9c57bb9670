/*
 * Warms up ringtone playback for the soonest upcoming alarm by preparing a muted MediaPlayer and
 * then discarding it. invoke loads enabled alarms on the IO dispatcher, picks the one with the
 * earliest future trigger time, and resolves its playback type and source. Any failure is logged
 * and swallowed, and a created probe player is released whether or not preparation succeeded.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.utils.AlarmRingAudioHelper
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.RingThemePreferences
import kotlinx.coroutines.Dispatchers

internal class PrewarmRingtonePipeline(
    private val service: UnifiedAlarmService,
) {
    operator fun invoke() {
        var probe: android.media.MediaPlayer? = null
        try {
            val now = System.currentTimeMillis()
            // runBlocking holds the calling thread until the IO-dispatched repository read
            // finishes.
            val alarms = kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                service.alarmRepository.getEnabledAlarms()
            }
            // Alarms with no next time or a past one are dropped; e.g. candidates at now+5 min and
            // now+1 min yield the latter, and none left ends the prewarm.
            val next = alarms
                .mapNotNull { a -> AlarmScheduler.getNextAlarmTime(a)?.let { a to it } }
                .filter { it.second > now }
                .minByOrNull { it.second }
                ?.first ?: return
            val resolved = RingThemePreferences.resolveAlarmRingPlayback(
                service.applicationContext,
                next,
            ) ?: return
            // 播放类型 2 不做预加载
            if (resolved.first == RingThemePreferences.RINGTONE_TYPE_TTS) return
            LogUtils.d(
                service.TAG,
                "[响铃预热] 开始预加载铃声 type=${resolved.first} path=${resolved.second}",
            )
            val ctx = service.applicationContext
            probe = android.media.MediaPlayer()
            probe.apply {
                AlarmRingAudioHelper.configureMediaPlayer(this)
                AlarmRingAudioHelper.setRingtoneDataSource(ctx, this, resolved.first, resolved.second)
                // Zero volume keeps the preparation inaudible.
                setVolume(0f, 0f)
                prepare()
            }
            LogUtils.d(service.TAG, "[响铃预热] 铃声解密与音频通道预热完成")
        } catch (e: Exception) {
            LogUtils.w(service.TAG, "[响铃预热] 预加载失败（不影响正式响铃）: ${e.message}")
        } finally {
            try {
                // Runs even after a failed prepare; an error while releasing is ignored.
                probe?.release()
            } catch (_: Exception) {
            }
        }
    }
}
