/*
 * Copies three app-wide objects into RenvoRoAlarmApp's fields. The instance-level injectMembers
 * pulls each object from its stored Provider and passes it to a static setter that assigns the
 * field directly.
 */
package com.renvoro.alarm;

import androidx.hilt.work.HiltWorkerFactory;

import com.renvoro.alarm.data.local.AlarmPreferences;
import com.renvoro.alarm.data.repository.AlarmRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the three RenvoRoAlarmApp fields from providers; each provider is read once per
 * injectMembers call.
 */
public final class RenvoRoAlarmApp_MembersInjector implements MembersInjector<RenvoRoAlarmApp> {
  private final Provider<AlarmPreferences> alarmPreferencesProvider;

  private final Provider<AlarmRepository> alarmRepositoryProvider;

  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public RenvoRoAlarmApp_MembersInjector(Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<AlarmRepository> alarmRepositoryProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.alarmPreferencesProvider = alarmPreferencesProvider;
    this.alarmRepositoryProvider = alarmRepositoryProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  /**
   * Only forwards to the constructor, so no provider is read until injectMembers runs.
   */
  public static MembersInjector<RenvoRoAlarmApp> create(
      Provider<AlarmPreferences> alarmPreferencesProvider,
      Provider<AlarmRepository> alarmRepositoryProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new RenvoRoAlarmApp_MembersInjector(alarmPreferencesProvider, alarmRepositoryProvider, workerFactoryProvider);
  }

  @Override
  public void injectMembers(RenvoRoAlarmApp instance) {
    // The assignments run in this fixed order. If a provider's get() throws, the fields already
    // set stay set and the later ones keep their prior values.
    injectAlarmPreferences(instance, alarmPreferencesProvider.get());
    injectAlarmRepository(instance, alarmRepositoryProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  /**
   * Being static, this lets a caller that already holds a value set the field without a Provider.
   * It writes the field directly, which requires alarmPreferences to be accessible from this
   * package, that is, not private.
   */
  public static void injectAlarmPreferences(RenvoRoAlarmApp instance,
      AlarmPreferences alarmPreferences) {
    instance.alarmPreferences = alarmPreferences;
  }

  public static void injectAlarmRepository(RenvoRoAlarmApp instance,
      AlarmRepository alarmRepository) {
    instance.alarmRepository = alarmRepository;
  }

  public static void injectWorkerFactory(RenvoRoAlarmApp instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
