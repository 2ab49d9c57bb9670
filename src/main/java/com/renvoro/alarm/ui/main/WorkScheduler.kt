/*
 * Enqueues AlarmWorker through WorkManager under one of two unique names, either as a single run
 * or as a job repeating every 15 minutes. Because the names differ, the one-shot and periodic jobs
 * never replace each other.
 */
package com.renvoro.alarm.ui.main

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renvoro.alarm.service.AlarmWorker
import java.util.concurrent.TimeUnit

/**
 * Queues the status check (AlarmWorker: next ring target, service alive) as one run now or as a
 * 15-minute periodic job.
 */
object WorkScheduler {
    private const val ONE_SHOT_WORK_NAME = "status_monitoring_once"
    private const val PERIODIC_WORK_NAME = "status_monitoring_periodic"

    fun scheduleStatusMonitoringWork(context: Context, repeating: Boolean) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        if (repeating) {
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequestBuilder<AlarmWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an existing periodic job untouched, so repeated calls do not reset its
            // schedule.
            workManager.enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        } else {
            val request = OneTimeWorkRequestBuilder<AlarmWorker>().build()
            // REPLACE cancels a still-pending one-shot run and queues a fresh one.
            workManager.enqueueUniqueWork(ONE_SHOT_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
