/*
 * Plays a spoken countdown from at most ten down to one, followed by a closing clip, with files
 * read through AssetDecryptor. playFinalCountdown reads and merges the clips on a one-off thread,
 * then posts playback to a dedicated HandlerThread. A merged WAV goes to one MediaPlayer; if
 * merging throws, the separate clips go to SeamlessVoicePlayer. A generation counter, raised by
 * every start and stop, lets stale work from an earlier call drop out. release() must be the last
 * call, since it ends the playback thread.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread

/**
 * 闹钟倒计时语音播放器。
 *
 * - playFinalCountdown(fromSec)：从 [fromSec]（1..10）播到 1，再播 sjd.wav「时间到」。
 *
 * 若传入 Activity 的 context，内部会使用 applicationContext 以避免持有 Activity 导致泄漏。
 * stop() 中只取消自身回调与释放自身 MediaPlayer，不释放外部传入的 Context。
 */
class CountdownVoicePlayer(context: Context) {

    companion object {
        private const val TAG = "CountdownVoicePlayer"
    }

    private val appContext = context.applicationContext
    private val voiceDir = "count"
    private var mediaPlayer: MediaPlayer? = null
    private var seamlessPlayer: SeamlessVoicePlayer? = null
    /**
     * Background work captures this value and abandons itself once it has moved on. For example, a
     * second playFinalCountdown while the first is still reading files raises it, so the first
     * thread returns before playing.
     */
    @Volatile private var generation = 0

    /** 专用播放线程（避免主线程解密/合并/播放造成卡顿）。 */
    private val playbackThread = HandlerThread("CountdownVoicePlayback").apply { start() }
    /**
     * Both playback paths run on this handler's thread, and SeamlessVoicePlayer is given the same
     * handler.
     */
    private val playbackHandler = Handler(playbackThread.looper)

    /** count 目录下文件名均为「数字.wav」，按参数 fromSec 决定从几开始播到 1，再播 sjd.wav（时间到）。 */
    fun playFinalCountdown(fromSec: Int) {
        // stop() already raises the generation; the extra increment then gives this call its own
        // fresh value.
        stop()
        generation++
        val gen = generation
        // Out-of-range input is clamped. fromSec 3 yields 3.wav, 2.wav, 1.wav, sjd.wav; fromSec 15
        // starts at 10; fromSec 0 or below plays only 1.wav and sjd.wav.
        val start = fromSec.coerceIn(1, 10)
        val files = (start downTo 1).map { "$it.wav" } + "sjd.wav"
        Thread {
            val bytesList = ArrayList<ByteArray>(files.size)
            // A file that fails to read is logged and skipped, so the countdown plays with that
            // clip missing instead of aborting.
            for (name in files) {
                try {
                    AssetDecryptor.open(appContext, "$voiceDir/$name").use { input ->
                        bytesList.add(input.readBytes())
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "读取倒数语音失败: $name", e)
                }
            }
            // Checked after the slow reads; this also returns when every file failed to load.
            if (gen != generation || bytesList.isEmpty()) return@Thread
            val merged = try {
                // 优先尝试合并为单一 WAV（无缝），失败则走双轨无缝播放
                WavMerger.mergeToSingleWav(bytesList)
            } catch (e: Exception) {
                LogUtils.e(TAG, "WAV 合并失败，回退双轨无缝播放", e)
                null
            }
            // Rechecked after merging, so a stop() issued during the merge drops the result.
            if (gen != generation) return@Thread
            playbackHandler.post {
                // Here this is the player instance, the same monitor that @Synchronized stop()
                // holds, so a stop cannot interleave with starting playback.
                synchronized(this) {
                    if (gen != generation) return@post
                    if (merged != null) {
                        playMerged(merged)
                    } else {
                        playSeamless(bytesList)
                    }
                }
            }
        }.start()
    }

    /**
     * Plays the merged clip from memory. prepare() blocks, which is acceptable because this runs
     * on the playback thread.
     */
    private fun playMerged(wavBytes: ByteArray) {
        try {
            val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(ByteArrayMediaDataSource(wavBytes))
                setOnCompletionListener {
                    try {
                        it.release()
                    } catch (_: Exception) { }
                    // The field is cleared only if it still holds this player, so a newer player
                    // started meanwhile is not lost.
                    if (mediaPlayer == it) mediaPlayer = null
                }
                prepare()
                start()
            }
            // The field is set as soon as the player is created, so stop() can release it.
            mediaPlayer = mp
        } catch (e: Exception) {
            LogUtils.e(TAG, "播放合并倒数语音失败", e)
            // stop() releases whatever player was already assigned and raises the generation.
            stop()
        }
    }

    private fun playSeamless(bytesList: List<ByteArray>) {
        try {
            // Fallback when merging threw: the clips play back to back with no gap and no
            // crossfade, and the field is cleared on completion.
            seamlessPlayer = SeamlessVoicePlayer(
                context = appContext,
                handler = playbackHandler,
                setAudioAttributes = { mp ->
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                },
                onComplete = { seamlessPlayer = null },
                interSegmentDelayMs = 0L,
                crossfadeMs = 0L
            ).also { it.play(bytesList) }
        } catch (e: Exception) {
            LogUtils.e(TAG, "双轨无缝播放倒数语音失败", e)
            stop()
        }
    }

    @Synchronized
    fun stop() {
        // Raising the generation first invalidates any read or merge still running for an earlier
        // call.
        generation++
        seamlessPlayer?.release()
        seamlessPlayer = null
        mediaPlayer?.let { mp ->
            try {
                // isPlaying and stop can throw on a player in a bad state; each call is guarded
                // separately so release still runs.
                if (mp.isPlaying) mp.stop()
            } catch (_: Exception) { }
            try {
                mp.release()
            } catch (_: Exception) { }
        }
        mediaPlayer = null
    }

    fun release() {
        stop()
        // quitSafely ends the playback thread, so later playback posts cannot run and the object
        // cannot play again.
        playbackThread.quitSafely()
    }
}
