/*
 * Builds MainViewModel instances for Dagger from an Application and AlarmPreferences. get pulls a
 * value from each provider on every call and forwards both to newInstance. newInstance also lets
 * code that already holds both values construct the view model without providers.
 */
package com.renvoro.alarm.ui.main;

import android.app.Application;

import com.renvoro.alarm.data.local.AlarmPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  public MainViewModel_Factory(Provider<Application> applicationProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    this.applicationProvider = applicationProvider;
    this.alarmPreferencesProvider = alarmPreferencesProvider;
  }

  @Override
  public MainViewModel get() {
    // The providers are read in constructor-argument order: application first, then preferences.
    // Each call returns a new view model.
    return newInstance(applicationProvider.get(), alarmPreferencesProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<AlarmPreferences> alarmPreferencesProvider) {
    return new MainViewModel_Factory(applicationProvider, alarmPreferencesProvider);
  }

  public static MainViewModel newInstance(Application application,
      AlarmPreferences alarmPreferences) {
    // Holds the one constructor call, so get and any direct callers build the view model the same
    // way.
    return new MainViewModel(application, alarmPreferences);
  }
}
