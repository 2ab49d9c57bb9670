/*
 * Registers the AlarmKeepAliveWorker assisted factory in Dagger's worker-factory map, keyed by the
 * worker's fully qualified class name. Hilt's worker factory looks the factory up by that string,
 * so the key must match the class name exactly.
 */
package com.renvoro.alarm.service;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface AlarmKeepAliveWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.renvoro.alarm.service.AlarmKeepAliveWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(AlarmKeepAliveWorker_AssistedFactory factory);
}
