/*
 * Supplies KeyModule's AlarmListViewModel key string as a Dagger Factory through one shared
 * stateless instance.
 */
package com.renvoro.alarm.ui.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AlarmListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AlarmListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded only on first use, so the single instance is created lazily
    // without locking.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if provide ever returns null.
    return Preconditions.checkNotNullFromProvides(AlarmListViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final AlarmListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AlarmListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
