/*
 * Fills the alarmRepository field of an AlarmRingActivity for Dagger. create wraps a provider in
 * an injector, and each injectMembers call asks that provider for a repository and passes it to
 * the static injectAlarmRepository.
 */
package com.renvoro.alarm.ui.alarm;

import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlarmRingActivity_MembersInjector implements MembersInjector<AlarmRingActivity> {
  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public AlarmRingActivity_MembersInjector(Provider<AlarmRepository> alarmRepositoryProvider) {
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  public static MembersInjector<AlarmRingActivity> create(
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new AlarmRingActivity_MembersInjector(alarmRepositoryProvider);
  }

  @Override
  public void injectMembers(AlarmRingActivity instance) {
    // get is called once per injection, so the provider's binding decides whether instances share
    // one repository.
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
  }

  public static void injectAlarmRepository(AlarmRingActivity instance,
      AlarmRepository alarmRepository) {
    // Assigning the field directly requires alarmRepository to be non-private in
    // AlarmRingActivity, which is in this package.
    instance.alarmRepository = alarmRepository;
  }
}
