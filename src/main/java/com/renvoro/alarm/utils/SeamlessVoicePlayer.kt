/*
 * Plays a list of in-memory audio clips one after another, using a current MediaPlayer and a
 * prepared next one. play resets state, bumps generation, prepares the first two clips and starts
 * after startDelayMs; each completion moves next into current and prepares the clip after it.
 * Without a gap or crossfade the platform chains the two players. Otherwise timers posted on
 * handler start the next clip, and a crossfade fades the old one out. Every callback carries the
 * generation it was created under and does nothing once play or release has moved it on.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler

/**
 * 双轨无缝语音播放器：把多段 WAV（内存字节）按顺序连续播放。
 *
 * 两个 MediaPlayer 交替使用：当前段播放时下一段已准备好，
 * 无间隔时通过 [MediaPlayer.setNextMediaPlayer] 由系统无缝衔接；
 * 设了段间隔或交叉淡化时由 [handler] 定时启动下一段。
 * 全部播完（或最后一段超时未回调完成）后在 [handler] 线程回调一次结束回调。
 * 所有播放器操作都在 [handler] 所在线程执行。
 */
class SeamlessVoicePlayer private constructor(
    context: Context,
    private val handler: Handler,
    private val configureAttributes: (MediaPlayer) -> Unit,
    private val onDone: () -> Unit,
    /** 首段准备好后等待输出通道打开的时间，避免首字被截 */
    private val startDelayMs: Long,
    /** 最后一段按时长应结束后，再等多久仍未收到完成回调即视为结束 */
    private val tailTimeoutMs: Long,
    /** 段与段之间的静音间隔 */
    private val gapMs: Long,
    /** 相邻两段的交叉淡化时长 */
    private val crossfadeMs: Long,
) {

    /** 电量播报用法：首段等待 [headerWaitMs]，末段超时 [tailTimeoutMs]。 */
    constructor(
        context: Context,
        handler: Handler,
        audioAttrsConfigurator: (MediaPlayer) -> Unit,
        onFinish: () -> Unit,
        headerWaitMs: Int = 80,
        tailTimeoutMs: Int = 80,
    ) : this(context, handler, audioAttrsConfigurator, onFinish, headerWaitMs.toLong(), tailTimeoutMs.toLong(), 0L, 0L)

    /** 倒数语音用法：段间隔 [interSegmentDelayMs]，交叉淡化 [crossfadeMs]。 */
    constructor(
        context: Context,
        handler: Handler,
        setAudioAttributes: (MediaPlayer) -> Unit,
        onComplete: () -> Unit,
        interSegmentDelayMs: Long = 0L,
        crossfadeMs: Long = 0L,
    ) : this(context, handler, setAudioAttributes, onComplete, 0L, DEFAULT_TAIL_TIMEOUT_MS, interSegmentDelayMs, crossfadeMs)

    private val appContext = context.applicationContext
    /**
     * Replaced on the handler thread by play; currentIndex and the logged indexes are positions in
     * this list.
     */
    private var segments: List<ByteArray> = emptyList()
    private var current: MediaPlayer? = null
    private var next: MediaPlayer? = null
    /**
     * -1 when nothing is loaded; releasePlayers resets it.
     */
    private var currentIndex = -1

    /** Each play/release bumps this, so callbacks of an older run do nothing. */
    @Volatile
    private var generation = 0
    /**
     * True when idle and after finish or release; finish and onSegmentCompleted return early while
     * it is set, so onDone runs at most once per run.
     */
    @Volatile
    private var finished = true
    /**
     * Outgoing players still fading after a crossfade, kept so releasePlayers can stop them; their
     * own completion releases them.
     */
    private val fading = mutableListOf<MediaPlayer>()

    fun play(list: List<ByteArray>) {
        handler.post {
            // Any run in progress is torn down before the new generation is taken, so its players
            // cannot keep sounding.
            releasePlayers()
            // The increment is locked because release may bump generation from another thread.
            val gen = synchronized(this) { ++generation }
            segments = list
            finished = false
            // An empty list still calls onDone, at once, on the handler thread.
            if (list.isEmpty()) {
                finish(gen)
                return@post
            }
            val first = prepareSegment(0, gen)
            if (first == null) {
                // A segment that cannot be prepared is skipped, as if it had played.
                advanceFrom(1, gen)
                return@post
            }
            current = first
            currentIndex = 0
            prepareNext(gen)
            // The generation check drops this delayed start if play or release came in during the
            // wait.
            handler.postDelayed({ if (gen == generation) startCurrent(gen) }, startDelayMs)
        }
    }

    fun release() {
        // Runs on the caller's thread too: bumping the generation stops pending callbacks at once.
        synchronized(this) { generation++ }
        // Setting finished stops a late finish from calling onDone after release.
        finished = true
        // On the handler thread the players are freed at once; from any other thread the work is
        // posted, so the players are only touched on the handler thread.
        if (handler.looper.thread == Thread.currentThread()) {
            releasePlayers()
        } else {
            handler.post { releasePlayers() }
        }
    }

    private fun prepareSegment(index: Int, gen: Int): MediaPlayer? {
        // An out-of-range index returns null, which callers treat as no further clip, e.g. when
        // preparing past the last one.
        if (index !in segments.indices) return null
        val player = MediaPlayer()
        return try {
            player.apply {
                configureAttributes(this)
                setDataSource(ByteArrayMediaDataSource(segments[index]))
                // Listener calls are reposted to the handler so all state changes stay on its
                // thread; the captured gen ties them to this run.
                setOnCompletionListener { mp -> handler.post { onSegmentCompleted(mp, gen) } }
                setOnErrorListener { mp, what, extra ->
                    LogUtils.e(TAG, "语音片段播放出错 index=$index what=$what extra=$extra")
                    handler.post { onSegmentCompleted(mp, gen) }
                    // Returning true marks the error as handled; the error is then treated like a
                    // completion so playback moves on.
                    true
                }
                // prepare is synchronous, so it blocks the handler thread while it runs.
                prepare()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "准备语音片段失败 index=$index", e)
            try { player.release() } catch (_: Exception) { }
            null
        }
    }

    private fun prepareNext(gen: Int) {
        val n = prepareSegment(currentIndex + 1, gen)
        next = n
        // Chaining is used only with no gap and no crossfade; when it fails, onSegmentCompleted
        // starts the next clip instead.
        if (n != null && gapMs <= 0L && crossfadeMs <= 0L) {
            try {
                current?.setNextMediaPlayer(n)
            } catch (e: Exception) {
                LogUtils.w(TAG, "setNextMediaPlayer 失败，改为完成后启动: ${e.message}")
            }
        }
    }

    private fun startCurrent(gen: Int) {
        val mp = current ?: return
        try {
            mp.start()
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动语音片段失败 index=$currentIndex", e)
            // A clip that fails to start is treated as completed, so playback moves to the next
            // one.
            onSegmentCompleted(mp, gen)
            return
        }
        armTimers(mp, currentIndex, gen)
    }

    /** Crossfade start of the next segment, and the tail timeout of the last one. */
    private fun armTimers(mp: MediaPlayer, index: Int, gen: Int) {
        val duration = try { mp.duration.toLong() } catch (_: Exception) { -1L }
        // An unknown or zero duration arms no timers, so that clip gets neither a crossfade nor a
        // tail timeout.
        if (duration <= 0L) return
        // For example, a 1000 ms clip with a 150 ms crossfade starts the next clip at 850 ms; a
        // clip shorter than the fade starts it at once.
        if (crossfadeMs > 0L && index < segments.size - 1) {
            handler.postDelayed({
                if (gen != generation || current !== mp) return@postDelayed
                startNextWithCrossfade(mp, gen)
            }, (duration - crossfadeMs).coerceAtLeast(0L))
        }
        // The last clip also gets a timeout at its duration plus tailTimeoutMs, e.g. 1000 + 200 =
        // 1200 ms with the default, so the run still ends if no completion arrives.
        if (index == segments.size - 1) {
            handler.postDelayed({
                if (gen != generation || current !== mp || finished) return@postDelayed
                LogUtils.w(TAG, "末段超时未回调完成，视为播放结束")
                onSegmentCompleted(mp, gen)
            }, duration + tailTimeoutMs)
        }
    }

    private fun startNextWithCrossfade(outgoing: MediaPlayer, gen: Int) {
        val incoming = next ?: return
        next = null
        // The outgoing player keeps playing from the fading list until its own completion arrives.
        fading.add(outgoing)
        current = incoming
        currentIndex++
        try {
            // The incoming clip starts silent and the fade runnable raises its volume.
            incoming.setVolume(0f, 0f)
            incoming.start()
        } catch (e: Exception) {
            LogUtils.e(TAG, "交叉淡化启动下一段失败", e)
        }
        val fadeStart = System.currentTimeMillis()
        val fade = object : Runnable {
            override fun run() {
                if (gen != generation) return
                // Progress p runs from 0 to 1 over crossfadeMs, e.g. 75 ms into a 150 ms fade
                // gives 0.5 in and 0.5 out; it repeats every 20 ms until it reaches 1.
                val p = ((System.currentTimeMillis() - fadeStart).toFloat() / crossfadeMs).coerceIn(0f, 1f)
                try { incoming.setVolume(p, p) } catch (_: Exception) { }
                try { outgoing.setVolume(1f - p, 1f - p) } catch (_: Exception) { }
                if (p < 1f) handler.postDelayed(this, 20L)
            }
        }
        handler.post(fade)
        armTimers(incoming, currentIndex, gen)
        // The next clip is prepared only after currentIndex has advanced, so it is the one after
        // the incoming clip.
        prepareNext(gen)
    }

    private fun onSegmentCompleted(mp: MediaPlayer, gen: Int) {
        if (gen != generation || finished) return
        // An identity comparison tells a faded-out outgoing player apart from the current one.
        if (mp !== current) {
            // An outgoing crossfaded player has ended; the next one is already current.
            fading.remove(mp)
            try { mp.release() } catch (_: Exception) { }
            return
        }
        val index = currentIndex
        val n = next
        try { mp.release() } catch (_: Exception) { }
        current = null
        // With no prepared next clip, advanceFrom searches onward, skipping clips that fail to
        // prepare, or finishes.
        if (n == null) {
            advanceFrom(index + 1, gen)
            return
        }
        next = null
        current = n
        currentIndex = index + 1
        if (gapMs <= 0L && crossfadeMs <= 0L) {
            // setNextMediaPlayer has already started it; start it here if that did not happen.
            try { if (!n.isPlaying) n.start() } catch (_: Exception) { }
            armTimers(n, currentIndex, gen)
            prepareNext(gen)
        } else {
            // With a gap or crossfade, the following clip is prepared first, and this one then
            // starts after gapMs.
            prepareNext(gen)
            handler.postDelayed({ if (gen == generation) startCurrent(gen) }, gapMs)
        }
    }

    /** Finds the next segment from [from] that can be prepared and starts it, or finishes. */
    private fun advanceFrom(from: Int, gen: Int) {
        var i = from
        while (i < segments.size) {
            val mp = prepareSegment(i, gen)
            if (mp != null) {
                current = mp
                currentIndex = i
                prepareNext(gen)
                // gapMs also applies after skipped clips, including when the first clip could not
                // be prepared.
                handler.postDelayed({ if (gen == generation) startCurrent(gen) }, gapMs.coerceAtLeast(0L))
                return
            }
            i++
        }
        finish(gen)
    }

    private fun finish(gen: Int) {
        // Only a run's own generation can finish it, and only once.
        if (gen != generation || finished) return
        finished = true
        releasePlayers()
        try {
            // onDone errors are caught and logged so they do not escape into the handler's message
            // loop.
            onDone()
        } catch (e: Exception) {
            LogUtils.e(TAG, "结束回调异常", e)
        }
    }

    private fun releasePlayers() {
        current?.let { mp ->
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) { }
            try { mp.release() } catch (_: Exception) { }
        }
        // The prepared next player may not have started, so it is released without a stop.
        next?.let { mp -> try { mp.release() } catch (_: Exception) { } }
        fading.forEach { mp ->
            try { if (mp.isPlaying) mp.stop() } catch (_: Exception) { }
            try { mp.release() } catch (_: Exception) { }
        }
        fading.clear()
        current = null
        next = null
        currentIndex = -1
    }

    companion object {
        private const val TAG = "SeamlessVoicePlayer"
        private const val DEFAULT_TAIL_TIMEOUT_MS = 200L
    }
}
