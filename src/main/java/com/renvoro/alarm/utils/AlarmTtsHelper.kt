/*
 * Speaks alarm text through one process-wide TextToSpeech instance held by a singleton object,
 * either once, once with timed repeats, or in a loop until stop(). ensureTtsEngine creates the
 * engine asynchronously and arms a 4-second main-looper timeout that discards it if onInit never
 * arrives. Callers that find the engine not yet ready poll every 100 ms on the same handler for
 * about that long, then report failure. Repetition is driven from each utterance listener's
 * onDone, which posts the next speak after the configured interval while the shared looping flag
 * stays true. stop() clears that flag and halts speech but keeps the engine, while release() shuts
 * the engine down; the settings overloads read rate, pitch and interval from AlarmPreferences and
 * fall back to default AlarmSettings on any exception.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.data.model.AlarmSettings
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * TTS语音播报辅助类。
 * 基于 Android 系统内置 TTS 引擎，在闹钟响铃时朗读文本。
 * 提供循环朗读能力，直到调用 stop() 停止。
 *
 * 策略：单例TTS引擎 + 预热 + 就绪即用。
 */
object AlarmTtsHelper {

    private const val TAG = "AlarmTtsHelper"

    /** 单进程单例TTS引擎，避免每次朗读重新初始化TextToSpeech */
    @Volatile
    private var ttsEngine: TextToSpeech? = null
    /**
     * Set true only at the end of a successful onInit and cleared wherever the engine is
     * discarded; the instance exists before onInit runs, so callers check this flag together with
     * ttsEngine != null before speaking.
     */
    private val ttsEngineReady = AtomicBoolean(false)
    /**
     * Main-looper handler that runs the init timeout, the readiness polls and every delayed
     * repeat, so these are serialized with one another; onDone callbacks reach it through
     * postDelayed.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 循环朗读标记 */
    private val looping = AtomicBoolean(false)

    /**
     * 检测并必要时预热TTS引擎（确保单例存在且已发起 onInit 初始化）。
     * 采用“冷启动容错”策略：
     * - 用 PackageManager.queryIntentServices(ACTION_TTS_SERVICE) 探测首个可用TTS引擎，作为首选引擎；
     * - 在 TextToSpeech(...) 的 OnInitListener 中检查返回的 status，非 SUCCESS 时释放实例；
     * - 引入初始化超时（4s）：若未能回调，释放实例，后续由轮询+有界超时终结，决不挂死。
     */
    private fun ensureTtsEngine(context: Context) {
        // Returns at once while any instance exists, even one whose onInit is still pending, so
        // repeated calls during initialization do not start a second engine.
        if (ttsEngine != null) return
        try {
            val appContext = context.applicationContext

            // 先用 queryIntentServices(ACTION_TTS_SERVICE) 探测可用TTS引擎；
            // 若无或探测失败，则使用系统默认引擎继续初始化（由 OnInitListener 的 status 决定结果）。
            var preferredEngine: String? = null
            // A probe failure is only logged; preferredEngine stays null and the system default
            // engine is constructed instead.
            try {
                val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
                val engines = appContext.packageManager.queryIntentServices(ttsIntent, 0)
                // The first resolved service's package becomes the engine; with several engines
                // installed, the choice follows the order the package manager returns.
                preferredEngine = engines.firstOrNull()?.serviceInfo?.packageName
            } catch (e: Exception) {
                LogUtils.e(TAG, "探测TTS引擎失败", e)
            }

            // Cancels a timeout left over from an earlier attempt so it cannot tear down the
            // instance about to be created.
            initTimeoutRunnable?.let { handler.removeCallbacks(it) }

            // 初始化超时（4s）：若引擎长时间未回调 onInit，释放实例，后续轮询+有界超时会统一终结朗读
            val timeoutRunnable = Runnable {
                // Acts only when onInit has not reported success; a ready engine is left alone
                // even if this runnable still fires.
                if (!ttsEngineReady.get()) {
                    LogUtils.e(TAG, "TTS初始化超时(${TTS_INIT_TIMEOUT_MS}ms)未回调，释放实例")
                    try { ttsEngine?.shutdown() } catch (_: Exception) {}
                    ttsEngine = null
                    ttsEngineReady.set(false)
                }
            }
            // Stored so release() and the next ensureTtsEngine call can cancel it.
            initTimeoutRunnable = timeoutRunnable

            // 在 OnInitListener 中先移除初始化超时，再检查返回状态：成功才就绪，失败立即释放
            val onInit = TextToSpeech.OnInitListener onInit@{ status ->
                handler.removeCallbacks(timeoutRunnable)
                initTimeoutRunnable = null
                // On success the Chinese (China) locale is tried first; if its data is missing or
                // unsupported, the device default locale is set instead, and that second result is
                // not checked.
                if (status == TextToSpeech.SUCCESS) {
                    val langResult = ttsEngine?.setLanguage(Locale.CHINA)
                    val langOk = langResult != TextToSpeech.LANG_MISSING_DATA
                            && langResult != TextToSpeech.LANG_NOT_SUPPORTED
                    if (!langOk) {
                        ttsEngine?.setLanguage(Locale.getDefault())
                    }
                    // Rate and pitch start neutral here; doSpeak and doSpeakLooping set their own
                    // values before every utterance.
                    ttsEngine?.setSpeechRate(1.0f)
                    ttsEngine?.setPitch(1.0f)
                    // Media usage with speech content type; the speak calls also put STREAM_MUSIC
                    // into their params bundle.
                    ttsEngine?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    // Listener that only logs errors; doSpeak and doSpeakLooping each replace it
                    // with their own before speaking.
                    ttsEngine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) {}
                        @Deprecated("Override deprecated base member")
                        override fun onError(utteranceId: String?) {
                            LogUtils.e(TAG, "TTS朗读出错: $utteranceId")
                        }
                    })
                    // Set last, after language, audio attributes and listener, so a poller that
                    // sees true finds the engine fully configured.
                    ttsEngineReady.set(true)
                    LogUtils.d(TAG, "TTS初始化成功")
                } else {
                    LogUtils.e(TAG, "TTS初始化失败，status=$status")
                    // A failed init discards the instance and clears readiness so a later
                    // ensureTtsEngine call starts over from scratch.
                    try { ttsEngine?.shutdown() } catch (_: Exception) {}
                    ttsEngine = null
                    ttsEngineReady.set(false)
                }
            }
            // The onInit lambda reaches the engine through this field rather than a local, so it
            // acts on whatever instance the field holds when the callback runs.
            ttsEngine = if (!preferredEngine.isNullOrEmpty()) {
                TextToSpeech(appContext, onInit, preferredEngine)
            } else {
                TextToSpeech(appContext, onInit)
            }
            // The timeout clock starts only after construction returns; TTS_INIT_TIMEOUT_MS is
            // 4000 ms.
            handler.postDelayed(timeoutRunnable, TTS_INIT_TIMEOUT_MS)
        } catch (e: Exception) {
            // A construction error leaves no engine and no readiness, so speak callers fall into
            // polling and give up after the timeout.
            LogUtils.e(TAG, "创建TTS引擎异常", e)
            ttsEngine = null
            ttsEngineReady.set(false)
        }
    }

    /**
     * 在点击时真实检测TTS可用性：优先检查系统保存的默认语音合成引擎已安装，
     * 失败再调用 queryIntentServices 兜底。
     */
    fun checkTtsReallyAvailable(context: Context): Boolean {
        // Only inspects installed packages and services; it neither creates nor touches the shared
        // engine.
        val available = isTtsReallyAvailable(context)
        LogUtils.d(TAG, "点击时真实检测TTS可用性: $available")
        return available
    }

    /**
     * 预热TTS引擎：提前完成初始化，消除首次朗读时的冷启动延迟。
     * 不返回结果、不等待就绪，仅发起初始化。
     */
    fun warmUp(context: Context) {
        try {
            // An instance that exists but is not yet ready still passes through to
            // ensureTtsEngine, which then returns immediately.
            if (ttsEngine != null && ttsEngineReady.get()) {
                LogUtils.d(TAG, "TTS引擎已就绪，无需预热")
                return
            }
            LogUtils.d(TAG, "TTS引擎预热：提前初始化以消除首次响铃冷启动延迟")
            ensureTtsEngine(context)
        } catch (e: Exception) {
            LogUtils.e(TAG, "TTS引擎预热异常", e)
        }
    }

    /**
     * 真实检测TTS可用性：读取系统保存的默认语音合成引擎 tts_default_synth 并校验其已安装；
     * 若读取失败或引擎已卸载，则回退到 queryIntentServices(ACTION_TTS_SERVICE) 兜底。
     */
    private fun isTtsReallyAvailable(context: Context): Boolean {
        // 1) 读取系统保存的默认语音合成引擎
        val defaultEngine = try {
            // Any exception while reading the secure setting becomes null and is treated as no
            // default engine.
            Settings.Secure.getString(context.contentResolver, "tts_default_synth")
        } catch (e: Exception) {
            null
        }
        if (!defaultEngine.isNullOrBlank()) {
            val installed = try {
                // getPackageInfo throws when the package is absent, so reaching true means the
                // named engine is installed.
                context.packageManager.getPackageInfo(defaultEngine, 0)
                true
            } catch (e: Exception) {
                false
            }
            // A default engine that is set but uninstalled falls through to the service query
            // rather than returning false.
            if (installed) {
                LogUtils.d(TAG, "TTS可用(默认引擎已安装): $defaultEngine")
                return true
            }
        }
        // 2) 兜底：通过 queryIntentServices 检测系统是否有TTS引擎提供服务
        return try {
            val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
            val resolveInfos = context.packageManager.queryIntentServices(ttsIntent, 0)
            // True when any package offers the TTS service action, even if no default engine is
            // recorded.
            val available = resolveInfos.isNotEmpty()
            LogUtils.d(TAG, "TTS兜底检测(可查询服务数=${resolveInfos.size}): $available")
            available
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步检查TTS引擎失败", e)
            false
        }
    }

    /**
     * 朗读一次文本。
     * @param context Context用于创建TTS引擎
     * @param text 要朗读的文本
     * @param rate 语速 (0.5 - 2.0)
     * @param pitch 语调 (0.5 - 2.0)
     * @param repeatInterval 朗读间隔（秒），0表示不重复
     * @param onResult 回调，true表示朗读开始，false表示失败
     */
    fun speakOnce(
        context: Context,
        text: String,
        rate: Float = 1.0f,
        pitch: Float = 1.0f,
        repeatInterval: Int = 0,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // Blank text reports failure synchronously and never creates or touches the engine.
        if (text.isBlank()) {
            onResult?.invoke(false)
            return
        }
        // Example: rate 3.0 becomes 2.0 and pitch 0.2 becomes 0.5; a negative interval becomes 0,
        // which means speak once with no repeats.
        val clampedRate = rate.coerceIn(0.5f, 2.0f)
        val clampedPitch = pitch.coerceIn(0.5f, 2.0f)
        val clampedInterval = repeatInterval.coerceAtLeast(0)
        // The loop flag is raised only for repeating speech; with interval 0 it keeps whatever
        // value it already had.
        if (clampedInterval > 0) looping.set(true)

        ensureTtsEngine(context)     // 确保引擎已创建或正在初始化
        // Fast path for a warmed-up engine: speak immediately on the caller's thread.
        if (ttsEngineReady.get() && ttsEngine != null) {
            doSpeak(text, clampedRate, clampedPitch, clampedInterval, onResult)
        } else {
            // Example: the first poll runs 100 ms after posting with waited = 0; the 41st poll,
            // about 4100 ms in, sees waited = 4000 and gives up, just after the init timeout would
            // have discarded a silent engine.
            var waited = 0
            val poll = object : Runnable {
                override fun run() {
                    if (ttsEngineReady.get() && ttsEngine != null) {
                        doSpeak(text, clampedRate, clampedPitch, clampedInterval, onResult)
                    } else if (waited >= TTS_INIT_TIMEOUT_MS) {
                        LogUtils.e(TAG, "TTS未就绪，放弃朗读")
                        onResult?.invoke(false)
                    } else {
                        waited += 100
                        handler.postDelayed(this, 100)
                    }
                }
            }
            handler.postDelayed(poll, 100)
        }
    }

    /**
     * 内部执行朗读
     */
    private fun doSpeak(
        text: String,
        rate: Float,
        pitch: Float,
        repeatInterval: Int,
        onResult: ((Boolean) -> Unit)?
    ) {
        // Snapshot taken once; the listener closures below also hold this snapshot, so later
        // repeats use this instance even if the field changes.
        val engine = ttsEngine
        if (engine == null) {
            onResult?.invoke(false)
            return
        }
        try {
            // Rate and pitch apply to the whole engine, so they are set right before each speak,
            // including every repeat.
            engine.setSpeechRate(rate)
            engine.setPitch(pitch)

            val params = Bundle()
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
            // The speak calls below also pass their own timestamped utterance ids.
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "alarm_tts")

            // 设置重复朗读监听器
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                // Each repeated utterance also reaches this onDone, so with repeatInterval > 0 the
                // text is spoken again repeatInterval seconds after every finish, until stop()
                // clears the looping flag.
                override fun onDone(utteranceId: String?) {
                    // 如果是重复朗读模式，朗读完成后按间隔再朗读
                    if (repeatInterval > 0 && looping.get()) {
                        // The flag is checked again when the delay expires, so stop() during the
                        // wait cancels the pending repeat; example: repeatInterval 5 posts the
                        // repeat 5000 ms after each finish.
                        handler.postDelayed({
                            if (!looping.get()) return@postDelayed
                            try {
                                engine.setSpeechRate(rate)
                                engine.setPitch(pitch)
                                // QUEUE_FLUSH drops anything still queued on the shared engine
                                // before the repeat starts.
                                engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "alarm_tts_repeat_${System.currentTimeMillis()}")
                                LogUtils.d(TAG, "TTS重复朗读(间隔${repeatInterval}s): $text")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "TTS重复朗读异常", e)
                            }
                        }, repeatInterval * 1000L)
                    }
                }

                @Deprecated("Override deprecated base member")
                override fun onError(utteranceId: String?) {
                    LogUtils.e(TAG, "TTS朗读出错: $utteranceId")
                }
            })

            engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "alarm_tts_${System.currentTimeMillis()}")
            LogUtils.d(TAG, "开始TTS朗读: $text (语速=$rate, 语调=$pitch, 间隔=$repeatInterval)")
            // Success is reported once speak has been called; it does not wait for audio to start
            // or for onStart.
            onResult?.invoke(true)
        } catch (e: Exception) {
            LogUtils.e(TAG, "TTS朗读异常", e)
            onResult?.invoke(false)
        }
    }

    /**
     * 循环朗读文本，直到调用 stop() 停止。
     * 朗读模式：每次播报间隔由朗读间隔配置设定（0=不间隔，连续播报）。
     * @param context Context用于创建TTS引擎
     * @param text 要朗读的文本
     * @param rate 语速 (0.5 - 2.0)
     * @param pitch 语调 (0.5 - 2.0)
     * @param repeatInterval 播报间隔（秒），0表示连续不间隔
     * @param onResult 回调，true表示朗读开始，false表示失败
     */
    fun speakLooping(
        context: Context,
        text: String,
        rate: Float = 1.0f,
        pitch: Float = 1.0f,
        repeatInterval: Int = 0,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        if (text.isBlank()) {
            onResult?.invoke(false)
            return
        }
        val clampedRate = rate.coerceIn(0.5f, 2.0f)
        val clampedPitch = pitch.coerceIn(0.5f, 2.0f)
        val clampedInterval = repeatInterval.coerceAtLeast(0)

        // Raised before any waiting so stop() during initialization makes the next poll return
        // silently, without invoking onResult.
        looping.set(true)
        ensureTtsEngine(context)     // 确保引擎已创建或正在初始化
        if (ttsEngineReady.get() && ttsEngine != null) {
            doSpeakLooping(text, clampedRate, clampedPitch, clampedInterval, onResult)
        } else {
            var waited = 0
            val poll = object : Runnable {
                override fun run() {
                    if (!looping.get()) return
                    if (ttsEngineReady.get() && ttsEngine != null) {
                        doSpeakLooping(text, clampedRate, clampedPitch, clampedInterval, onResult)
                    } else if (waited >= TTS_INIT_TIMEOUT_MS) {
                        LogUtils.e(TAG, "TTS未就绪，放弃循环朗读")
                        // Giving up clears the loop flag as well as reporting failure, so the run
                        // ends in a stopped state.
                        looping.set(false)
                        onResult?.invoke(false)
                    } else {
                        waited += 100
                        handler.postDelayed(this, 100)
                    }
                }
            }
            handler.postDelayed(poll, 100)
        }
    }

    /**
     * 内部执行循环朗读：循环播报直到 looping=false。
     * 每次播报完成后，按 repeatInterval（秒）决定下一次播报前的间隔；
     * repeatInterval=0 表示上一批播完立刻开始下一批。
     */
    private fun doSpeakLooping(
        text: String,
        rate: Float,
        pitch: Float,
        repeatInterval: Int,
        onResult: ((Boolean) -> Unit)?
    ) {
        val engine = ttsEngine
        if (engine == null) {
            // Clearing the flag here makes any pending poll or repeat for this loop return early.
            looping.set(false)
            onResult?.invoke(false)
            return
        }
        try {
            val params = Bundle()
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "alarm_tts_loop")

            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                override fun onDone(utteranceId: String?) {
                    if (!looping.get()) return
                    // 每次播报间隔由朗读间隔配置决定：repeatInterval=0 时不间隔（0延迟）
                    val delay = if (repeatInterval > 0) repeatInterval * 1000L else 0L
                    handler.postDelayed({
                        // Rechecked after the delay so stop() during the gap prevents the next
                        // utterance.
                        if (!looping.get()) return@postDelayed
                        try {
                            engine.setSpeechRate(rate)
                            engine.setPitch(pitch)
                            engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "alarm_tts_loop_${System.currentTimeMillis()}")
                            LogUtils.d(TAG, "TTS循环朗读(间隔${repeatInterval}s): $text")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "TTS循环朗读异常", e)
                            // A failing repeat ends the loop; the listener stays installed but
                            // returns early on any later onDone.
                            looping.set(false)
                        }
                    }, delay)
                }

                @Deprecated("Override deprecated base member")
                override fun onError(utteranceId: String?) {
                    LogUtils.e(TAG, "TTS循环朗读出错: $utteranceId")
                }
            })

            engine.setSpeechRate(rate)
            engine.setPitch(pitch)
            // The first utterance starts here; every later one is started from onDone above.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "alarm_tts_loop_${System.currentTimeMillis()}")
            LogUtils.d(TAG, "开始TTS循环朗读: $text (语速=$rate, 语调=$pitch, 间隔=$repeatInterval)")
            // Success means speaking began; the loop keeps going until stop() or a repeat error
            // clears the flag.
            onResult?.invoke(true)
        } catch (e: Exception) {
            LogUtils.e(TAG, "TTS循环朗读异常", e)
            looping.set(false)
            onResult?.invoke(false)
        }
    }

    /**
     * 从 AlarmPreferences 读取TTS参数后，循环朗读文本（一次性读取，非Flow）。
     */
    fun speakLoopingWithSettings(
        context: Context,
        text: String,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // runBlocking holds the calling thread until the first settings value is read on the IO
        // dispatcher; any exception, including a failed read, falls back to default
        // AlarmSettings().
        val settings = try {
            runBlocking(Dispatchers.IO) {
                AlarmPreferences(context.applicationContext)
                    .alarmSettings
                    .first()
            }
        } catch (e: Exception) {
            AlarmSettings()
        }
        // speakLooping clamps the stored values, so out-of-range settings still end up within 0.5
        // to 2.0 and a non-negative interval.
        speakLooping(context, text, settings.ttsSpeechRate, settings.ttsPitch, settings.ttsRepeatInterval, onResult)
    }

    /**
     * 停止循环朗读。
     */
    fun stop() {
        // Clearing the flag first makes every pending poll, repeat and onDone return early;
        // ttsEngine.stop() then cuts the current utterance.
        looping.set(false)
        try {
            // 停止当前播报但保留引擎单例，供下次复用（无需重新初始化）
            ttsEngine?.stop()
        } catch (e: Exception) {
            // 忽略
        }
    }

    /**
     * 用已有设置朗读一次文本
     */
    fun speakWithSettings(
        context: Context,
        text: String,
        settings: AlarmSettings,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // The interval from settings flows into speakOnce, so a positive value keeps repeating
        // until stop() is called.
        speakOnce(
            context,
            text,
            settings.ttsSpeechRate,
            settings.ttsPitch,
            settings.ttsRepeatInterval,
            onResult
        )
    }

    /**
     * 从 AlarmPreferences 读取TTS参数后朗读一次（一次性读取，非Flow）。
     */
    fun speakWithSettings(
        context: Context,
        text: String,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // Blocks the caller while reading settings on the IO dispatcher; any exception falls back
        // to default AlarmSettings().
        val settings = try {
            runBlocking(Dispatchers.IO) {
                AlarmPreferences(context.applicationContext)
                    .alarmSettings
                    .first()
            }
        } catch (e: Exception) {
            AlarmSettings()
        }
        speakWithSettings(context, text, settings, onResult)
    }

    /**
     * 释放TTS资源
     */
    fun release() {
        try {
            // Cancels a pending init timeout so it cannot fire after release and act on an engine
            // created later.
            initTimeoutRunnable?.let { handler.removeCallbacks(it) }
            initTimeoutRunnable = null
            // stop precedes shutdown; any exception from either is ignored so the fields below are
            // still cleared.
            ttsEngine?.stop()
            ttsEngine?.shutdown()
        } catch (e: Exception) {
            // 忽略
        }
        // Cleared outside the try so the next ensureTtsEngine call always builds a fresh instance
        // and waits for a new onInit.
        ttsEngine = null
        ttsEngineReady.set(false)
    }

    /** TTS初始化超时(ms)：超时未回调则释放实例，后续轮询超时放弃朗读，决不挂死 */
    private const val TTS_INIT_TIMEOUT_MS = 4000L

    /** TTS初始化超时任务（正在执行的超时 Runnable，置空表示已回调或已释放） */
    private var initTimeoutRunnable: Runnable? = null
}
