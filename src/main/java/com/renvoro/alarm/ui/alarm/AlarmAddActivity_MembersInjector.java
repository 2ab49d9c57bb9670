/*
 * Fills the alarmRepository field of an AlarmAddActivity for Dagger. create wraps a provider in an
 * injector, and each injectMembers call asks that provider for a repository and hands it to the
 * static injectAlarmRepository.
 */
package com.renvoro.alarm.ui.alarm;

import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlarmAddActivity_MembersInjector implements MembersInjector<AlarmAddActivity> {
  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public AlarmAddActivity_MembersInjector(Provider<AlarmRepository> alarmRepositoryProvider) {
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  public static MembersInjector<AlarmAddActivity> create(
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new AlarmAddActivity_MembersInjector(alarmRepositoryProvider);
  }

  @Override
  public void injectMembers(AlarmAddActivity instance) {
    // get is called once per injection, so the provider's binding decides whether activities share
    // one repository.
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
  }

  public static void injectAlarmRepository(AlarmAddActivity instance,
      AlarmRepository alarmRepository) {
    // Assigning the field directly requires alarmRepository to be non-private in AlarmAddActivity,
    // which is in this package.
    instance.alarmRepository = alarmRepository;
  }
}
