/*
 * Fills the alarmRepository field of a MainActivity for Dagger. create wraps a provider in an
 * injector, and each injectMembers call asks that provider for a repository and passes it to the
 * static injectAlarmRepository.
 */
package com.renvoro.alarm.ui.main;

import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public MainActivity_MembersInjector(Provider<AlarmRepository> alarmRepositoryProvider) {
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new MainActivity_MembersInjector(alarmRepositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get is called once per injection, so the provider's binding decides whether instances share
    // one repository.
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
  }

  public static void injectAlarmRepository(MainActivity instance,
      AlarmRepository alarmRepository) {
    // Assigning the field directly requires alarmRepository to be non-private in MainActivity,
    // which is in this package.
    instance.alarmRepository = alarmRepository;
  }
}
