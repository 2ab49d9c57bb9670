/*
 * Declares the assisted factory type through which Hilt's worker factory builds
 * AlarmKeepAliveWorker objects.
 */
package com.renvoro.alarm.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface AlarmKeepAliveWorker_AssistedFactory extends WorkerAssistedFactory<AlarmKeepAliveWorker> {
}
