package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 支付管理器（单例）
 * 统一管理支付激活状态
 */
class PaymentManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: PaymentManager? = null
        
        /**
         * Double-checked locking, so only the first caller builds the instance. The application
         * context is kept so that no Activity is held for the life of the process.
         */
        fun getInstance(context: Context): PaymentManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PaymentManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

    }

    private val TAG = "PaymentManager"

    // 试用版基准值（升级后重置）
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_VERSION = "trial_version" // 记录基准值对应的版本号
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced" // 标记基准值是否已与服务器同步

    private val FREE_TRIAL_AUTO_TIMER_COUNT = 4  // 未付费试用版自动计时次数
    private val RESET_TRIAL_AUTO_TIMER_COUNT = 2 // 升级后重置的赠送次数

    /**
     * 计算试用版的自动计时次数上限
     * 支持版本号变化检测：低版本→高版本时重置
     * @return 自动计时数量
     */
    private fun getTrialAutoLimit(): Int {
        // 如果是第一次安装，返回初始值
        if (isFirstInstallForTrial()) {
            // A first install gets 4 auto-timer uses instead of the reset allowance of 2.
            return FREE_TRIAL_AUTO_TIMER_COUNT
        }
        
        // 检查版本号变化
        var currentVersionName: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // versionName may be null, which here means no allowance is granted.
            currentVersionName = packageInfo.versionName
        } catch (e: Exception) {
            // 静默失败
        }
        
        val trialVersion = sharedPreferences.getString(PREF_TRIAL_VERSION, null)
        
        // 升级或版本相同时返回重置后的赠送次数
        if (currentVersionName != null && trialVersion != null) {
            val isUpgrade = isVersionUpgrade(trialVersion, currentVersionName)
            val isSameVersion = trialVersion == currentVersionName
            
            // Returns 2 on an upgrade or the same version. A downgrade, a null versionName or a
            // failed lookup falls through to 0.
            if (isUpgrade || isSameVersion) {
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
        }
        
        // 其他情况（降级或无法获取版本号）不赠送
        return 0
    }

    /**
     * 检查并重置试用版基准值（当版本号变化时）
     * 安全版本：即使出错也不影响用户使用
     */
    private fun checkAndResetTrialBaselineIfVersionChanged(prefs: SharedPreferences) {
        try {
            val currentVersionName = try {
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                packageInfo.versionName
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取应用版本号失败", e)
                // Returns from the whole function, so nothing is written when the version name
                // cannot be read.
                return
            }
            
            val lastVersionName = prefs.getString(PREF_TRIAL_VERSION, null)
            
            // Acts only when the stored version differs from the current one. If it is the same
            // version, nothing is written.
            if (lastVersionName != null && lastVersionName != currentVersionName) {
                // 版本号发生变化，检查是否是升级
                val isUpgrade = isVersionUpgrade(lastVersionName, currentVersionName)
                
                // An upgrade moves the baseline to the current counts, so the trial allowance
                // counts from this point. A downgrade keeps the old baseline, so installing an
                // older build and then upgrading again does not grant a second reset.
                if (isUpgrade) {
                    // 版本号变大（升级），重置基准值为当前值
                    val currentLoginCount = getLoginCount()
                    val currentAutoCount = getAutoTimerCount()
                    
                    // apply() updates the in-memory values at once and writes to disk in the
                    // background.
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, currentLoginCount)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, currentAutoCount)
                        .putString(PREF_TRIAL_VERSION, currentVersionName)
                        .apply()
                    
                    LogUtils.i(TAG, "【版本升级重置试用期】${lastVersionName} -> ${currentVersionName}, 基准 login=${currentLoginCount} auto=${currentAutoCount}")
                } else {
                    // 版本号变小（降级），不重置基准值，只更新版本号记录
                    val currentBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                    val currentBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                    
                    // 只更新版本号记录，不改变基准值（避免版本回退导致基准值被重置）
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersionName)
                        .apply()
                    
                    LogUtils.d(TAG, "【版本降级】${lastVersionName} -> ${currentVersionName}, 保持基准 login=${currentBaselineLoginCount} auto=${currentBaselineAutoCount}")
                }
            } else if (lastVersionName == null) {
                // 首次记录版本号
                val currentBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                val currentBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                val isSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                val currentLoginCount = getLoginCount()
                val currentAutoCount = getAutoTimerCount()
                // -1 marks an unset baseline. Both values must be 0 or more to count as present.
                val hasBaseline = currentBaselineLoginCount >= 0 && currentBaselineAutoCount >= 0
                
                when {
                    hasBaseline -> {
                        // 已有基准值，说明不是首次安装，只记录版本号
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                    }
                    // Login and auto counts of at most 1 are taken as a first install, and the
                    // baseline becomes 0/0.
                    isSynced && currentLoginCount <= 1 && currentAutoCount <= 1 -> {
                        // 已同步且值较小，说明是首次安装，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】已同步无数据，初始化基准 0/0")
                    }
                    !isSynced && currentLoginCount <= 1 && currentAutoCount <= 1 -> {
                        // 未同步但值很小，很可能是首次安装，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】当前值很小，初始化基准 0/0")
                    }
                    else -> {
                        // 值较大但没有基准值，可能是老用户升级但基准值丢失
                        // 只记录当前版本号，基准值保持-1
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so the stored version and baselines may stay as
            // they were.
            LogUtils.e(TAG, "检查版本号变化失败", e)
            // 即使失败，也不影响用户使用
        }
    }

    /**
     * 从响应中提取 JSON 内容
     * 支持提取纯 JSON 和混合响应
     */
    private fun extractJsonFromResponse(response: String): String {
        // 去除首尾空白
        val trimmed = response.trim()
        
        // 如果响应以 { 或 [ 开始，通常是纯 JSON
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return trimmed
        }
        
        // 否则尝试从响应中提取 JSON
        val jsonStartIndex = trimmed.lastIndexOf('{')
        val jsonStartIndex2 = trimmed.lastIndexOf('[')
        
        // Takes whichever of '{' and '[' appears later. For example, in "OK: {\"a\":1}" the last
        // '{' is at index 4, so "{\"a\":1}" is returned.
        val startIndex = when {
            jsonStartIndex > jsonStartIndex2 -> jsonStartIndex
            jsonStartIndex2 > jsonStartIndex -> jsonStartIndex2
            jsonStartIndex >= 0 -> jsonStartIndex
            jsonStartIndex2 >= 0 -> jsonStartIndex2
            else -> -1
        }
        
        // If neither bracket is found, the trimmed text is returned unchanged.
        if (startIndex >= 0) {
            return trimmed.substring(startIndex)
        }
        
        // 如果找不到 JSON 标记，返回原始响应
        return trimmed
    }


    data class PaymentInfo(
        val orderId: String,
        val paidTime: String,
        val source: String,
        val activationMethod: String,
        val payWay: String? = null
    )
}
