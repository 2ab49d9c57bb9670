/*
 * Turns clock times and calendar dates into ordered lists of voice clip file names, and resolves
 * those names to asset paths for the selected voice. A current voice type picks the asset
 * directory, and a lock can pin another type so that setVoiceType calls are ignored until
 * unlockVoiceType. Both parse methods build the clip sequence first, then keep only the names that
 * hasVoiceFile can open through AssetDecryptor. Under SYSTEM_TTS every name passes the check, and
 * getVoiceFilePath returns a "tts:"-prefixed name instead of a path. The effective type is read
 * again on every call, so locking before building and resolving a sequence keeps both steps on one
 * voice.
 */
package com.renvoro.alarm.util

import android.content.Context

import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.utils.AssetDecryptor
import com.renvoro.alarm.utils.LogUtils

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VoiceResourceManager @Inject constructor(
    private val context: Context
) {
    companion object {
        private const val TAG = "VoiceResourceManager"
        private const val DEFAULT_VOICE_DIR = "voices/type_3" // 默认使用少年音
    }
    
    /**
     * Holds the type chosen through setVoiceType. Locking never changes it, so after
     * unlockVoiceType the type in force goes back to this value.
     */
    private var currentVoiceType: VoiceType = VoiceType.MATURE
    
    // 语音类型锁定状态
    private var lockedVoiceType: VoiceType? = null
    /**
     * The flag and lockedVoiceType are set together and cleared together. Readers check both
     * before using the locked value.
     */
    private var isVoiceTypeLocked = false
    
    /**
     * Uses the same type resolution as getCurrentVoiceType and the same mapping as
     * getVoiceDirForType. A change to the mapping must be made in both places.
     */
    private fun getVoiceDir(): String {
        // 如果语音类型被锁定，使用锁定的类型
        val typeToUse = if (isVoiceTypeLocked && lockedVoiceType != null) {
            lockedVoiceType!!
        } else {
            currentVoiceType
        }
        
        // The when is exhaustive over VoiceType, so a new constant fails to compile until it is
        // mapped here.
        return when (typeToUse) {
            VoiceType.CUTE -> "voices/type_1"
            VoiceType.GENTLE -> "voices/type_2"
            VoiceType.MATURE -> "voices/type_3"
            VoiceType.ENERGETIC -> "voices/type_4"
            VoiceType.CANTONESE -> "voices/type_5"
            VoiceType.SYSTEM_TTS -> "system_tts" // 系统TTS语音
        }
    }
    
    /**
     * 获取当前实际使用的语音类型（考虑锁定状态）
     */
    fun getCurrentVoiceType(): VoiceType {
        return if (isVoiceTypeLocked && lockedVoiceType != null) {
            LogUtils.d(TAG, "返回锁定的语音类型: ${lockedVoiceType}")
            lockedVoiceType!!
        } else {
            currentVoiceType
        }
    }
    
    /**
     * 获取指定语音类型的目录路径（不考虑锁定状态）
     */
    fun getVoiceDirForType(voiceType: VoiceType): String {
        return when (voiceType) {
            VoiceType.CUTE -> "voices/type_1"
            VoiceType.GENTLE -> "voices/type_2"
            VoiceType.MATURE -> "voices/type_3"
            VoiceType.ENERGETIC -> "voices/type_4"
            VoiceType.CANTONESE -> "voices/type_5"
            VoiceType.SYSTEM_TTS -> "system_tts" // 系统TTS语音
        }
    }
    
    /**
     * While the lock is held, the requested type is dropped, not queued. A call made during
     * playback is lost, and the older type returns after unlock.
     */
    fun setVoiceType(voiceType: VoiceType) {
        // 如果语音类型已锁定，禁止修改
        if (isVoiceTypeLocked) {
            LogUtils.d(TAG, "语音类型已锁定为 ${lockedVoiceType}，阻止修改为 ${voiceType}")
            return
        }
        
        val oldType = currentVoiceType
        currentVoiceType = voiceType
        
        // 记录关键日志，帮助调试语音类型变化
        val stackTrace = Thread.currentThread().stackTrace
        // The log names the frame at index 3 as the caller, skipping the frames for the stack walk
        // and this method. A shorter trace logs an unknown source.
        val callSource = if (stackTrace.size > 3) {
            "${stackTrace[3].className}.${stackTrace[3].methodName}:${stackTrace[3].lineNumber}"
        } else {
            "未知来源"
        }
        
        // 添加调用栈（最多到第8帧），帮助调试
        val fullCallStack = buildString {
            // Logs at most five frames, indices 3 through 7, and fewer if the trace is shorter.
            for (i in 3 until minOf(8, stackTrace.size)) {
                append("\n    at ${stackTrace[i].className}.${stackTrace[i].methodName}:${stackTrace[i].lineNumber}")
            }
        }
        
        LogUtils.d(TAG, "语音类型从 ${oldType} 变更为 ${voiceType}，调用来源: ${callSource}${fullCallStack}")
    }
    
    /**
     * 锁定语音类型，在播报过程中防止被其他地方修改
     */
    fun lockVoiceType(voiceType: VoiceType) {
        lockedVoiceType = voiceType
        isVoiceTypeLocked = true
        LogUtils.d(TAG, "语音类型已锁定为: ${voiceType}")
    }
    
    /**
     * 解锁语音类型，允许正常的语音类型修改
     */
    fun unlockVoiceType() {
        // Captures the old lock state before clearing it, so the log can report it. Calling unlock
        // when nothing is locked clears the fields but logs nothing.
        val wasLocked = isVoiceTypeLocked
        val previousLocked = lockedVoiceType
        
        isVoiceTypeLocked = false
        lockedVoiceType = null
        
        if (wasLocked) {
            LogUtils.d(TAG, "语音类型已解锁，从锁定的 ${previousLocked} 恢复为 ${currentVoiceType}")
        }
    }
    
    /**
     * Maps each type to a Chinese display label with the same exhaustive when.
     */
    private fun getVoiceTypeName(voiceType: VoiceType): String {
        return when (voiceType) {
            VoiceType.CUTE -> "萝莉音"
            VoiceType.GENTLE -> "少女音"
            VoiceType.MATURE -> "少年音"
            VoiceType.ENERGETIC -> "学姐音"
            VoiceType.CANTONESE -> "粤语音"
            VoiceType.SYSTEM_TTS -> "系统语音"
        }
    }
    
    /**
     * 检查语音文件是否存在
     */
    fun hasVoiceFile(name: String): Boolean {
        // 如果是系统TTS，直接返回true
        val currentType = getCurrentVoiceType()
        if (currentType == VoiceType.SYSTEM_TTS) {
            LogUtils.d(TAG, "使用系统TTS语音，不需要检查语音文件: $name")
            return true
        }
        
        // Existence means the asset opened without an exception; `use` closes the stream right
        // away. Any failure, including a decryption error, is logged and reported as false.
        return try {
            val currentVoiceDir = getVoiceDir()
            LogUtils.d(TAG, "检查语音文件: $name, 使用语音类型: $currentType, 目录: $currentVoiceDir")
            AssetDecryptor.open(context, "$currentVoiceDir/$name").use { true }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查语音文件失败: ${getVoiceDir()}/$name", e)
            false
        }
    }
    
    /**
     * 时间转换为语音文件名列表
     * @param hour 小时
     * @param minute 分钟
     * @param second 秒
     * @param is24HourFormat 是否24小时制
     * @return 语音文件名列表（只保留存在的文件）
     */
    fun parseTimeToVoiceFiles(hour: Int, minute: Int, second: Int, is24HourFormat: Boolean): List<String> {
        val files = mutableListOf<String>()
        
        // Example: 14:05:00 in 12-hour mode gives pm.wav, then T2.wav (hour12 = 2), then
        // point.wav, 0.wav, 5.wav and minute.wav. No seconds are added.
        if (!is24HourFormat) {
            // 12小时制：先加时段标识
            when {
                hour in 0..5 -> files.add("lc.wav")      // 凌晨 0-5点
                hour in 6..11 -> files.add("am.wav")     // 上午 6-11点
                hour == 12 -> files.add("zw.wav")        // 中午 12点
                hour in 13..17 -> files.add("pm.wav")    // 下午 13-17点
                else -> files.add("ws.wav")              // 晚上 18-23点
            }
            
            // 转换为12小时制：只转换13-23点
            val hour12 = if (hour > 12) hour - 12 else hour
            
            // 特殊处理2 → T2.wav
            when (hour12) {
                2 -> files.add("T2.wav")
                else -> files.add("$hour12.wav")
            }
        } else {
            // 24小时制：直接播报24小时格式，不转换为12小时制
            when {
                hour == 2 -> files.add("T2.wav")         // 24小时制中的2点特殊处理
                hour < 13 -> files.add("$hour.wav")      // 0-12：直接播报小时数
                else -> {                                // 13-23：拆分为十位和个位
                    // Example: hour 21 gives 20.wav then 1.wav. Hour 20 gives only 20.wav, because
                    // the ones digit 0 is skipped.
                    val tens = (hour / 10) * 10
                    val units = hour % 10
                    files.add("$tens.wav")
                    if (units > 0) {
                        if (units == 2) {
                            files.add("2.wav")  // 个位2使用2.wav
                        } else {
                            files.add("$units.wav")
                        }
                    }
                }
            }
        }
        
        // The point.wav clip is always added, so every result that survives filtering contains it
        // if the clip exists.
        files.add("point.wav")
        
        // 添加整点标识：当分钟和秒都为0时添加"整"
        if (minute == 0 && second == 0) {
            // Added only when both minute and second are zero, for example 8:00:00. At 8:00:30
            // neither this clip nor any minute clips are added.
            files.add("zheng.wav")
        }
        
        // 分钟：1-9前加0、10-12直接读、其他按 A×10+B 规则拆
        if (minute > 0) {
            when {
                // 1-9分钟：前面加0
                minute in 1..9 -> {
                    files.add("0.wav")
                    files.add("$minute.wav")
                }
                minute == 10 -> {
                    files.add("10.wav")
                }
                minute in 11..12 -> {
                    files.add("$minute.wav")
                }
                else -> {
                    // Example: minute 35 gives 30.wav then 5.wav. Minute 40 gives only 40.wav.
                    val tens = (minute / 10) * 10
                    val units = minute % 10
                    files.add("$tens.wav")
                    if (units > 0) {
                        files.add("$units.wav")
                    }
                }
            }
            files.add("minute.wav")
        }
        
        // 秒：1-12直接播，其他按十位和个位拆，最后播 second.wav
        if (second > 0) {
            when {
                // Seconds 1 through 12 use one clip each. There is no leading-zero clip here,
                // unlike minutes.
                second < 13 -> files.add("$second.wav")  // 1-12直接播
                else -> {
                    val tens = (second / 10) * 10
                    val units = second % 10
                    files.add("$tens.wav")
                    if (units > 0) {
                        files.add("$units.wav")
                    }
                }
            }
            files.add("second.wav")
        }
        
        // Missing clips are dropped silently, so a gap in the asset set shortens the spoken
        // sequence without any error. This calls hasVoiceFile, and so opens one asset, once per
        // name.
        return files.filter { hasVoiceFile(it) }
    }
    
    /**
     * 日期转换为语音文件名列表
     * @param year 年份
     * @param month 月份
     * @param day 日期
     * @param weekDay 星期
     * @return 语音文件名列表
     */
    fun parseDateToVoiceFiles(year: Int, month: Int, day: Int, weekDay: String): List<String> {
        val files = mutableListOf<String>()
        
        // 年份：优先完整年份文件，如果没有则逐位播报
        if (year > 0) {
            // Years outside 2025 to 2050 produce no year clips at all. Inside the range, a
            // whole-year file is preferred, and otherwise digits are used: 2030 becomes 2.wav,
            // 0.wav, 3.wav, 0.wav.
            if (year in 2025..2050) {
                val yearFile = "$year.wav"
                if (hasVoiceFile(yearFile)) {
                    files.add(yearFile)
                } else {
                    // 没有完整年份文件，使用逐位播报
                    LogUtils.d(TAG, "未找到年份语音文件: $yearFile，使用逐位播报")
                    val yearStr = year.toString()
                    for (char in yearStr) {
                        files.add("${char}.wav")
                    }
                }
            }
        }
        
        // 月份：yf1-yf12.wav
        if (month > 0) {
            // Month is not range-checked. Only the final filter removes a name with no matching
            // asset.
            files.add("yf$month.wav")
        }
        
        // 日期：复用时间规则拆
        if (day > 0) {
            when {
                // Example: day 25 gives 20.wav, 5.wav, hao.wav. Day 7 gives 7.wav, hao.wav.
                day < 13 -> files.add("$day.wav")
                else -> {
                    val tens = (day / 10) * 10
                    val units = day % 10
                    files.add("$tens.wav")
                    if (units > 0) {
                        files.add("$units.wav")
                    }
                }
            }
            files.add("hao.wav")
        }
        
        // 星期：直接拼接为 xq{weekDay}.wav
        if (weekDay.isNotEmpty()) {
            // The weekDay string is inserted verbatim, so its format must match the asset names.
            // An empty string adds no weekday clip.
            files.add("xq$weekDay.wav")
        }
        
        return files.filter { hasVoiceFile(it) }
    }
    
    /**
     * 获取语音文件完整路径
     */
    fun getVoiceFilePath(fileName: String): String {
        // Example: under GENTLE, point.wav resolves to voices/type_2/point.wav. Under SYSTEM_TTS
        // it becomes tts:point.wav, and no directory is used.
        val currentType = getCurrentVoiceType()
        
        // 如果是系统TTS，返回带 "tts:" 前缀的文件名
        if (currentType == VoiceType.SYSTEM_TTS) {
            LogUtils.d(TAG, "使用系统TTS语音，文件名: $fileName")
            return "tts:$fileName"  // 返回特殊标记，表示这是TTS
        }
        
        val currentVoiceDir = getVoiceDir()
        LogUtils.d(TAG, "获取语音文件路径: $fileName, 使用语音类型: $currentType, 目录: $currentVoiceDir")
        return "$currentVoiceDir/$fileName"
    }
    
    /**
     * 检查是否使用系统TTS
     */
    fun isSystemTTS(): Boolean {
        // Follows the lock: it reports true while SYSTEM_TTS is locked, even if the current type
        // is something else.
        return getCurrentVoiceType() == VoiceType.SYSTEM_TTS
    }
}
