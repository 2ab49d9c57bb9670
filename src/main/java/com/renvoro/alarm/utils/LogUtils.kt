/*
 * Sends tagged log calls to Logcat and, when a persisted switch allows it, appends them to one
 * file per day under the app's external files directory. initFileLog must run first: it reads the
 * switch, prepares the directory and sets fileLogReady, and until then every file write is
 * dropped. Each write picks today's file on the caller's thread, then queues the formatted line on
 * one daemon executor thread, so lines land in submission order. fileLock guards the shared date
 * formatters and the file appends. Expired files are pruned at init and again on the first write
 * of each new day.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 日志工具类
 * 
 * 功能：
 * - 控制日志输出，可以关闭调试日志
 * - 统一日志格式
 * - 防止日志洪水（Rate Limiting）
 * - 可选将日志写入本地文件（功能开关默认关闭，需用户手动开启，用于问题排查）
 * 
 * 使用建议：
 * - 关键操作（初始化、注册、错误）使用 i() 或 e()
 * - 频繁操作（轮询、状态检查）使用 dWithRateLimit() 或条件性打印
 * - 调试信息（详细流程）使用 d()
 */
object LogUtils {
    /**
     * Gates only Logcat output for d, i, w and v, whose file writes ignore it; e always prints,
     * and dWithRateLimit returns before doing anything when this is false.
     */
    private const val ENABLE_LOGS = false // 设置为false后 d/i/w/v 及限流日志不输出到 Logcat
    // 运行时文件日志总开关，默认关闭，用户手动开启后生效（用于问题排查及收集可复现日志）
    @Volatile
    var FILE_LOG_ENABLED: Boolean = false

    /**
     * 持有 Context 的初始化：从 SharedPreferences 读取开关并决定是否创建日志目录。
     * 若开关为 false 则不创建目录、不写入文件。
     */
    fun initFileLog(context: Context) {
        // 读取用户手动开启状态；未开启则保持关闭，不写入
        try {
            FILE_LOG_ENABLED = getFileLogEnabledFromPrefs(context)
        } catch (e: Exception) {
            // Any failure reading preferences leaves file logging off.
            FILE_LOG_ENABLED = false
        }
        if (!FILE_LOG_ENABLED) {
            fileLogReady.set(false)
            return
        }
        try {
            val baseDir = context.getExternalFilesDir("alarm")
            if (baseDir == null) {
                Log.w("LogUtils", "外部存储不可用，文件日志已禁用")
                // On a first call, returning here leaves logDir unset, so ensureFileForToday
                // yields null and nothing is written.
                return
            }
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                Log.w("LogUtils", "无法创建日志目录: ${baseDir.absolutePath}")
                return
            }
            // logDir is set before fileLogReady, so a writer that sees the ready flag also finds
            // the directory.
            logDir = baseDir
            fileLogReady.set(true)
            // 启动时立即清理过期日志
            cleanupOldLogs()
            // Logged after the ready flag is set, so this line can already reach the file.
            d("LogUtils", "文件日志已初始化，目录: ${baseDir.absolutePath}")
        } catch (e: Exception) {
            Log.e("LogUtils", "初始化文件日志失败", e)
        }
    }

    @Synchronized
    private fun getFileLogEnabledFromPrefs(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // 默认关闭
        return prefs.getBoolean(FILE_LOG_SWITCH_KEY, false)
    }

    /**
     * 保存日志文件写入开关到 SharedPreferences（供手动开启/关闭使用）
     */
    fun saveFileLogSwitch(context: Context, enabled: Boolean) {
        try {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // apply() persists asynchronously and returns at once; any failure is swallowed.
            prefs.edit().putBoolean(FILE_LOG_SWITCH_KEY, enabled).apply()
            // 只写持久化，不在这里改 FILE_LOG_ENABLED，由 initFileLog 从 SP 读取并决定逻辑
        } catch (_: Exception) {
        }
    }

    /**
     * 清理保留天数之前的日志（当前默认保留最近3天）。
     * 采用文件名中的日期判断（alarm-YYYYMMDD.ls），无需依赖文件修改时间。
     */
    fun cleanupOldLogs() {
        val dir = logDir ?: return
        // 仅匹配标准命名：alarm-YYYYMMDD.ls
        val datePattern = Regex("^[a-z]+-[0-9]{8}\\.ls$")
        // 旧格式命名，用于清理历史遗留文件
        val legacyPattern = Regex("^[a-z]+-[0-9a-b]+\\.ls$")
        try {
            val keepDays = Constants.FILE_LOG_KEEP_DAYS
            val cal = Calendar.getInstance()
            // Steps back keepDays-1 days. For example, with keepDays 3 the threshold is the day
            // before yesterday, so that day, yesterday and today are kept. yyyyMMdd numbers
            // compare in date order.
            cal.add(Calendar.DAY_OF_YEAR, -(keepDays - 1))
            // 删除早于“保留天数”的日志，使总保留天数恰好为 keepDays（包括今天）
            val thresholdStr = synchronized(fileLock) { dayNumFormat.format(cal.time) }
            val thresholdNum = thresholdStr.toLong()
            dir.listFiles { f ->
                f.isFile && datePattern.matches(f.name)
            }?.forEach { f ->
                val dateStr = try { f.name.removeSuffix(".ls").removePrefix("alarm-") } catch (_: Exception) { "-1" }
                val dateNum = try { dateStr.toLong() } catch (_: Exception) { -1L }
                try {
                    // The lower bound 1 excludes names whose date failed to parse (-1). Only files
                    // dated strictly before the threshold are deleted.
                    if (dateNum in 1 until thresholdNum && f.delete()) {
                        d("LogUtils", "已清理过期日志: ${f.name}")
                    }
                } catch (_: Exception) {
                    // 删除失败则忽略
                }
            }

            // 清理旧格式日志
            dir.listFiles { f ->
                f.isFile && f.name.startsWith("alarm-") && f.name.endsWith(".ls") && !datePattern.matches(f.name)
                        && legacyPattern.matches(f.name)
            }?.forEach { f ->
                try {
                    // This second pass removes names that fail the dated pattern but match the
                    // legacy one, whatever their age.
                    if (f.delete()) {
                        d("LogUtils", "已清理旧格式日志: ${f.name}")
                    }
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            Log.e("LogUtils", "清理过期日志失败", e)
        }
    }
    private const val FILE_LOG_SWITCH_KEY = "file_log_switch"

    /** 单线程写入，避免多线程写同一文件导致损坏 */
    private val fileExecutor = Executors.newSingleThreadExecutor(ThreadFactory { r ->
        Thread(r, "renvoro-alarm-file-log").apply { isDaemon = true }
    })
    /**
     * Becomes true only after initFileLog has a usable directory, and every file write checks it
     * first.
     */
    private val fileLogReady = AtomicBoolean(false)
    private val fileLock = Any()
    /** 不写入文件的 tag */
    private val FILE_LOG_TAG_BLOCKLIST = setOf(
        "PaymentManager",
        "FontScaleUtil",
        "AppUpdateChecker",
        "AppLifecycleManager"
    )
    /**
     * currentDateStr records which day currentLogFile belongs to; lastCleanupDateStr records the
     * day a cleanup was last queued.
     */
    private var currentDateStr: String = ""
    private var lastCleanupDateStr: String = ""
    @Volatile
    private var currentLogFile: File? = null
    @Volatile
    private var logDir: File? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /** 文件名日期格式：yyyyMMdd */
    private val dayNumFormat = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    /** 单行时间：MM-dd HH:mm:ss.SSS */
    private val lineTimeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
    /**
     * Captured once, because the process id is the same for every line.
     */
    private val pid = android.os.Process.myPid()

    /** 统一写文件确保当天日志文件并返回，目录未就绪返回 null */
    private fun ensureFileForToday(): File? {
        val dir = logDir ?: return null
        val now = System.currentTimeMillis()
        // Both day strings come from one timestamp, so they cannot fall on different sides of
        // midnight.
        val (today, todayNum) = synchronized(fileLock) {
            dateFormat.format(now) to dayNumFormat.format(now).toLong()
        }
        // 同一天只触发一次清理（未加锁）
        if (lastCleanupDateStr != today) {
            // Updated before queuing, so later calls on the same day skip cleanup; the task runs
            // on the write executor after lines already queued.
            lastCleanupDateStr = today
            // 每天首次触发时执行一次清理（异步，不阻塞）
            fileExecutor.execute {
                try { cleanupOldLogs() } catch (e: Exception) { Log.e("LogUtils", "运行时清理旧日志失败: ${e.message}") }
            }
        }
        synchronized(fileLock) {
            // Builds the File on first use or when the day changes, so the first write after
            // midnight switches to a new alarm-yyyyMMdd.ls.
            if (currentLogFile == null || currentDateStr != today) {
                currentDateStr = today
                currentLogFile = File(dir, "alarm-${todayNum}.ls")
            }
            return currentLogFile
        }
    }

    /** 写入一行：MM-dd HH:mm:ss.SSS <pid> <tid> <L> com.renvoro.alarm/<tag>: <msg> */
    private fun writeToFile(level: String, tag: String, message: String) {
        // Both the readiness flag and the runtime switch must be on.
        if (!fileLogReady.get() || !FILE_LOG_ENABLED) return
        // 过滤在黑名单中的 tag
        if (FILE_LOG_TAG_BLOCKLIST.contains(tag)) return
        // The target file is fixed here on the caller's thread, so a line queued just before
        // midnight goes to that day's file even if it is written afterwards.
        val file = ensureFileForToday() ?: return
        fileExecutor.execute {
            try {
                val time = lineTimeFormat.format(System.currentTimeMillis())
                val tid = android.os.Process.myTid()
                val content = "$time $pid $tid $level com.renvoro.alarm/$tag: $message\n"
                synchronized(fileLock) {
                    // Opens in append mode and closes the writer for every line.
                    FileWriter(file, true).use { w -> w.write(content) }
                }
            } catch (e: Exception) {
                Log.w("LogUtils", "写入日志文件失败: ${e.message}")
            }
        }
    }

    /** 等待队列日志写完，最多 3 秒 */
    fun flushFileLog() {
        try {
            val latch = CountDownLatch(1)
            // The executor runs its tasks in order on one thread, so this task counts down only
            // after every write queued earlier.
            fileExecutor.execute { latch.countDown() }
            // Gives up after 3 seconds even if writes remain, and ignores await's result.
            latch.await(3, TimeUnit.SECONDS)
        } catch (_: Exception) {}
    }

    /** 返回日志目录；需要 Context 时由调用方传入 */
    fun getLogDir(context: Context): File? = try {
        // This is the same directory initFileLog uses, returned without checking or creating it.
        context.getExternalFilesDir("alarm")
    } catch (_: Exception) {
        null
    }

    /**
     * 打印调试日志
     * @param tag 日志标签
     * @param message 日志内容
     */
    fun d(tag: String, message: String) {
        if (ENABLE_LOGS) {
            Log.d(tag, message)
        }
        // 无论是否开启 ENABLE_LOGS，都写入文件（受黑名单与开关控制）
        writeToFile("D", tag, message)
    }

    /**
     * 打印信息日志
     * @param tag 日志标签
     * @param message 日志内容
     */
    fun i(tag: String, message: String) {
        if (ENABLE_LOGS) {
            Log.i(tag, message)
        }
        writeToFile("I", tag, message)
    }

    /**
     * 打印警告日志
     * @param tag 日志标签
     * @param message 日志内容
     */
    fun w(tag: String, message: String) {
        if (ENABLE_LOGS) {
            Log.w(tag, message)
        }
        writeToFile("W", tag, message)
    }

    /**
     * 打印详细日志
     * @param tag 日志标签
     * @param message 日志内容
     */
    fun v(tag: String, message: String) {
        if (ENABLE_LOGS) {
            Log.v(tag, message)
        }
        writeToFile("V", tag, message)
    }

    /**
     * 打印错误日志（始终打印，用于错误追踪）
     * @param tag 日志标签
     * @param message 日志内容
     * @param throwable 异常对象（可选）
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            // Errors reach Logcat whatever ENABLE_LOGS is.
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
        // The file line puts the stack trace after a newline, below the message.
        val line = if (throwable != null) {
            "$message\n${Log.getStackTraceString(throwable)}"
        } else {
            message
        }
        writeToFile("E", tag, line)
    }

    /**
     * Holds the last print time for each key; entries are never removed.
     */
    private val lastLogTimes = mutableMapOf<String, Long>()

    /**
     * 带限流的调试日志（用于频繁操作）
     * @param tag 日志标签
     * @param message 日志内容
     * @param key 限流key（相同key的日志会在限流时间内只打印一次）
     * @param rateLimit 限流时间（毫秒），默认1分钟
     */
    fun dWithRateLimit(tag: String, message: String, key: String, rateLimit: Long = 60000) {
        if (!ENABLE_LOGS) return

        val currentTime = System.currentTimeMillis()
        val lastTime = lastLogTimes[key] ?: 0L

        // A key seen for the first time reads 0, so it prints. With rateLimit 60000, a repeat
        // exactly 60000 ms later is skipped and one 60001 ms later prints.
        if (currentTime - lastTime > rateLimit) {
            lastLogTimes[key] = currentTime
            Log.d(tag, message)
            writeToFile("D", tag, message)
        }
    }
}
