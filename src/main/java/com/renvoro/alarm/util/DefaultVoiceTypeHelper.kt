/*
 * Supplies the app's default voice type and keeps a one-time record of text-to-speech availability
 * in a private preferences file. A check first asks the package manager for services that answer
 * the TTS service intent. If there are none, it stores false at once; otherwise it starts a
 * throwaway TextToSpeech engine whose init callback tests Simplified Chinese, stores the verdict
 * and shuts the engine down. Once the has-checked flag is set, later checks read the stored value
 * instead of probing again, until clearTTSCache wipes the file. isTTSAvailable runs a similar
 * engine probe without touching the cache and answers through a callback.
 */
package com.renvoro.alarm.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.speech.tts.TextToSpeech
import androidx.core.content.edit
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 默认语音类型帮助类
 * 提供默认语音类型，包含TTS可用性检测及结果缓存
 */
object DefaultVoiceTypeHelper {
    
    private const val TAG = "DefaultVoiceTypeHelper"
    
    // SharedPreferences 常量
    private const val PREFS_NAME = "tts_availability_cache"
    /**
     * These keys live in the tts_availability_cache file; cacheTTSResult writes all of them
     * together, plus a status text under tts_status_info, so they always describe the same check.
     */
    private const val KEY_TTS_AVAILABLE = "tts_available"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    private const val KEY_TTS_ENGINE_COUNT = "tts_engine_count"
    private const val KEY_HAS_CHECKED = "has_checked"
    
    // 静态默认语音类型
    val STATIC_DEFAULT_VOICE_TYPE = VoiceType.MATURE
    
    /**
     * 返回推荐的默认语音类型
     */
    fun getRecommendedDefaultVoiceType(context: Context): VoiceType {
        // Returns MATURE whatever the context holds; the context parameter is not read.
        return VoiceType.MATURE
    }
    
    /**
     * 检查TTS是否可用（带缓存功能）
     * 首次检测后缓存结果，后续直接返回缓存值
     */
    private fun isTTSAvailableWithCache(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 检查是否已经检测过TTS可用性
        val hasChecked = prefs.getBoolean(KEY_HAS_CHECKED, false)
        
        // A missing availability key reads as false, so a set flag with no verdict still answers
        // "unavailable".
        if (hasChecked) {
            // 直接返回缓存结果，避免重复检测
            val cachedResult = prefs.getBoolean(KEY_TTS_AVAILABLE, false)
            val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
            // A stored time of 0 means no time was recorded, so the log shows a placeholder
            // instead of formatting the epoch.
            val checkTimeStr = if (lastCheckTime > 0) {
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    .format(java.util.Date(lastCheckTime))
            } else "未知时间"
            
            LogUtils.d(TAG, "使用缓存的TTS可用性结果: $cachedResult (检查时间: $checkTimeStr)")
            return cachedResult
        }
        
        // 首次检测TTS可用性
        LogUtils.d(TAG, "首次检查TTS可用性")
        // On the first call the answer comes from checkAndCacheTTSAvailability; when an engine
        // exists, that answer is produced before the engine's own verdict is written.
        return checkAndCacheTTSAvailability(context, prefs)
    }
    
    /**
     * 检查TTS可用性并将结果缓存
     */
    private fun checkAndCacheTTSAvailability(context: Context, prefs: SharedPreferences): Boolean {
        return try {
            // 方法1：检查系统是否有TTS引擎
            val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
            // Each ResolveInfo is one installed service that declares the TTS service action; the
            // size of this list is what gets stored as the engine count.
            val services: List<ResolveInfo> = context.packageManager.queryIntentServices(ttsIntent, 0)
            
            LogUtils.d(TAG, "检测到${services.size}个TTS引擎")
            
            // 打印TTS引擎信息
            services.forEachIndexed { index, service ->
                val packageName = service.serviceInfo.packageName
                val serviceName = service.serviceInfo.name
                LogUtils.d(TAG, "TTS引擎[$index]: $packageName / $serviceName")
            }
            
            // With no engine there is nothing to initialise, so false is cached with a count of 0
            // and the engine probe is skipped.
            if (services.isEmpty()) {
                LogUtils.d(TAG, "未检测到任何TTS引擎，TTS不可用")
                // 缓存结果并返回false
                cacheTTSResult(prefs, false, 0, "无TTS引擎")
                return false
            }
            
            // 方法2：尝试创建TTS实例验证实际可用性
            LogUtils.d(TAG, "开始验证TTS引擎实际可用性...")
            return verifyTTSActualAvailability(context, prefs, services.size)
            
        } catch (e: Exception) {
            // A failed query still sets the has-checked flag with false and count 0, so no new
            // probe runs until the cache is cleared.
            LogUtils.e(TAG, "检查TTS引擎失败", e)
            // 缓存错误结果
            cacheTTSResult(prefs, false, 0, "检查失败: ${e.message}")
            false
        }
    }
    
    /**
     * 验证TTS引擎实际可用性并缓存结果
     */
    private fun verifyTTSActualAvailability(context: Context, prefs: SharedPreferences, engineCount: Int): Boolean {
        // Returns true as soon as the TextToSpeech object is built; the init callback runs later
        // and overwrites the cache with its own verdict. For example, an engine that lacks Chinese
        // data makes this return true, and later caches false.
        return try {
            // 创建临时TTS实例进行验证
            var isReallyAvailable = false
            var initResult = ""
            var languageSupport = "未检查"
            
            // Declared before construction so that the callback lambda can reach the instance to
            // set the language and shut it down.
            var tts: android.speech.tts.TextToSpeech? = null
            tts = android.speech.tts.TextToSpeech(context) { status ->
                when (status) {
                    android.speech.tts.TextToSpeech.SUCCESS -> {
                        initResult = "初始化成功"
                        LogUtils.d(TAG, "TTS引擎初始化成功")
                        
                        // 检查中文支持
                        tts?.let { ttsInstance ->
                            val ttsLanguageResult = ttsInstance.setLanguage(Locale.CHINA)
                            // Only the three available codes set isReallyAvailable; missing data,
                            // not supported or any other code leaves it false.
                            languageSupport = when (ttsLanguageResult) {
                                android.speech.tts.TextToSpeech.LANG_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文完全支持"
                                }
                                android.speech.tts.TextToSpeech.LANG_COUNTRY_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文国家支持"
                                }
                                android.speech.tts.TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
                                    isReallyAvailable = true
                                    "中文变体支持"
                                }
                                android.speech.tts.TextToSpeech.LANG_MISSING_DATA -> "中文数据缺失"
                                android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED -> "不支持中文"
                                else -> "未知语言状态($ttsLanguageResult)"
                            }
                            LogUtils.d(TAG, "TTS中文支持状态: $languageSupport")
                            // The engine exists only for this probe, so it is shut down right
                            // after the language test.
                            ttsInstance.shutdown()
                        }
                        
                        // 缓存结果
                        val statusInfo = "$initResult, $languageSupport"
                        // This write happens inside the callback, after the enclosing method has
                        // already returned; engineCount is the service count from the intent
                        // query.
                        cacheTTSResult(prefs, isReallyAvailable, engineCount, statusInfo)
                    }
                    // Init failure and unknown statuses both cache false but keep the real engine
                    // count, whereas the no-engine path stores 0.
                    android.speech.tts.TextToSpeech.ERROR -> {
                        initResult = "初始化失败"
                        LogUtils.w(TAG, "TTS引擎初始化失败")
                        tts?.shutdown()
                        // 缓存错误结果
                        cacheTTSResult(prefs, false, engineCount, initResult)
                    }
                    else -> {
                        initResult = "未知状态($status)"
                        LogUtils.w(TAG, "TTS引擎初始化未知状态: $status")
                        tts?.shutdown()
                        // 缓存错误结果
                        cacheTTSResult(prefs, false, engineCount, initResult)
                    }
                }
            }
            
            // 初始化结果由回调异步处理并缓存，这里直接返回true
            true
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "验证TTS可用性失败", e)
            // Reached if constructing the engine throws; stores false together with the exception
            // message.
            cacheTTSResult(prefs, false, engineCount, "验证失败: ${e.message}")
            false
        }
    }
    
    /**
     * 缓存TTS检测结果
     */
    private fun cacheTTSResult(prefs: SharedPreferences, isAvailable: Boolean, engineCount: Int, statusInfo: String) {
        // The core-ktx edit block applies all five values in one batch, so has_checked is never
        // set apart from its verdict, count, time and status.
        prefs.edit {
            putBoolean(KEY_TTS_AVAILABLE, isAvailable)
            putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
            putInt(KEY_TTS_ENGINE_COUNT, engineCount)
            putBoolean(KEY_HAS_CHECKED, true)
            putString("tts_status_info", statusInfo)
        }
        
        LogUtils.d(TAG, "TTS检测结果已缓存: 可用=$isAvailable, 引擎数=$engineCount, 状态=$statusInfo")
    }
    
    /**
     * 获取缓存的TTS信息
     */
    fun getCacheInfo(context: Context): String {
        // Each read has a fallback, so a file that was never checked or was cleared reports false,
        // 0 engines, the placeholder status and a never-checked time.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
        val isAvailable = prefs.getBoolean(KEY_TTS_AVAILABLE, false)
        val engineCount = prefs.getInt(KEY_TTS_ENGINE_COUNT, 0)
        val hasChecked = prefs.getBoolean(KEY_HAS_CHECKED, false)
        val statusInfo = prefs.getString("tts_status_info", "无状态信息")
        
        val checkTimeStr = if (lastCheckTime > 0) {
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date(lastCheckTime))
        } else "从未检查"
        
        return "TTS缓存状态: 已检查=$hasChecked, 可用=$isAvailable, 引擎数=$engineCount, 状态=$statusInfo, 检查时间=$checkTimeStr"
    }
    
    /**
     * 清除TTS缓存（用于重新检测）
     */
    fun clearTTSCache(context: Context) {
        LogUtils.d(TAG, "清除TTS缓存，下次将重新检测")
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear() removes every key in this file, including has_checked, so the next cached check
        // probes the engines again.
        prefs.edit().clear().apply()
    }
    
    /**
     * 检查TTS是否可用（详细检查，包括中文支持）
     * 注意：这是一个异步回调方法
     */
    fun isTTSAvailable(context: Context, callback: (Boolean) -> Unit) {
        // Anything other than missing data or not supported counts as available here, unknown
        // codes included. Nothing is written to preferences, and the callback fires from the init
        // listener, or directly if construction throws.
        try {
            var tts: android.speech.tts.TextToSpeech? = null
            tts = android.speech.tts.TextToSpeech(context) { status ->
                if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                    // 检查中文支持（简体中文 CHINA）
                    val chineseResult = tts?.setLanguage(Locale.CHINA)
                    
                    // 由于TTS创建是异步的，我们需要在回调中返回结果
                    val isAvailable = (chineseResult != android.speech.tts.TextToSpeech.LANG_MISSING_DATA && 
                                      chineseResult != android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED)
                    
                    LogUtils.d(TAG, "TTS详细检查结果: $isAvailable")
                    tts?.shutdown()
                    callback(isAvailable)
                } else {
                    // TTS初始化失败，不可用
                    LogUtils.d(TAG, "TTS初始化失败，不可用")
                    tts?.shutdown()
                    callback(false)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "TTS详细检查异常", e)
            callback(false)
        }
    }
}
