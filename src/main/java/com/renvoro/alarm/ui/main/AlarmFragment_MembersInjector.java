/*
 * Fills the alarmRepository field of an AlarmFragment for Dagger. create wraps a provider in an
 * injector, and each injectMembers call asks that provider for a repository and passes it to the
 * static injectAlarmRepository.
 */
package com.renvoro.alarm.ui.main;

import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlarmFragment_MembersInjector implements MembersInjector<AlarmFragment> {
  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public AlarmFragment_MembersInjector(Provider<AlarmRepository> alarmRepositoryProvider) {
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  public static MembersInjector<AlarmFragment> create(
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new AlarmFragment_MembersInjector(alarmRepositoryProvider);
  }

  @Override
  public void injectMembers(AlarmFragment instance) {
    // get is called once per injection, so the provider's binding decides whether fragments share
    // one repository.
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
  }

  public static void injectAlarmRepository(AlarmFragment instance,
      AlarmRepository alarmRepository) {
    // Assigning the field directly requires alarmRepository to be non-private in AlarmFragment,
    // which is in this package.
    instance.alarmRepository = alarmRepository;
  }
}
