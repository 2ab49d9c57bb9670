/*
 * Drives the device vibrator for a fixed number of seconds as an on/off pulse pattern, played once
 * with no repeat. `start` first cancels any earlier vibration. It then gets the vibrator through
 * `VibratorManager` on Android 12 and up, or through the older service otherwise. On API 26 and up
 * it builds a waveform with amplitudes; on older systems it builds a timing-only pattern. The
 * single shared field `activeVibrator` lets `cancel` stop whatever `start` began, so only one
 * vibration is tracked at a time.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** 电话振动：按给定时长循环振动（600ms 振动 + 600ms 暂停） */
object PhoneVibrationHelper {

    /**
     * Holds the vibrator that is currently playing. It is set only after a vibrator is found and
     * supports vibration, and it is cleared on cancel or when starting fails.
     */
    private var activeVibrator: Vibrator? = null

    /**
     * @param durationSeconds 振动总时长（整数秒，最少 1 秒）
     */
    fun start(context: Context, durationSeconds: Int, contextTag: String = "响铃") {
        // Stops and forgets any previous pattern, so a second `start` replaces the first instead
        // of overlapping it.
        cancel()
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: run {
                LogUtils.w("PhoneVibrationHelper", "$contextTag：无法获取 Vibrator 服务")
                return
            }

            if (!vibrator.hasVibrator()) {
                LogUtils.w("PhoneVibrationHelper", "$contextTag：设备不支持振动")
                return
            }
            activeVibrator = vibrator

            // The duration is clamped to at least 1 second, so zero or negative input still gives
            // 1000 ms.
            val totalMs = (durationSeconds.coerceAtLeast(1) * 1000).toLong()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pattern = ArrayList<Long>()
                val amplitudes = ArrayList<Int>()
                val cycleMs = Constants.PHONE_VIBRATION_CYCLE_DURATION // 600ms振动 + 600ms暂停
                // Splits the total into whole cycles plus a leftover. With a 1200 ms cycle (600 ms
                // on, 600 ms off), 5 s gives 4 cycles and 200 ms left over.
                val fullCycles = (totalMs / cycleMs).toInt()
                val remainingTime = totalMs % cycleMs
                
                for (i in 0 until fullCycles) {
                    pattern.add(Constants.PHONE_VIBRATION_PATTERN_DURATION) // 振动
                    amplitudes.add(VibrationEffect.DEFAULT_AMPLITUDE)
                    pattern.add(Constants.PHONE_VIBRATION_PAUSE_DURATION) // 暂停
                    amplitudes.add(0)
                }
                
                // The leftover is capped at one vibration length. With a 1200 ms cycle, 7 s leaves
                // 1000 ms, which becomes 600 ms on and 400 ms at amplitude 0. The 200 ms leftover
                // from 5 s becomes a single 200 ms vibration.
                if (remainingTime > 0) {
                    if (remainingTime >= Constants.PHONE_VIBRATION_PATTERN_DURATION) {
                        pattern.add(Constants.PHONE_VIBRATION_PATTERN_DURATION)
                        amplitudes.add(VibrationEffect.DEFAULT_AMPLITUDE)
                        val restTime = remainingTime - Constants.PHONE_VIBRATION_PATTERN_DURATION
                        if (restTime > 0) {
                            pattern.add(restTime)
                            amplitudes.add(0)
                        }
                    } else {
                        pattern.add(remainingTime)
                        amplitudes.add(VibrationEffect.DEFAULT_AMPLITUDE)
                    }
                }
                
                // Each timing entry is paired with the amplitude at the same index, and amplitude
                // 0 means the motor is off. Repeat index -1 plays the waveform once.
                val effect = VibrationEffect.createWaveform(
                    pattern.toLongArray(),
                    amplitudes.toIntArray(),
                    -1
                )
                vibrator.vibrate(effect)
                LogUtils.d(
                    "PhoneVibrationHelper",
                    "$contextTag：开始电话振动 ${durationSeconds}秒 (${fullCycles}个完整周期)"
                )
            } else {
                val pattern = ArrayList<Long>()
                // In the legacy pattern, entries after the delay alternate on and off. Because of
                // that, the leftover added below always lands on an "on" slot and vibrates for its
                // full length.
                pattern.add(0L) // 旧 API 首项为起始延迟
                val cycleMs = Constants.PHONE_VIBRATION_CYCLE_DURATION
                val fullCycles = (totalMs / cycleMs).toInt()
                val remainingTime = totalMs % cycleMs
                
                for (i in 0 until fullCycles) {
                    pattern.add(Constants.PHONE_VIBRATION_PATTERN_DURATION)
                    pattern.add(Constants.PHONE_VIBRATION_PAUSE_DURATION)
                }
                if (remainingTime > 0) {
                    pattern.add(remainingTime)
                }
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern.toLongArray(), -1)
                LogUtils.d(
                    "PhoneVibrationHelper",
                    "$contextTag：开始电话振动 ${durationSeconds}秒 (旧 API)"
                )
            }
        } catch (e: Exception) {
            // Any failure leaves no vibrator recorded, so a later `cancel` has nothing to stop.
            LogUtils.e("PhoneVibrationHelper", "$contextTag：启动振动失败", e)
            activeVibrator = null
        }
    }

    /**
     * `finally` clears the reference even if the system cancel throws, so a failed cancel is not
     * retried.
     */
    fun cancel() {
        try {
            activeVibrator?.cancel()
        } catch (e: Exception) {
            LogUtils.e("PhoneVibrationHelper", "停止振动失败", e)
        } finally {
            activeVibrator = null
        }
    }
}
