/*
 * Fills UnifiedAlarmService's alarmPreferences and alarmRepository fields from two providers.
 * injectMembers asks each provider for a value at call time, preferences first and repository
 * second. It writes each value straight into the service's field, so those fields must not be
 * private, and they stay null until injection runs. The static inject methods let a caller set a
 * single field from a value it already holds.
 */
package com.renvoro.alarm.service;

import com.renvoro.alarm.data.local.AlarmPreferences;
import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UnifiedAlarmService_MembersInjector implements MembersInjector<UnifiedAlarmService> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<AlarmRepository> alarmRepositoryProvider;

  public UnifiedAlarmService_MembersInjector(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<AlarmRepository> alarmRepositoryProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.alarmRepositoryProvider = alarmRepositoryProvider;
  }

  public static MembersInjector<UnifiedAlarmService> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<AlarmRepository> alarmRepositoryProvider) {
    return new UnifiedAlarmService_MembersInjector(alarmPreferencesProvider, alarmRepositoryProvider);
  }

  @Override
  public void injectMembers(UnifiedAlarmService instance) {
    // The providers are queried on every injectMembers call rather than once in the constructor,
    // so each injected service gets whatever its provider returns at that moment.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
  }

  public static void injectAlarmPreferences(UnifiedAlarmService instance,
      AlarmPreferences alarmPreferences) {
    instance.alarmPreferences = alarmPreferences;
  }

  public static void injectAlarmRepository(UnifiedAlarmService instance,
      AlarmRepository alarmRepository) {
    instance.alarmRepository = alarmRepository;
  }
}
