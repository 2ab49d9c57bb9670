/*
 * Syncs the registered email at startup, using the email_registration preferences as a cache. It
 * skips the network when the guard reports the launch sync as done or a registered email is
 * already cached. Otherwise it claims the launch sync from PersonalInfoNetworkGuard and pulls user
 * data through PaymentManager on the IO dispatcher. The callback runs on the main thread after a
 * pull, but directly on the caller's thread when the sync is skipped.
 */
package com.renvoro.alarm.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户数据同步管理类
 */
object UserDataSyncer {
    private const val TAG = "UserDataSyncer"
    
    /**
     * 启动时同步服务器上的邮箱信息
     * @param context 应用上下文
     * @param onComplete 回调：成功为 true，邮箱有值时传入邮箱地址
     */
    fun syncEmailFromServer(context: Context, onComplete: (success: Boolean, email: String?) -> Unit) {
        val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
        val cachedEmail = prefs.getString("registered_email", null)?.trim().orEmpty()
        // A true flag with a blank email still counts as unregistered, so it falls through to a
        // sync.
        val localRegistered = prefs.getBoolean("email_registered", false) && cachedEmail.isNotEmpty()
        val immediateEmail = cachedEmail.takeIf { it.isNotEmpty() }

        // 启动时已合并拉取或本地已有邮箱时跳过网络同步
        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone() || localRegistered) {
            LogUtils.d(TAG, "跳过邮箱网络同步（已由启动合并拉取或本地已有）")
            onComplete(localRegistered, immediateEmail)
            return
        }

        if (!PersonalInfoNetworkGuard.tryAcquireLaunchDataSync()) {
            onComplete(false, immediateEmail)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            var success = false
            try {
                val paymentManager = PaymentManager.getInstance(context.applicationContext)
                success = paymentManager.pullUserDataFromServerForEmailSync()
            } catch (e: Exception) {
                LogUtils.e(TAG, "邮箱同步失败: ${e.message}", e)
            }
            if (success) {
                PersonalInfoNetworkGuard.markTransmitted(context, "get_user_data_launch")
            }
            // This is read after the pull so the callback sees what the pull stored, and unlike
            // the cached value it is not trimmed.
            val emailAfter = prefs.getString("registered_email", null)
            withContext(Dispatchers.Main) {
                onComplete(success, emailAfter)
            }
        }
    }
    
}
