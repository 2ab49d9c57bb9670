/*
 * Starts the application under Hilt and branches on which process it runs in: the main process,
 * the ":alarm_service" process, or any other. In the main process, once stored privacy consent is
 * true, it starts staged setup on a Default-dispatcher scope: payment state, broadcast receivers,
 * settings observation, an update check, a periodic WorkManager job and a sync broadcast. A
 * preference flag records whether the app was last in the payment-limited mode, so alarm settings
 * are backed up or restored only when that mode changes. Activity callbacks count started
 * activities to tell foreground from background. That count decides whether the foreground alarm
 * service starts at once or waits for the next resumed activity.
 */
package com.renvoro.alarm

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.haibin.calendarview.SolarTermUtil
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.NotificationType
import com.renvoro.alarm.data.model.TimeFormat
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.payment.AlipayHelper
import com.renvoro.alarm.receiver.TimeChangedReceiver
import com.renvoro.alarm.service.AlarmKeepAliveWorker
import com.renvoro.alarm.service.AlarmReceiver
import com.renvoro.alarm.service.AlarmWorker
import com.renvoro.alarm.service.ProcessDeathReceiver
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.util.DefaultVoiceTypeHelper
import com.renvoro.alarm.util.FontScaleUtil
import com.renvoro.alarm.utils.ActivationRestrictionManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.Constants
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.OemSettingsHelper
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.PersonalInfoNetworkGuard
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * One instance serves as the Application, as its own ActivityLifecycleCallbacks (registered in
 * onCreate) and as WorkManager's Configuration.Provider. Companion fields are JVM statics, so each
 * process started from the manifest holds its own copy of them.
 */
@HiltAndroidApp(Application::class)
class RenvoRoAlarmApp : Hilt_RenvoRoAlarmApp(), Configuration.Provider, Application.ActivityLifecycleCallbacks {

    /**
     * Filled by Hilt during super.onCreate() and read only when WorkManager asks for
     * workManagerConfiguration.
     */
    @Inject
    lateinit var workerFactory: HiltWorkerFactory
    
    /**
     * Passed to the restriction manager when alarms are backed up, reset or restored around the
     * payment-limited mode.
     */
    @Inject
    lateinit var alarmRepository: AlarmRepository
    
    /**
     * Source of the alarm settings flow, read once with first() for backups and collected
     * continuously by observeAlarmSettings.
     */
    @Inject
    lateinit var alarmPreferences: AlarmPreferences

    // 应用级协程作用域
    private val applicationScope = CoroutineScope(Dispatchers.Default)

    private val USAGE_TIME_SAVE_INTERVAL = 5000L
    private val USAGE_TIME_INCREMENT_INTERVAL = 1000L
    private val PROCESS_ALIVE_LOG_INTERVAL = 10000L

    /**
     * Set true in onCreate and false in onTerminate; the polling loops started by the alive-log
     * methods run while it stays true.
     */
    private var isRunning = false

    // 支付状态变化时重新检查激活状态切换
    private val appPaymentStatusListener: () -> Unit = {
        applicationScope.launch { handleActivationTransitionIfNeeded() }
    }

    // 全局支付管理器实例（单例）
    private var paymentManagerField: PaymentManager? = null
    /**
     * Created on first access through PaymentManager.getInstance and then cached in
     * paymentManagerField. initializeApp may also fill the same field from an IO coroutine, so
     * either path can be the first to set it.
     */
    val paymentManager: PaymentManager
        get() {
            if (paymentManagerField == null) {
                paymentManagerField = PaymentManager.getInstance(this)
            }
            return paymentManagerField!!
        }

    override fun onCreate() {
        // The generated Hilt base performs field injection inside this call, so the injected
        // lateinit fields must not be read before it.
        super.onCreate()
        
        // 保存应用启动时间
        appStartTimeMs = System.currentTimeMillis()
        
        // 保存应用上下文
        sAppContext = applicationContext
        // 初始化文件日志（多进程共用）
        try { LogUtils.initFileLog(applicationContext) } catch (e: Exception) { }
        
        // 注册Activity生命周期回调，用于设置默认字体缩放
        registerActivityLifecycleCallbacks(this)
        // 初始化农历模块
        SolarTermUtil.ensureInitialized(this)
        
        // Set before the process branch so it also holds in the service process and in other
        // processes, not only the main one.
        isRunning = true
        
        // 检查是否在主进程中
        val currentProcessName = getCurrentProcessName()
        // getCurrentProcessName falls back to packageName, so a process whose name cannot be found
        // is treated as the main process.
        val isMainProcess = currentProcessName == packageName
        // Same suffix as ALARM_SERVICE_PROCESS; renaming the process in the manifest without
        // changing this check sends that process into the "other" branch, which does no setup.
        val isAlarmServiceProcess = currentProcessName.endsWith(":alarm_service")
        
        // 根据进程类型执行不同的初始化逻辑
        if (isMainProcess) {
            // 主进程初始化
            LogUtils.d("RenvoRoAlarmApp", "主进程初始化 - 进程名: $currentProcessName")
            // 提前读取隐私政策状态，供多个分支共用
            isPrivacyPolicyAgreed = readPrivacyPolicyAgreedSafely()
            
            // 只有在用户同意隐私政策后才初始化高权限功能
            if (isPrivacyPolicyAgreed) {
                // 初始化应用相关内容
                initializeApp(isMainProcess)
                
                // 注册时间变化广播
                registerTimeChangeReceivers()
                // 冷启动广播，同步用户状态
                try {
                    // setPackage makes this an explicit broadcast that only this app's receivers
                    // can get; force_refresh and reason are extras for whatever receiver handles
                    // the sync action.
                    val cold = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                    cold.setPackage(packageName)
                    cold.putExtra("reason", "general_sync")
                    cold.putExtra("force_refresh", true)
                    // Sent on every main-process start that has consent, after initializeApp has
                    // only queued its background work, so the receiver can run before payment
                    // state has finished loading.
                    sendBroadcast(cold)
                } catch (e: Exception) { }
            }
        } else if (isAlarmServiceProcess) {
            // 闹钟服务进程初始化
            LogUtils.d("RenvoRoAlarmApp", "闹钟服务进程初始化 - 进程名: $currentProcessName")
            
            // 提前读取隐私政策状态，供多个分支共用
            isPrivacyPolicyAgreed = readPrivacyPolicyAgreedSafely()
            
            // 只有在用户同意隐私政策后才初始化闹钟服务进程
            if (isPrivacyPolicyAgreed) {
                // 注册进程死亡监听广播
                registerProcessDeathReceiver()
                
                // This process registers only the package-replaced receiver; it starts no
                // WorkManager job, time receivers or payment setup.
                LogUtils.d("RenvoRoAlarmApp", "闹钟服务进程已启动 - 进程名: $currentProcessName, PID: ${android.os.Process.myPid()}")
            }
        } else {
            // 其他进程初始化
            LogUtils.d("RenvoRoAlarmApp", "其他子进程初始化 - 进程名: $currentProcessName")
            // 不执行任何高权限初始化操作
        }
    }

    /**
     * Startup proceeds in timed stages on applicationScope. Payment state loads at once on IO.
     * Receivers are registered synchronously. The alive log, payment SDK init and dialog check run
     * after 2 s, and settings observation starts after 7 s. The update check is followed 5 s later
     * by the WorkManager job. Keep-alive workers are cancelled after their own delay. Each delayed
     * stage sits in its own try block, so one failure does not stop the others.
     */
    fun initializeApp(isMainProcess: Boolean = true) {
        // 将耗时初始化放入后台，避免阻塞UI
        applicationScope.launch(Dispatchers.IO) {
            try {
                // Runs concurrently with the paymentManager getter, which may already have created
                // the instance on another thread.
                paymentManagerField = PaymentManager.getInstance(this@RenvoRoAlarmApp)
                LogUtils.d("RenvoRoAlarmApp", "支付管理器初始化完成")
            } catch (e: Exception) {
                LogUtils.e("RenvoRoAlarmApp", "支付管理器初始化失败", e)
            }
        }

        // 仅主进程执行以下初始化
        if (isMainProcess) {
            // 从磁盘恢复全局最后记录
            try { PersonalInfoNetworkGuard.restoreGlobalLastFromDisk(this) } catch (_: Exception) {}
            // 冷启动：已同意隐私政策时进行激活校验并同步邮箱（IO线程）
            applicationScope.launch(Dispatchers.IO) {
                try {
                    // In the onCreate path isPrivacyPolicyAgreed is already true, so this returns
                    // at once from the cached flag. It only reaches storage when initializeApp is
                    // called from elsewhere before consent has been cached.
                    val agreed = readPrivacyPolicyAgreedFromStorage(this@RenvoRoAlarmApp)
                    if (agreed) {
                        // Both calls go through getInstance rather than paymentManagerField, so
                        // they do not depend on the coroutine above having finished.
                        PaymentManager.getInstance(this@RenvoRoAlarmApp).verifyActivationOnColdStart()
                        PaymentManager.getInstance(this@RenvoRoAlarmApp).syncEmailOnColdStart()
                    }
                } catch (e: Exception) {
                    LogUtils.e("RenvoRoAlarmApp", "冷启动激活校验失败", e)
                }
            }
            // 注册进程死亡监听广播
            registerProcessDeathReceiver()
            // 注册时间变化广播
            registerTimeChangeReceivers()
            // 将非UI关键初始化放入后台，延迟执行
            applicationScope.launch {
                try {
                    // The 2-second wait lets the first activity draw before these three steps run
                    // one after another on the Default dispatcher.
                    delay(2000) // 延迟2秒
                    startProcessAliveLog()
                    initAlipayAsync()
                    // Runs only after initAlipayAsync returns, because both are awaited in order
                    // inside one coroutine.
                    checkAndShowPaymentDialogAsync() // 支付弹窗检查
                } catch (e: Exception) {
                    LogUtils.e("RenvoRoAlarmApp", "后台初始化失败", e)
                }
            }
            // 延迟监听闹钟设置
            applicationScope.launch {
                try {
                    // collectLatest never completes, so this coroutine stays alive for the life of
                    // the process once the delay ends.
                    delay(7000)
                    observeAlarmSettings()
                } catch (_: Exception) { }
            }
            
            // 启动时延后检查更新
            applicationScope.launch {
                try {
                    // The update check and the WorkManager setup run one after the other in one
                    // coroutine, so the job is enqueued APP_DELAY_VERSION_CHECK_MS plus 5 seconds
                    // after start, or later if the check suspends.
                    delay(Constants.APP_DELAY_VERSION_CHECK_MS)
                    AppUpdateChecker.checkNow(
                        this@RenvoRoAlarmApp,
                        false,
                        UpdateCheckResultLogger
                    )
                } catch (_: Exception) { }
                
                // 延后在IO线程设置WorkManager任务
                try {
                    delay(5000)
                    // setupWorkManager reads stored schedule state and calls WorkManager, so it is
                    // moved to IO rather than the Default dispatcher.
                    withContext(Dispatchers.IO) {
                        setupWorkManager()
                    }
                } catch (_: Exception) { }
            }
            // Runs on the main thread, after onCreate returns, in the next main-loop turn.
            applicationScope.launch(Dispatchers.Main) {
                initLifecycleManager()
            }
            
            
            // 启动保活机制
            applicationScope.launch {
                try {
                    delay(Constants.APP_DELAY_KEEPALIVE_WORK_MS) // 延迟6秒
                    // This stage now only cancels keep-alive workers left over from earlier runs.
                    startKeepAliveWorkers()
                } catch (e: Exception) {
                    // 冷启动保活任务失败，不影响应用启动
                }
            }
            
            try {
                // The field lambda is registered rather than a new lambda, so the same reference
                // can later be passed to removePaymentStatusListener. The immediate check covers a
                // mode change that happened while the process was not running.
                addPaymentStatusListener(appPaymentStatusListener)
                // 启动时检查一次激活状态切换
                applicationScope.launch { handleActivationTransitionIfNeeded() }
            } catch (_: Exception) {}
        }
    }

    /**
     * Compares the current limited state with the flag "last_is_limited_timer" in
     * ComponentVisibilityPrefs and picks one of three branches: entering limited mode, leaving it,
     * or staying in it. When the app is not limited and the flag is false, it does nothing. Every
     * step has its own try, so a failed backup still lets the flag be written and the later steps
     * run.
     */
    internal suspend fun handleActivationTransitionIfNeeded() {
        try {
            val pm = paymentManager
            val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(applicationContext)
            // Limited only when payment is required and none of paid, free trial or temporary
            // activation holds. For example, required=true with an active trial gives
            // isLimited=false.
            val isLimited = isPaymentRequired && !pm.isPaid() && !pm.isInFreeTrial() && !pm.isTemporaryActivated()
            val prefs = getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            val lastSaved = try { prefs.getBoolean("last_is_limited_timer", false) } catch (_: Exception) { false }
            // Flag false and now limited means entry. All alarm enabled states and the current
            // settings are saved before the sample alarm is reset, so the restore branch has
            // something to bring back.
            if (isLimited && !lastSaved) {
                // 进入限制模式：备份当前状态并重置示例闹钟
                try { ActivationRestrictionManager.backupAllAlarmsEnabledStates(applicationContext, alarmRepository) } catch (_: Exception) {}
                try {
                    val current = alarmPreferences.alarmSettings.first()
                    backupAlarmSettingsApp(current)
                } catch (_: Exception) {}
                try {
                    ActivationRestrictionManager.backupSampleAlarmIfNeeded(applicationContext, alarmRepository)
                    ActivationRestrictionManager.resetSampleAlarmToDefault(applicationContext, alarmRepository)
                } catch (_: Exception) {}
                // Writing the flag last means a crash before it leaves the flag false, so the next
                // call takes the entry branch again and re-saves the backup.
                try { prefs.edit().putBoolean("last_is_limited_timer", true).apply() } catch (_: Exception) {}
            } else if (!isLimited && lastSaved) {
                // 退出限制模式：从备份恢复
                val restored = restoreAlarmSettingsApp()
                if (restored != null) {
                    try { alarmPreferences.updateAlarmSettings(restored) } catch (_: Exception) {}
                    try { prefs.edit().putBoolean("last_is_limited_timer", false).apply() } catch (_: Exception) {}
                    // Sent without a package, so any registered receiver for this action can get
                    // it, not only this app's receivers.
                    try { sendBroadcast(Intent("com.renvoro.alarm.ACTION_USER_STATUS_CHANGED")) } catch (_: Exception) {}
                }
                // These two restores run whether or not the settings restore succeeded, because
                // their backups are kept separately by the restriction manager.
                try { ActivationRestrictionManager.restoreSampleAlarmFromBackup(applicationContext, alarmRepository) } catch (_: Exception) {}
                try { ActivationRestrictionManager.restoreAllAlarmsEnabledStates(applicationContext, alarmRepository) } catch (_: Exception) {}
            } else if (isLimited) {
                // 持续限制模式：确保示例闹钟存在并保持默认
                try {
                    // Still limited, with the flag already true. This re-asserts the sample alarm
                    // in its default form each time, in case it was deleted or edited.
                    ActivationRestrictionManager.ensureSampleAlarmExists(applicationContext, alarmRepository)
                    ActivationRestrictionManager.resetSampleAlarmToDefault(applicationContext, alarmRepository)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    private fun backupAlarmSettingsApp(settings: AlarmSettings) {
        try {
            val sp = getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            // Each setting is written under its own key in AlarmSettingsBackupPrefs. Enum fields
            // are stored by constant name and read back with valueOf. Custom times go through
            // toSet, so their order and any duplicates are lost. The personalized battery fields
            // are left out and are taken from the live settings on restore.
            sp.edit()
                .putBoolean("backup_is_enabled", settings.isEnabled)
                .putInt("backup_interval_minutes", settings.intervalMinutes)
                .putString("backup_alarm_type", settings.alarmType.name)
                .putString("backup_notification_type", settings.notificationType.name)
                .putString("backup_time_format", settings.timeFormat.name)
                .putBoolean("backup_is_24_hour", settings.is24HourFormat)
                .putStringSet("backup_custom_times", settings.customTimes.toSet())
                .putBoolean("backup_announce_battery", settings.announceBattery)
                .putInt("backup_volume", settings.volume)
                .putBoolean("backup_dawn_half_hour", settings.dawnHalfHourEnabled)
                .putBoolean("backup_am_half_hour", settings.amHalfHourEnabled)
                .putBoolean("backup_pm_half_hour", settings.pmHalfHourEnabled)
                .putBoolean("backup_night_half_hour", settings.nightHalfHourEnabled)
                .putBoolean("backup_dawn_enabled", settings.dawnEnabled)
                .putBoolean("backup_am_enabled", settings.amEnabled)
                .putBoolean("backup_pm_enabled", settings.pmEnabled)
                .putBoolean("backup_night_enabled", settings.nightEnabled)
                .putString("backup_voice_type", settings.voiceType.name)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Rebuilds an AlarmSettings from the backup keys and returns null if no backup exists or
     * anything throws. Each field falls back to a fixed default when its key is absent, for
     * example interval 60 and volume 60. An enum name that no longer exists falls back to its
     * default instead of failing.
     */
    private fun restoreAlarmSettingsApp(): AlarmSettings? {
        return try {
            val sp = getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            // backup_alarm_type serves as the marker that a backup was written; the other keys are
            // not checked.
            if (!sp.contains("backup_alarm_type")) return null
            // 读取当前电量提醒设置
            val current = try {
                // runBlocking blocks the calling thread until a fresh AlarmPreferences emits its
                // first value. If the read fails, the battery reminder falls back to off with no
                // percentages.
                runBlocking {
                    AlarmPreferences(applicationContext).alarmSettings.first()
                }
            } catch (_: Exception) {
                null
            }
            AlarmSettings(
                isEnabled = sp.getBoolean("backup_is_enabled", true),
                intervalMinutes = sp.getInt("backup_interval_minutes", 60),
                alarmType = try { AlarmType.valueOf(sp.getString("backup_alarm_type", AlarmType.HALF_HOUR.name)!!) } catch (_: Exception) { AlarmType.HALF_HOUR },
                notificationType = try { NotificationType.valueOf(sp.getString("backup_notification_type", NotificationType.RINGTONE.name)!!) } catch (_: Exception) { NotificationType.RINGTONE },
                timeFormat = try { TimeFormat.valueOf(sp.getString("backup_time_format", TimeFormat.TIME_ONLY.name)!!) } catch (_: Exception) { TimeFormat.TIME_ONLY },
                is24HourFormat = sp.getBoolean("backup_is_24_hour", false),
                customTimes = sp.getStringSet("backup_custom_times", emptySet())?.toList() ?: emptyList(),
                // 从当前设置读取（保留用户修改）
                personalizedBatteryReminderEnabled = current?.personalizedBatteryReminderEnabled ?: false,
                personalizedBatteryPercentages = current?.personalizedBatteryPercentages ?: emptyList(),
                announceBattery = sp.getBoolean("backup_announce_battery", true),
                volume = sp.getInt("backup_volume", 60),
                dawnHalfHourEnabled = sp.getBoolean("backup_dawn_half_hour", false),
                amHalfHourEnabled = sp.getBoolean("backup_am_half_hour", false),
                pmHalfHourEnabled = sp.getBoolean("backup_pm_half_hour", false),
                nightHalfHourEnabled = sp.getBoolean("backup_night_half_hour", false),
                dawnEnabled = sp.getBoolean("backup_dawn_enabled", true),
                amEnabled = sp.getBoolean("backup_am_enabled", true),
                pmEnabled = sp.getBoolean("backup_pm_enabled", true),
                nightEnabled = sp.getBoolean("backup_night_enabled", true),
                voiceType = try { VoiceType.valueOf(sp.getString("backup_voice_type", DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name)!!) } catch (_: Exception) { DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE }
            )
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * 启动保活Worker
     */
    private fun startKeepAliveWorkers() {
        // Cancelling here clears keep-alive workers scheduled by earlier installs or runs. Nothing
        // in this class schedules new ones.
        try {
            // Worker保活已关闭，取消已有的保活Worker
            AlarmKeepAliveWorker.cancelAllKeepAliveWorkers(this)
            LogUtils.d("RenvoRoAlarmApp", "ENABLE_WORKER_KEEP_ALIVE=false，跳过 Worker 保活")
        } catch (e: Exception) {
            LogUtils.e("RenvoRoAlarmApp", "启动保活Worker失败", e)
        }
    }

    private fun initAlipay() {
        try {
            val alipayHelper = AlipayHelper.getInstance()
            alipayHelper.init(this)
            LogUtils.d("RenvoRoAlarmApp", "支付宝支付初始化成功")
        } catch (e: Exception) {
            LogUtils.e("RenvoRoAlarmApp", "支付宝支付初始化失败: ${e.message}", e)
        }
    }
    
    /**
     * 异步初始化支付宝支付（不阻塞UI线程）
     */
    private suspend fun initAlipayAsync() {
        // Same body as initAlipay, but moved onto IO and suspending, so the startup coroutine
        // waits for it before the dialog check.
        withContext(Dispatchers.IO) {
            try {
                val alipayHelper = AlipayHelper.getInstance()
                alipayHelper.init(this@RenvoRoAlarmApp)
                LogUtils.d("RenvoRoAlarmApp", "支付宝支付异步初始化成功")
            } catch (e: Exception) {
                LogUtils.e("RenvoRoAlarmApp", "支付宝支付异步初始化失败: ${e.message}", e)
            }
        }
    }

    /**
     * Checks the process name itself and does not rely on the caller, so calling it from a
     * non-main process only logs and returns.
     */
    private fun startProcessAliveLog() {
        // 只在主进程中输出进程存活日志
        val currentProcessName = getCurrentProcessName()
        if (currentProcessName != packageName) {
            LogUtils.d("RenvoRoAlarmApp", "当前是子进程: $currentProcessName，不输出进程存活日志")
            return
        }
        
        LogUtils.d("RenvoRoAlarmApp", "启动进程存活日志，当前进程: $currentProcessName")
        applicationScope.launch {
            try {
                // Wakes every PROCESS_ALIVE_LOG_INTERVAL until isRunning turns false; the
                // coroutine keeps the scope busy but does no other work.
                while (isRunning) {
                    delay(PROCESS_ALIVE_LOG_INTERVAL)
                }
            } catch (e: Exception) {
                LogUtils.e("RenvoRoAlarmApp", "进程存活日志输出异常", e)
            }
        }
    }

    /**
     * API 28+ reads the name directly. Older versions scan running processes for this pid. If the
     * list is null or has no match, packageName is returned, which marks the process as main.
     */
    private fun getCurrentProcessName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val pid = android.os.Process.myPid()
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses?.forEach { processInfo ->
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return packageName
    }

    private fun observeAlarmSettings() {
        applicationScope.launch {
            // collectLatest cancels the handler for an earlier value if a new settings value
            // arrives before it finishes, so only the latest settings are fully handled.
            alarmPreferences.alarmSettings.collectLatest { settings ->
                handleAlarmSettings(settings)
            }
        }
    }

    private fun recordAppUsage() {
    }

    override fun onTerminate() {
        // Cleared first so the alive-log loops exit on their next wake-up.
        isRunning = false
        // 应用终止时，尝试重新启动统一服务
        startUnifiedService()
        super.onTerminate()
    }

    /**
     * Android 12+ in the background defers the start by setting pendingStartUnifiedService.
     * Android 8–11 try startForegroundService and defer on an exception. Below 8 a plain
     * startService is used. The pending flag is consumed by tryStartUnifiedServiceIfPending when
     * an activity resumes.
     */
    internal fun startUnifiedService() {
        val serviceIntent = Intent(this, UnifiedAlarmService::class.java).apply {
            action = "START_FROM_APP"
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // isAppInForeground is based only on the started-activity count in this process, so a
            // service process with no activities always counts as background here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isAppInForeground) {
                // 仅在 Android 12+ 且当前无前台Activity（大概率为后台）时，推迟到前台再启动
                LogUtils.w("RenvoRoAlarmApp", "当前处于后台，延迟启动前台闹钟服务至应用回到前台")
                pendingStartUnifiedService = true
                return
            }
            // 尝试启动，捕获后台限制异常，失败则挂起等待前台
            try {
                // Android 12+ can still throw here even with an activity started, for example when
                // a start is refused by the system. That case is caught and deferred the same way
                // as the background check.
                startForegroundService(serviceIntent)
                LogUtils.i("RenvoRoAlarmApp", "已启动前台闹钟服务(Android ${Build.VERSION.SDK_INT})")
            } catch (e: Exception) {
                LogUtils.w("RenvoRoAlarmApp", "启动前台闹钟服务被拒绝，将延迟到前台启动: ${e.message}")
                pendingStartUnifiedService = true
            }
        } else {
            // Below Android 8 this call is not wrapped, so an exception from startService reaches
            // the caller.
            startService(serviceIntent)
            LogUtils.i("RenvoRoAlarmApp", "已启动闹钟服务(Android < 8.0)")
        }
    }

    private fun tryStartUnifiedServiceIfPending() {
        if (pendingStartUnifiedService) {
            // Cleared before the retry so that a fresh deferral inside startUnifiedService sets it
            // again for the next resume instead of being overwritten.
            pendingStartUnifiedService = false
            try {
                startUnifiedService()
            } catch (e: Exception) {
                LogUtils.w("RenvoRoAlarmApp", "前台补启动闹钟服务失败: ${e.message}")
            }
        }
    }

    /**
     * Interval = base from the distance to the next stored target, then raised when the alarm
     * service is running. With UPDATE, an existing "alarm_work" keeps running with the new
     * interval instead of being cancelled and queued again.
     */
    fun setupWorkManager() {
        // 根据下一次目标时间调节周期：15/20/45分钟
        val base = computeWorkerBaseIntervalMinutes()
        // 服务状态联动：服务持续运行且计划较远(>30min)，进一步降频
        val adjusted = adjustWorkManagerIntervalByServiceState(base)
        val constraints = Constraints.Builder()
            .setRequiresDeviceIdle(false)
            .build()

        // WorkManager raises any periodic interval below 15 minutes to 15, so every value produced
        // here is at or above that minimum.
        val workRequest = PeriodicWorkRequestBuilder<AlarmWorker>(
            adjusted.toLong(), TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "alarm_work",
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest
            )
        
        LogUtils.i("RenvoRoAlarmApp", "已设置WorkManager任务，检查间隔: ${adjusted} 分钟")
    }

    /**
     * Minutes are truncated toward zero. A target 30 min 50 s away gives 30, which maps to 15. A
     * past target gives a negative value, which also maps to 15. 90 minutes gives 20, and no
     * stored target gives 45.
     */
    private fun computeWorkerBaseIntervalMinutes(): Int {
        // 读取最近调度的下一次目标时间
        val targetMs = computeStoredNextTargetTimeMillis() ?: return 45
        val now = System.currentTimeMillis()
        val deltaMin = ((targetMs - now) / 60000L).toInt()
        return when {
            deltaMin <= 30 -> 15
            deltaMin <= 120 -> 20
            else -> 45
        }
    }

    private fun adjustWorkManagerIntervalByServiceState(baseIntervalMinutes: Int): Int {
        val isServiceRunning = UnifiedAlarmService.isRunning()
        if (!isServiceRunning) return baseIntervalMinutes
        val targetMs = computeStoredNextTargetTimeMillis() ?: return baseIntervalMinutes
        // Only applies while UnifiedAlarmService reports running and a target is stored. For
        // example, delta 50 with base 20 becomes max(20,45)=45, delta 20 with base 15 becomes
        // max(15,30)=30, and delta 10 with base 15 stays 15 because coerceAtMost(20) only caps.
        val deltaMin = ((targetMs - System.currentTimeMillis()) / 60000L).toInt()
        // 服务在运行且临近点较远，进一步降频至至少45分钟
        return if (deltaMin > 30) maxOf(baseIntervalMinutes, 45) else if (deltaMin > 15) maxOf(baseIntervalMinutes, 30) else baseIntervalMinutes.coerceAtMost(20)
    }

    /**
     * Both interval helpers call this separately, so the two reads can see different stored
     * targets if the service updates it in between.
     */
    private fun computeStoredNextTargetTimeMillis(): Long? {
        return UnifiedAlarmService.getStoredNextTargetTimeMillis(this)
    }

    /**
     * WorkManager reads this when it initializes through Configuration.Provider. The
     * HiltWorkerFactory is what lets AlarmWorker receive injected dependencies, and logs below
     * INFO are dropped.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .setMinimumLoggingLevel(Log.INFO)
            .build()

    /**
     * The receiverRegistered guard is per Application instance, so each process registers at most
     * once. Only ACTION_MY_PACKAGE_REPLACED is in the filter.
     */
    private fun registerProcessDeathReceiver() {
        if (receiverRegistered) {
            // 避免重复注册
            LogUtils.d("RenvoRoAlarmApp", "广播接收器已注册，跳过")
            return
        }

        try {
            val processDeathReceiver = ProcessDeathReceiver()
            val intentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
            }

            // Android 14+ needs an explicit exported flag for runtime-registered receivers.
            // NOT_EXPORTED still lets system broadcasts such as package replacement through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(processDeathReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(processDeathReceiver, intentFilter)
            }

            receiverRegistered = true
            LogUtils.d("RenvoRoAlarmApp", "已注册进程死亡广播接收器")
        } catch (e: Exception) {
            LogUtils.e("RenvoRoAlarmApp", "注册进程死亡广播接收器失败", e)
        }
    }

    /**
     * The flag lives in app_settings, which is app-private storage, so it goes away when the app's
     * data is cleared.
     */
    private fun hasShownBatteryOptimizationRequestInCurrentInstall(): Boolean {
        return getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("battery_optimization_shown_current_install", false)
    }

    private fun markBatteryOptimizationRequestShownInCurrentInstall() {
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("battery_optimization_shown_current_install", true).apply()
    }

    /**
     * 请求加入电池优化白名单（本次安装仅请求一次）
     */
    fun requestBatteryOptimizationWhitelist() {
        // The flag is set on every path that gets past this check: already whitelisted, handled by
        // the OEM page, either intent opened, or both intents failing. So the request runs at most
        // once while the flag stays stored.
        if (hasShownBatteryOptimizationRequestInCurrentInstall()) {
            return
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val pkg = packageName
        if (!powerManager.isIgnoringBatteryOptimizations(pkg)) {
            // 华为/荣耀设备优先跳转到电池详情页
            try {
                // The OEM helper decides the device type and whether its battery detail page
                // opened. It returns early only when that page actually opened; otherwise the
                // generic request follows.
                if (OemSettingsHelper.isHuaweiOrHonorDevice()) {
                    val handled = OemSettingsHelper.openHuaweiBatteryDetailIfPossible(this)
                    if (handled) {
                        markBatteryOptimizationRequestShownInCurrentInstall()
                        return
                    }
                }
            } catch (e: Exception) {
                LogUtils.w("RenvoRoAlarmApp", "优先跳转启动管理失败: ${e.message}")
            }

            try {
                // The package URI names which app to exempt. FLAG_ACTIVITY_NEW_TASK is required
                // because this starts an activity from the Application context, not from an
                // Activity.
                val directPrompt = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:$pkg")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(directPrompt)
                LogUtils.d("RenvoRoAlarmApp", "已请求系统忽略电池优化授权对话框")
            } catch (e: Exception) {
                LogUtils.w("RenvoRoAlarmApp", "直接请求忽略电池优化失败，尝试打开设置页: ${e.message}")
                try {
                    val settingsIntent = Intent().apply {
                        // The fallback opens the system list of apps without naming this package,
                        // so the user has to find the app there.
                        action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(settingsIntent)
                    LogUtils.d("RenvoRoAlarmApp", "已打开电池优化设置列表页")
                } catch (e2: Exception) {
                    LogUtils.e("RenvoRoAlarmApp", "所有尝试都失败了", e2)
                }
            }
        } else {
            LogUtils.d("RenvoRoAlarmApp", "应用已在电池优化白名单中")
        }
        markBatteryOptimizationRequestShownInCurrentInstall()
    }

    /**
     * Reads the live system state every time, unlike the once-per-install flag.
     */
    fun isInBatteryOptimizationWhitelist(): Boolean {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    fun isAppLockedInRecentTasks(): Boolean {
        return false
    }

    private suspend fun checkAndShowPaymentDialogAsync() {
        LogUtils.d("RenvoRoAlarmApp", "自动弹窗机制已禁用，跳过检查")
    }

    internal fun getCurrentForegroundActivity(): Context? {
        return null
    }

    /**
     * Three gates in order: a dialog already showing, a payment flow in progress, then the
     * manager's own rule. Only the third clears shouldShowPaymentDialogOnNextActivity. The dialog
     * is created on the main thread in a new scope that is not tied to applicationScope.
     */
    fun showPaymentDialog(context: Context) {
        if (PaymentDialog.isReallyShowing()) {
            LogUtils.d("RenvoRoAlarmApp", "激活软件弹窗已在显示中，跳过重复显示")
            return
        }
        if (paymentManager.isInPaymentProcess()) {
            LogUtils.d("RenvoRoAlarmApp", "其它弹窗/支付流程进行中，抑制自动激活软件弹窗")
            return
        }
        val pm = paymentManager
        if (!pm.shouldShowPaymentDialog()) {
            LogUtils.d("RenvoRoAlarmApp", "条件不满足或已被全局状态短路，不显示激活软件弹窗")
            shouldShowPaymentDialogOnNextActivity = false
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            PaymentDialog(context).show(PaymentDialogResultLogger)
        }
    }

    /**
     * Mirror of startProcessAliveLog for the ":alarm_service" process, checked by suffix on the
     * current process name.
     */
    private fun startAlarmServiceProcessLog() {
        // 只在闹钟服务进程中输出存活日志
        if (!getCurrentProcessName().endsWith(":alarm_service")) {
            return
        }

        LogUtils.d("RenvoRoAlarmApp", "启动闹钟服务进程存活日志")
        applicationScope.launch {
            try {
                while (isRunning) {
                    delay(PROCESS_ALIVE_LOG_INTERVAL)
                }
            } catch (e: Exception) {
                LogUtils.e("RenvoRoAlarmApp", "闹钟服务进程存活日志输出异常", e)
            }
        }
    }

    /**
     * Everything here is a per-process static. Listeners, consent and the foreground count in the
     * main process are not seen by the ":alarm_service" process.
     */
    companion object {
        private const val ALARM_JOB_ID = 1001
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
        private const val SERVICE_CHECK_INTERVAL_MS = 15 * 60 * 1000L
        
        // 全局应用上下文
        private var sAppContext: Context? = null
        
        /**
         * 全局应用上下文
         */
        val appContext: Context?
            get() = sAppContext

        // 支付状态变化监听器
        private val paymentStatusListeners = mutableListOf<() -> Unit>()
        /**
         * Listeners are kept in registration order, and a listener added twice is called twice;
         * remove drops only the first matching entry.
         */
        fun addPaymentStatusListener(listener: () -> Unit) {
            paymentStatusListeners.add(listener)
        }
        fun removePaymentStatusListener(listener: () -> Unit) {
            paymentStatusListeners.remove(listener)
        }
        /**
         * Calls each listener synchronously on the caller's thread. The app's own listener only
         * launches a coroutine, so it returns at once.
         */
        fun notifyPaymentStatusChanged() {
            paymentStatusListeners.forEach { it() }
        }

        // 全局隐私政策状态
        var isPrivacyPolicyAgreed = false

        // 下次进入Activity时是否显示支付弹窗
        var shouldShowPaymentDialogOnNextActivity = false

        /**
         * 从持久化存储同步读取隐私政策状态
         */
        fun readPrivacyPolicyAgreedFromStorage(context: Context): Boolean {
            // Only a true value is cached in isPrivacyPolicyAgreed. A stored false is read again
            // on every call, so consent given later is picked up without a restart.
            if (isPrivacyPolicyAgreed) return true
            return try {
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val v = prefs.getBoolean("privacy_policy_agreed", false)
                if (v) isPrivacyPolicyAgreed = true
                v
            } catch (e: IllegalStateException) {
                // 设备未解锁，无法读取CE存储，默认允许执行
                LogUtils.d("RenvoRoAlarmApp", "设备未解锁，无法读取隐私政策状态，默认允许执行: ${e.message}")
                // Unlike readPrivacyPolicyAgreedSafely, which returns false when storage can't be
                // read, this returns true for any read failure, and the result is not cached.
                true
            } catch (e: Exception) {
                // 其他异常，默认允许执行
                LogUtils.e("RenvoRoAlarmApp", "读取隐私政策状态失败，默认允许执行: ${e.message}", e)
                true
            }
        }

        // 应用前后台状态
        private var foregroundActivityCount = 0

        /**
         * True while at least one activity is between onActivityStarted and onActivityStopped in
         * this process.
         */
        internal val isAppInForeground: Boolean
            get() = foregroundActivityCount > 0
        
        /**
         * 应用启动时间（ms）
         */
        var appStartTimeMs: Long = System.currentTimeMillis()
            private set
    }

    /**
     * Guards registerProcessDeathReceiver; it is set only after registerReceiver returns without
     * throwing.
     */
    private var receiverRegistered = false
    /**
     * Set when a foreground-service start is deferred or refused, and cleared on the next
     * onActivityResumed.
     */
    private var pendingStartUnifiedService = false
    /**
     * Guards registerTimeChangeReceivers, which onCreate and initializeApp both call in the main
     * process.
     */
    private var timeChangeReceiverRegistered = false
    /**
     * Held as fields so the registered receiver instances stay reachable by this Application.
     */
    private var alarmReceiver: AlarmReceiver? = null
    private var timeChangedReceiver: TimeChangedReceiver? = null

    /**
     * Font scale and saved script style are applied to every activity as it is created, before its
     * own onCreate body runs.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // 在Activity创建时设置字体缩放
        FontScaleUtil.setDefaultFontScale(activity)
        try {
            ChineseScriptUtil.applySavedStyleToActivity(activity)
        } catch (_: Exception) {}
    }

    /**
     * onStart/onStop pairs are counted instead of resume/pause, so a dialog-style activity on top
     * does not count as leaving the foreground.
     */
    override fun onActivityStarted(activity: Activity) {
        // 当Activity开始时，增加前台计数
        foregroundActivityCount++
    } 

    /**
     * Runs for every resumed activity, but it does nothing unless a deferred start is pending.
     */
    override fun onActivityResumed(activity: Activity) {
        // 回到前台时，尝试补启动闹钟前台服务
        tryStartUnifiedServiceIfPending()
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * The clamp at zero keeps an unmatched stop, for example one for an activity started before
     * these callbacks were registered, from driving the count negative.
     */
    override fun onActivityStopped(activity: Activity) {
        // 当Activity停止时，减少前台计数
        foregroundActivityCount--
        if (foregroundActivityCount < 0) foregroundActivityCount = 0
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Returns false if UserManager is unavailable or throws, so callers treat an unknown state as
     * locked.
     */
    private fun isUserUnlockedCompat(): Boolean {
        return try {
            val um = getSystemService(UserManager::class.java)
            um?.isUserUnlocked ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks the unlock state first because credential-encrypted SharedPreferences cannot be read
     * before the first unlock. Any failure yields false, so onCreate then skips all consent-gated
     * setup in that process.
     */
    private fun readPrivacyPolicyAgreedSafely(): Boolean {
        // 如果设备未解锁，无法访问 CE 存储
        if (!isUserUnlockedCompat()) {
            LogUtils.w("RenvoRoAlarmApp", "设备未解锁，跳过隐私政策 SharedPreferences 读取，使用默认值 false")
            return false
        }
        
        return try {
            val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            prefs.getBoolean("privacy_policy_agreed", false)
        } catch (e: IllegalStateException) {
            // 对于设备未解锁的情形，返回默认值 false，仅记录警告
            LogUtils.w("RenvoRoAlarmApp", "访问 SharedPreferences 失败（可能仍未解锁），使用默认值: ${e.message}")
            false
        } catch (e: Exception) {
            // 其他异常，记录错误但返回默认值
            LogUtils.e("RenvoRoAlarmApp", "读取隐私政策状态失败: ${e.message}", e)
            false
        }
    }

    private fun registerTimeChangeReceivers() {
        // On the onCreate path, initializeApp registers the receivers first, so this second call
        // from onCreate returns here.
        if (timeChangeReceiverRegistered) {
            // 避免重复注册
            LogUtils.d("RenvoRoAlarmApp", "时间变化广播接收器已注册，跳过")
            return
        }
        
        // 只在主进程中注册时间变化广播接收器
        val currentProcessName = getCurrentProcessName()
        // Repeats the process check so a call from a non-main process cannot register these
        // receivers.
        if (currentProcessName != packageName) {
            LogUtils.d("RenvoRoAlarmApp", "非主进程，不注册时间变化广播接收器")
            return
        }
        
        try {
            // 初始化接收器实例
            alarmReceiver = AlarmReceiver()
            // 注册AlarmReceiver监听TIME_SET广播
            val alarmFilter = IntentFilter().apply {
                // AlarmReceiver and TimeChangedReceiver get the same two actions, so every clock
                // or timezone change reaches both receivers.
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            
            // 初始化TimeChangedReceiver实例
            timeChangedReceiver = TimeChangedReceiver()
            // 注册TimeChangedReceiver监听TIME_CHANGED和TIMEZONE_CHANGED广播
            val timeChangedFilter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            
            // 根据Android版本注册广播接收器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // If the second registration throws, the first stays registered while the flag
                // stays false, so a later call registers a fresh AlarmReceiver again.
                registerReceiver(alarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED)
                registerReceiver(timeChangedReceiver, timeChangedFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(alarmReceiver, alarmFilter)
                registerReceiver(timeChangedReceiver, timeChangedFilter)
            }
            
            // Set only after both registrations succeed; an exception leaves it false so a later
            // call tries again.
            timeChangeReceiverRegistered = true
            
            LogUtils.d("RenvoRoAlarmApp", "已动态注册时间变化广播接收器（TIME_CHANGED, TIMEZONE_CHANGED）")
        } catch (e: Exception) {
            LogUtils.e("RenvoRoAlarmApp", "注册时间变化广播接收器失败", e)
        }
    }
}
