package com.renvoro.alarm.utils

import android.content.Context

/**
 * 应用常量定义
 */
object Constants {
    // SharedPreferences名称
    const val PREFS_NAME = "com.renvoro.alarm_preferences"
    
    // 时间校准容错时间（秒）
    // 用于判断报时时间是否合理，实际报时时间允许在闹钟时间±5分钟范围内
    const val TIME_ANNOUNCE_TOLERANCE_SECONDS = 300 // 5分钟 = 300秒
    /**
     * This must stay equal to TIME_ANNOUNCE_TOLERANCE_SECONDS × 1000: 300 s = 300000 ms.
     */
    const val TIME_ANNOUNCE_TOLERANCE_MS = 5 * 60 * 1000L // 5分钟（毫秒）
    
    // 试用期相关配置
    const val FREE_TRIAL_AUTO_TIMER_COUNT = 4                    // 首次登录试用期：前4次自动计时器
    const val FREE_TRIAL_LOGIN_COUNT = 18                        // 首次登录试用期：前18次登录
    const val ACTIVATION_DISCOUNT_WINDOW_HOURS = 48               // 激活优惠期：48小时
    const val ACTIVATION_ACTIVE_USER_WINDOW_HOURS = 7 * 24       // 激活老用户窗口：7x24小时
    /**
     * 7 × 24 = 168 hours, and 168 × 3600 = 604800 seconds. This is Int arithmetic, well within
     * range.
     */
    const val ACTIVATION_ACTIVE_USER_WINDOW_SECONDS = ACTIVATION_ACTIVE_USER_WINDOW_HOURS * 3600 // 激活老用户窗口（7x24小时=604800秒）
    
    /**
     * 48 × 3600 = 172800 seconds.
     */
    const val ACTIVATION_DISCOUNT_WINDOW_SECONDS = ACTIVATION_DISCOUNT_WINDOW_HOURS * 3600 // 激活优惠期（48小时=172800秒）
    // 重置试用期：重置后的自动计时器次数与登录次数
    const val RESET_TRIAL_AUTO_TIMER_COUNT = 4
    /**
     * The reset values currently match the first-login values (4 timers, 18 logins). They are kept
     * separate so the two can differ.
     */
    const val RESET_TRIAL_LOGIN_COUNT = 18
    
    // 支付相关配置 - 激活相关
    const val PRODUCT_ID_FULL_VERSION = "com.renvoro.alarm.full_version" // 激活产品ID
    const val PRODUCT_NAME = "浅夏闹钟软件激活" // 激活产品名称
    const val PRODUCT_DESCRIPTION = "激活浅夏闹钟软件" // 激活产品描述
    
    // 支付相关配置 - 不同用户类型的价格（元）
    const val PRICE_BIND_DEVICE_NEW_USER = 25.0    // 绑定设备后新用户优惠价
    const val PRICE_BIND_EMAIL_NEW_USER = 28.0     // 绑定邮箱后新用户优惠价
    const val PRICE_BIND_DEVICE_ACTIVE_USER = 30.0  // 绑定设备后激活老用户特惠价
    const val PRICE_BIND_EMAIL_ACTIVE_USER = 33.0   // 绑定邮箱后激活老用户特惠价
    const val PRICE_BIND_DEVICE_EXISTING_USER = 35.0 // 绑定设备后已有用户特惠价
    const val PRICE_BIND_EMAIL_EXISTING_USER = 38.0  // 绑定邮箱后已有用户特惠价
    /**
     * Each original price is the discounted device price plus 5: new users 25 → 30, active users
     * 30 → 35, existing users 35 → 40. The email prices sit 3 above the device prices.
     */
    const val PRICE_ORIGINAL_NEW_USER = 30.0              // 新用户没有激活前的原价（用于显示划掉效果）
    const val PRICE_ORIGINAL_ACTIVE_USER = 35.0       // 激活老用户没有激活前的原价（用于显示划掉效果）
    const val PRICE_ORIGINAL_EXISTING_USER = 40.0   // 已有用户没有激活前的原价（用于显示划掉效果）
    
    // 支持作者活动总金额（元）
    const val SPONSOR_ACTIVATION_TOTAL_YUAN = 20.0          // 支持作者活动总金额（元），用于计算支持作者活动剩余名额
    
    // 红包活动相关配置
    const val RED_PACKET_AMOUNT_NEW_USER = 5.0        // 新用户红包金额（元）
    const val RED_PACKET_AMOUNT_ACTIVE_USER = 7.0    // 激活老用户红包金额（元）
    /**
     * This has no user-type suffix but is the existing-user amount, alongside the new-user and
     * active-user amounts above.
     */
    const val RED_PACKET_AMOUNT = 10.0                // 已有用户红包金额（元）
    
    // 反馈功能控制：单设备最多可发送反馈条数
    const val FEEDBACK_MAX_PER_DEVICE = 3
    
    // 首帧延迟配置
    // 用于控制应用启动时首帧显示和非关键初始化操作的延迟执行时间
    const val FIRST_FRAME_DEFER_MS = 1200L
    
    // 开屏延迟配置
    const val SPLASH_DELAY_MS = 2000L
    
    // 应用启动延迟任务配置
    // 统一管理应用启动时各个延后任务的延迟时间
    const val APP_DELAY_VERSION_CHECK_MS = 4000L          // 版本更新检查延迟时间
    const val APP_DELAY_EMAIL_SYNC_MS = 5000L             // 邮箱数据打包上传延迟时间
    const val APP_DELAY_KEEPALIVE_WORK_MS = 6000L         // 保活 WorkManager 调度延迟时间
    const val APP_DELAY_LIFECYCLE_INIT_MS = 7000L         // 完整 LifecycleManager 初始化延迟时间
    const val APP_DELAY_DEFERRED_USER_DATA_PUSH_MS = 30000L // 延迟推送完整用户数据（失败重试）延迟时间
    const val APP_DELAY_PAYMENT_DIALOG_MS = 6000L         // 支付弹窗显示延迟时间（保留配置）

    /**
     * 支付弹窗自动弹出开关
     * true: 启用自动弹窗逻辑
     * false: 禁用自动弹窗
     */
    const val ENABLE_AUTO_PAYMENT_DIALOG = false
    
    // 保活相关配置
    const val USE_ONLY_ALARM_MANAGER = false // 是否仅使用AlarmManager实现保活，禁用自重置alarm和前台服务
    const val ENABLE_KEEPALIVE_ALARM = false // 保留兼容
    const val ENABLE_WORKER_KEEP_ALIVE = false // 是否启用WorkManager作为保活兜底（默认关闭）
    const val ENABLE_SERVICE_IDLE_EXIT = false // 是否启用服务空闲退出（默认关闭）
    const val SERVICE_IDLE_EXIT_THRESHOLD_MS = 10 * 60 * 1000L // 服务空闲退出阈值（10分钟）
    
    // 文件日志配置
    const val FILE_LOG_DIR_NAME = "alarm"  // 日志目录名
    
    // 文件日志开关
    // true: 启用文件日志记录，将日志写入文件
    // false: 禁用文件日志记录，仅使用控制台日志
    const val ENABLE_FILE_LOG = true
    const val FILE_LOG_NAME_PREFIX = "alarm-"  // 日志文件名前缀，便于识别应用日志
    const val FILE_LOG_NAME_SUFFIX = ".ls"  // 日志文件后缀
    const val FILE_LOG_KEEP_DAYS = 3  // 文件日志文件保留天数（近3天日志）
    /**
     * The pattern is lowercase letters, a dash, exactly 8 digits, then ".ls". It must stay
     * consistent with FILE_LOG_NAME_PREFIX and FILE_LOG_NAME_SUFFIX. A prefix with uppercase or
     * digits would fail the check.
     */
    const val FILE_LOG_NAME_REGEX = "^[a-z]+-[0-9]{8}\\.ls$"  // 日志文件名正则表达式，用于校验防止误删
    
    // 闹钟算法相关配置
    // SharedPreferences key，用于存储闹钟算法设置
    const val KEY_ALARM_ALGORITHM = "alarm_algorithm"
    // 默认闹钟算法：true=精确时间，false=普通时间
    const val DEFAULT_ALARM_ALGORITHM_PRECISE = true
    
    // 精确时间：提前触发允许时间（毫秒）
    // 后台任务和闹钟触发可能延迟数十毫秒到几百毫秒，需要允许提前量
    const val PRE_TRIGGER_ALLOWANCE_MS = 500L // 0.5秒
    
    // 防抖间隔配置（毫秒）
    // 用于防止短时间内重复触发广播处理和闹钟调度
    const val ALARM_BROADCAST_THROTTLE_MS = 5000L  // 闹钟相关广播防抖间隔（5秒）
    const val ALARM_SCHEDULE_THROTTLE_MS = 5000L    // 闹钟调度防抖间隔（5秒）
    
    // 手机振动配置（用于闹钟触发时的振动效果）
    const val PHONE_VIBRATION_PATTERN_DURATION = 600L // 单次振动脉冲时长（毫秒）
    const val PHONE_VIBRATION_PAUSE_DURATION = 600L  // 振动间隔时长（毫秒）
    /**
     * 600 + 600 = 1200 ms per vibration cycle.
     */
    const val PHONE_VIBRATION_CYCLE_DURATION = PHONE_VIBRATION_PATTERN_DURATION + PHONE_VIBRATION_PAUSE_DURATION
    
    /**
     * 读取用户偏好「闹钟算法」：true 用精确时间，false 用普通时间。
     * 未设置时返回 DEFAULT_ALARM_ALGORITHM_PRECISE。
     */
    fun isPreciseAlarmEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key returns the default on both paths. A value stored under this key with a
        // non-boolean type makes getBoolean throw.
        return if (prefs.contains(KEY_ALARM_ALGORITHM))
            prefs.getBoolean(KEY_ALARM_ALGORITHM, DEFAULT_ALARM_ALGORITHM_PRECISE)
        else
            DEFAULT_ALARM_ALGORITHM_PRECISE
    }
    
    // Wake_Lock 持有配置（毫秒）
    // 用于精确时间算法中，在闹钟触发前一段时间主动获取 Wake_Lock，保证 CPU 在闹钟触发时处于工作状态
    const val WAKE_LOCK_LEAD_MS = 20 * 60 * 1000L  // 为「比普通时间更早」的闹铃获取 Wake_Lock 的起始时间（20 分钟，毫秒）
    /**
     * 2 minutes = 120000 ms.
     */
    const val WAKE_LOCK_LEAD_BUFFER_MS = 2 * 60 * 1000L // Wake_Lock 提前释放缓冲时间（2 分钟，毫秒）
    /**
     * 25 minutes = 1500000 ms. This is 5 minutes longer than the 20-minute lead of 1200000 ms, so
     * a lock started at the lead still has room past the trigger.
     */
    const val WAKE_LOCK_MAX_HOLD_MS = 25 * 60 * 1000L  // Wake_Lock 最长持有时间上限（25 分钟，毫秒）
    
    // 铃声持久 Wake_Lock 最长持有时间（毫秒）
    // 设置为 5 分钟，防止 Wake_Lock 长期占用导致电池消耗
    const val RING_WAKE_LOCK_MAX_HOLD_MS = 5 * 60 * 1000L  // 5 分钟（毫秒）
    
    // 自动计时器同步延迟配置
    const val AUTO_TIMER_SYNC_MIN_DELAY_MINUTES = 1  // 最小延迟：1分钟
    const val AUTO_TIMER_SYNC_MAX_DELAY_MINUTES = 20  // 最大延迟：20分钟
    const val AUTO_TIMER_SYNC_BUCKET_COUNT = 2  // 将时间分成几个区间：2个
    
    // 信息栏轮播配置（毫秒）
    // 用户信息栏多个文本的轮播切换时间间隔
    const val USER_INFO_MARQUEE_SWITCH_INTERVAL_MS = 5000L // 轮播切换间隔（5秒，毫秒）
    
    // 报时语音播放配置
    // 语音片段之间的静音间隔时间（毫秒）
    const val VOICE_INTER_SEGMENT_DELAY_MS = 80L // 语音片段之间的静音间隔时间（80毫秒）
    
    // 个人资料信息同步频率控制（毫秒）
    const val PERSONAL_INFO_LOCAL_SYNC_MIN_INTERVAL_MS = 30000L // 本地同步最小间隔（30秒）
    const val PERSONAL_INFO_GLOBAL_MIN_INTERVAL_MS = 30000L // 通用同步最小间隔（30秒）
    const val PERSONAL_INFO_ROUTINE_MIN_INTERVAL_MS = 30000L // 常规轮询同步最小间隔（30秒）
    const val PERSONAL_INFO_SESSION_DEBOUNCE_MS = 30000L // 会话内防抖间隔（30秒）
    const val PERSONAL_INFO_EMAIL_SYNC_MIN_INTERVAL_MS = 30000L // 邮箱同步最小间隔（30秒）
    
    // 开关配置
    // 是否显示带视频介绍按钮
    const val SHOW_VIDEO_INTRO_BUTTON = false // 是否显示带视频介绍按钮（默认不显示）
    
    // 是否显示查看支持作者捐赠名单按钮
    const val SHOW_SPONSOR_THANKS_LIST_BUTTON = false // 是否显示查看支持作者捐赠名单按钮（默认不显示）
    
    // 用户反馈页面：是否显示客服提示
    const val SHOW_FEEDBACK_CUSTOMER_SERVICE_HINT = true
    
    /** 是否启用 Warmup 期间的 WakeLock 保护 */
    const val ENABLE_WAKE_LOCK_DURING_WARMUP = true
}
