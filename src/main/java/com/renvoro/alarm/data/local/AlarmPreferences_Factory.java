/*
 * Supplies AlarmPreferences instances through Dagger's Factory interface. get reads a Context from
 * the held provider on every call and passes it to newInstance, so each call to get builds a
 * separate preferences object. create wraps a provider, and newInstance takes a Context directly.
 */
package com.renvoro.alarm.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmPreferences_Factory implements Factory<AlarmPreferences> {
  private final Provider<Context> contextProvider;

  public AlarmPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlarmPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static AlarmPreferences_Factory create(Provider<Context> contextProvider) {
    return new AlarmPreferences_Factory(contextProvider);
  }

  public static AlarmPreferences newInstance(Context context) {
    return new AlarmPreferences(context);
  }
}
