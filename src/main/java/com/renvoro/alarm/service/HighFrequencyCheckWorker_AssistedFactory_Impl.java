/*
 * Implements the HighFrequencyCheckWorker assisted factory by forwarding the context and worker
 * parameters to a held HighFrequencyCheckWorker_Factory, so every create call yields a new worker.
 * Both static methods wrap one new instance in an InstanceFactory, which returns that same factory
 * object on every get. They differ only in the provider type they declare.
 */
package com.renvoro.alarm.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class HighFrequencyCheckWorker_AssistedFactory_Impl implements HighFrequencyCheckWorker_AssistedFactory {
  private final HighFrequencyCheckWorker_Factory delegateFactory;

  HighFrequencyCheckWorker_AssistedFactory_Impl(HighFrequencyCheckWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public HighFrequencyCheckWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<HighFrequencyCheckWorker_AssistedFactory> create(
      HighFrequencyCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new HighFrequencyCheckWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<HighFrequencyCheckWorker_AssistedFactory> createFactoryProvider(
      HighFrequencyCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new HighFrequencyCheckWorker_AssistedFactory_Impl(delegateFactory));
  }
}
