/*
 * Plays voice clips from the voices asset folder in order and reports completion once. Clip bytes
 * are read through AssetDecryptor on a worker thread, and a SeamlessVoicePlayer is then built on a
 * dedicated HandlerThread. A generation counter ties each request to its callbacks: stop() bumps
 * it so that stale reads or finish events are dropped, and release() also quits the thread.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.HandlerThread

/**
 * 电量播报顺序播放器。
 *
 * 使用 [SeamlessVoicePlayer] 在独立播放线程上顺序播放语音片段，结束时统一回调。
 */
class BatteryVoicePlayer(context: Context) {

    private val appContext = context.applicationContext
    private val voiceDir = "voices"
    private val playbackThread = HandlerThread("BatteryVoicePlayback").apply { start() }
    private val playbackHandler = Handler(playbackThread.looper)

    private var seamlessPlayer: SeamlessVoicePlayer? = null
    private var onCompleteCallback: (() -> Unit)? = null

    @Volatile
    private var released = false

    @Volatile
    private var generation = 0

    /**
     * Any running sequence is stopped first. On a released player or an empty list the callback
     * runs at once on the caller's thread; otherwise it is invoked through finish().
     */
    fun playSequence(files: List<String>, onComplete: (() -> Unit)? = null) {
        if (released) {
            onComplete?.invoke()
            return
        }
        stop()

        if (files.isEmpty()) {
            onComplete?.invoke()
            return
        }
        onCompleteCallback = onComplete
        // This is captured after stop() has bumped generation, so any later stop or playSequence
        // makes it stale.
        val gen = generation

        // Decode files off the calling thread.
        Thread {
            // Clips that fail to read are skipped, so three names with one missing play as two
            // clips.
            val bytesList = files.mapNotNull { fileName ->
                try {
                    AssetDecryptor.open(appContext, "$voiceDir/$fileName").use { it.readBytes() }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "读取电量语音失败: $fileName", e)
                    null
                }
            }
            playbackHandler.post {
                if (gen != generation) return@post
                if (released) {
                    finish()
                    return@post
                }
                if (bytesList.isEmpty()) {
                    finish()
                    return@post
                }
                val player = SeamlessVoicePlayer(
                    context = appContext,
                    handler = playbackHandler,
                    audioAttrsConfigurator = { mp ->
                        mp.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build()
                        )
                    },
                    onFinish = { if (gen == generation) finish() },
                    headerWaitMs = 80,
                    tailTimeoutMs = 80,
                )
                seamlessPlayer = player
                player.play(bytesList)
            }
        }.start()
    }

    fun stop() {
        generation++
        onCompleteCallback = null
        seamlessPlayer?.release()
        seamlessPlayer = null
    }

    fun release() {
        released = true
        stop()
        // quitSafely still runs tasks already posted. Those tasks see they are superseded and do
        // nothing.
        playbackThread.quitSafely()
    }

    private fun finish() {
        seamlessPlayer = null
        // The callback is cleared before it runs, so a second finish for the same request cannot
        // fire it twice.
        val cb = onCompleteCallback
        onCompleteCallback = null
        cb?.invoke()
    }

    companion object {
        private const val TAG = "BatteryVoicePlayer"
    }
}
