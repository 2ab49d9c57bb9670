/*
 * Builds HighFrequencyCheckWorker objects. The factory holds no state, so get simply forwards to
 * the static newInstance, which calls the worker constructor with the given context and
 * parameters.
 */
package com.renvoro.alarm.service;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class HighFrequencyCheckWorker_Factory {
  public HighFrequencyCheckWorker_Factory() {
  }

  public HighFrequencyCheckWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static HighFrequencyCheckWorker_Factory create() {
    return new HighFrequencyCheckWorker_Factory();
  }

  public static HighFrequencyCheckWorker newInstance(Context appContext,
      WorkerParameters workerParams) {
    return new HighFrequencyCheckWorker(appContext, workerParams);
  }
}
