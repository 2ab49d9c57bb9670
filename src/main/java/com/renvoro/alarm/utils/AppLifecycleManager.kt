/*
 * Counts started activities to detect moves between foreground and background and logs each one.
 * The callbacks are registered on the application only once.
 */
package com.renvoro.alarm.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renvoro.alarm.RenvoRoAlarmApp

/**
 * Follows the app between foreground and background once the app has started, logging each switch.
 * init() is called once the start-up work is done; later calls do nothing.
 */
object AppLifecycleManager {
    private const val TAG = "AppLifecycleManager"

    @Volatile
    private var initialized = false
    private var startedActivities = 0

    fun init() {
        if (initialized) return
        // Without an Application context it returns before setting initialized, so a later call
        // can still register.
        val app = RenvoRoAlarmApp.appContext as? Application ?: return
        initialized = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment test logs only the 0-to-1 change. Switching between two
                // activities keeps the count above zero and logs nothing.
                if (startedActivities++ == 0) LogUtils.d(TAG, "应用进入前台: ${activity.javaClass.simpleName}")
            }

            override fun onActivityStopped(activity: Activity) {
                // The positive check stops the count going negative for a stop whose start was
                // never counted.
                if (startedActivities > 0 && --startedActivities == 0) LogUtils.d(TAG, "应用进入后台")
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        LogUtils.d(TAG, "生命周期管理器已初始化")
    }
}
