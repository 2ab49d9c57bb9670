/*
 * Builds AlarmListViewModel instances for Dagger from an Application and an AlarmRepository. get
 * pulls a value from each provider on every call and forwards both to newInstance. newInstance
 * also lets code that already holds both values construct the view model without providers.
 */
package com.renvoro.alarm.ui.main;

import android.app.Application;

import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmListViewModel_Factory implements Factory<AlarmListViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public AlarmListViewModel_Factory(Provider<Application> applicationProvider,
      Provider<AlarmRepository> alarmRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  @Override
  public AlarmListViewModel get() {
    // The providers are read in constructor-argument order: application first, then repository. A
    // new view model is returned on every call.
    return newInstance(applicationProvider.get(), alarmRepositoryProvider.get());
  }

  public static AlarmListViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new AlarmListViewModel_Factory(applicationProvider, alarmRepositoryProvider);
  }

  /**
   * Holds the one constructor call, so get and any direct callers build the view model the same
   * way.
   */
  public static AlarmListViewModel newInstance(Application application,
      AlarmRepository alarmRepository) {
    return new AlarmListViewModel(application, alarmRepository);
  }
}
