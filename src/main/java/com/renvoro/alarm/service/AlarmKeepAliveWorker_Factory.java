/*
 * Builds AlarmKeepAliveWorker objects. The factory holds no state, so get simply forwards to the
 * static newInstance, which calls the worker constructor with the given context and parameters.
 */
package com.renvoro.alarm.service;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class AlarmKeepAliveWorker_Factory {
  public AlarmKeepAliveWorker_Factory() {
  }

  public AlarmKeepAliveWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static AlarmKeepAliveWorker_Factory create() {
    return new AlarmKeepAliveWorker_Factory();
  }

  public static AlarmKeepAliveWorker newInstance(Context appContext,
      WorkerParameters workerParams) {
    return new AlarmKeepAliveWorker(appContext, workerParams);
  }
}
