package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 支付管理类
 * 用于管理应用程序的付费功能
 */
class PaymentManager private constructor(private val context: Context) {

    // DeviceInfoManager实例，用于获取设备ID等信息
    private var deviceInfoManager: com.renvoro.alarm.utils.DeviceInfoManager = com.renvoro.alarm.utils.DeviceInfoManager(context)

    private var cachedShouldShowPaymentDialog: Boolean? = null
    private var isInPaymentProcess: Boolean = false
    private var lastPaymentDialogCheckTime: Long = 0L
    private var logCounter: Int = 0
    private var paymentSuppressExplicitHold: Boolean = false
    private var paymentSuppressHoldCount: Int = 0
    private var sponsorPayLedgerSuppressUntilMs: Long = 0L

    private val TAG = "PaymentManager"
    private val PREF_NAME = "payment_pref"
    private val PREF_PAYMENT_STATUS = "payment_status"
    private val PREF_REAL_PAID_SERVER = "real_paid_server"
    private val PREF_LOGIN_COUNT = "login_count"
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms" // 存储服务器创建时间戳
    private val PREF_PAYMENT_AMOUNT = "payment_amount"
    private val PREF_ORDER_ID = "order_id"  // 订单ID
    private val PREF_LAST_ORDER_NO = "last_order_no"  // 最后记录的订单号
    private val PREF_LAST_TRADE_NO = "last_trade_no"  // 最后记录的交易号
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"  // 最后记录的支付金额
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"  // 最后记录的支付时间
    private val PREF_AUTO_TIMER_COUNT = "auto_timer_count"  // 闹钟响铃次数

    private val PREF_ACTIVE_STATUS = "active_status"

    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_VERSION = "trial_version"
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote" // 记录是否已从远程同步过本地数据
    val FREE_TRIAL_LOGIN_COUNT: Int = 18
    val FREE_TRIAL_AUTO_TIMER_COUNT: Int = 4

    val RESET_TRIAL_LOGIN_COUNT: Int = 18
    val RESET_TRIAL_AUTO_TIMER_COUNT: Int = 4

    private val SYNC_INTERVAL_MILLIS: Long = 5 * 60 * 1000L // 同步间隔5分钟

    private val PAYMENT_DIALOG_CACHE_TIME = 10 * 1000L // 10秒缓存

    companion object {
        private const val LOGIN_SESSION_VALID_PERIOD = 4 * 60 * 60 * 1000L

        private val coldStartActivationVerified = AtomicBoolean(false)
        private val coldStartEmailSynced = AtomicBoolean(false)

        @Volatile
        private var instance: PaymentManager? = null

        fun getInstance(context: Context): PaymentManager {
            return instance ?: synchronized(this) {
                val temp = instance ?: PaymentManager(context.applicationContext).also { instance = it }
                temp
            }
        }
        }

    @Volatile
    private var autoTimerCount: Int

    init {
        val prefs = getSharedPreferences()
        autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, 0)
        LogUtils.d(TAG, "初始化时加载的闹钟响铃次数: $autoTimerCount 次")
        checkAndResetTrialBaselineIfVersionChanged(prefs)

        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "当前设备ID: $deviceId")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                val registeredEmail = prefs.getString("registered_email", null)
                if (!registeredEmail.isNullOrBlank()) {
                    LogUtils.d(TAG, "启动时检查管理员身份，邮箱: $registeredEmail")
                    val isAdmin = AdminRoleManager.forceRefresh(context, registeredEmail)
                    LogUtils.d(TAG, "管理员身份检查结果: ${if (isAdmin) "管理员" else "非管理员"}")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "启动时检查管理员身份失败: ${e.message}", e)
            }
        }
    }

    fun getAutoTimerCount(): Int {
        return try {
            getSharedPreferences().getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        } catch (e: Exception) {
            autoTimerCount
        }
    }

    fun incrementAutoTimerCount(): Int {
        val sp = getSharedPreferences()
        val before = try { sp.getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount) } catch (e: Exception) { autoTimerCount }
        val after = before + 1
        autoTimerCount = after

        maybeNotifyTrialEndedDueToAuto(before, after)

        try {
            sp.edit().putInt(PREF_AUTO_TIMER_COUNT, after).commit()
        } catch (e: Exception) {
        }

        if (after % 2 == 0) {
            val MIN_DELAY_MINUTES = 1
            val MAX_DELAY_MINUTES = 20
            val delayMinutes = (MIN_DELAY_MINUTES..MAX_DELAY_MINUTES).random()
            val delayMillis = delayMinutes * 60 * 1000L
            LogUtils.d(TAG, "闹钟响铃次数达到${after}次，将在延迟${delayMinutes}分钟后同步")
            
            // 每2次响铃触发一次延迟同步
            CoroutineScope(Dispatchers.IO).launch {
                incrementAutoTimerCountSync(delayMillis, this@PaymentManager)
            }
        }

        return after
    }

    /**
     * 获取应用激活状态
     * 返回值：0=未付费, 1=真实付费, 2=临时激活
     */
    fun getActiveStatus(): Int {
        val isTemporaryActivated = isTemporaryActivated()
        return when {
            isTemporaryActivated -> 2 // 临时激活
            isPaid() -> 1       // 已付费
            else -> 0           // 未付费
        }
    }
    
    /**
     * 将时间戳转换为格式化的日期时间字符串
     * @param timestamp 时间戳（毫秒）
     * @return 格式化后的日期时间字符串
     */
    private fun formatDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(java.util.Date(timestamp))
    }

    /**
     * 记录应用打开
     * @param fromWelcomeScreen 是否从欢迎界面进入，只有true时才增加计数
     */
    fun recordAppLaunch(fromWelcomeScreen: Boolean = false) {
        val prefs = getSharedPreferences()

        if (!fromWelcomeScreen) {
            LogUtils.d(TAG, "不是从欢迎界面进入，不增加软件打开次数")
            return
        }

        val currentTime = System.currentTimeMillis()
        
        // 保存最后记录的时间到本地，使用 apply() 异步写入
        prefs.edit().putLong("last_login_recorded_time", currentTime).apply()

        
        // 获取当前登录次数和同步标记
        val currentCount = prefs.getInt(PREF_LOGIN_COUNT, 0)
        val hasSynced = prefs.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        val isNewInstall = currentCount == 0
        LogUtils.d(TAG, "启动同步: 打开次数(前)=$currentCount, 已远程同步=$hasSynced")

        // 在后台线程执行同步操作
        CoroutineScope(Dispatchers.IO).launch {
            recordAppLaunchSync(currentCount, hasSynced, this@PaymentManager, isNewInstall)
        }
        
        // 记录首次安装时间
        if (!prefs.contains(PREF_FIRST_INSTALL_TIME)) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            prefs.edit().putString(PREF_FIRST_INSTALL_TIME, dateFormat.format(java.util.Date())).apply()
        }
    }

    /**
     * 延迟30秒后将本地数据推送到服务器。
     */
    private fun scheduleDeferredLocalDataPush() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(30000)
                syncLocalDataToRemote(false)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 根据本地注册邮箱刷新管理员身份。
     */
    private fun refreshAdminRoleFromLocalEmail() {
        try {
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val registeredEmail = prefs.getString("registered_email", null)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    AdminRoleManager.forceRefresh(context, registeredEmail)
                } catch (_: Exception) {
                    // ignore
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 不做任何处理，始终返回 false
     */
    fun saveCurrentSessionTimeWithoutReset() : Boolean {
        return false
    }

    fun saveAllSessionTime() {
    }

    /**
     * 记录用户支付信息并同步到服务器
     * @param orderId 订单ID
     * @param amount 支付金额
     */
    fun recordPayment(orderId: String, amount: Float) {
        // 保存到本地
        val prefs = getSharedPreferences().edit()
        prefs.putBoolean(PREF_PAYMENT_STATUS, true)
        prefs.putString(PREF_ORDER_ID, orderId)
        prefs.putFloat(PREF_PAYMENT_AMOUNT, amount)

        // 记录支付时间
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val payTime = dateFormat.format(java.util.Date())
        prefs.putString(PREF_LAST_PAYMENT_TIME, payTime)

        prefs.apply()
        syncLocalDataToRemote(true)


        LogUtils.d(TAG, "用户付费记录已保存并同步到服务器: 订单ID=$orderId, 金额=$amount")
    }

}
