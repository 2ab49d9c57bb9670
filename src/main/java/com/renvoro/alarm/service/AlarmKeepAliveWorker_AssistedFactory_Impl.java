/*
 * Implements the AlarmKeepAliveWorker assisted factory by forwarding the context and worker
 * parameters to a held AlarmKeepAliveWorker_Factory, so each create call yields a new worker. Both
 * static methods wrap one new instance in an InstanceFactory, which hands back that same factory
 * object on every get. They differ only in the provider type they declare.
 */
package com.renvoro.alarm.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class AlarmKeepAliveWorker_AssistedFactory_Impl implements AlarmKeepAliveWorker_AssistedFactory {
  private final AlarmKeepAliveWorker_Factory delegateFactory;

  AlarmKeepAliveWorker_AssistedFactory_Impl(AlarmKeepAliveWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AlarmKeepAliveWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<AlarmKeepAliveWorker_AssistedFactory> create(
      AlarmKeepAliveWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlarmKeepAliveWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<AlarmKeepAliveWorker_AssistedFactory> createFactoryProvider(
      AlarmKeepAliveWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlarmKeepAliveWorker_AssistedFactory_Impl(delegateFactory));
  }
}
