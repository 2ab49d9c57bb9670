/*
 * Supplies VoiceResourceManager instances to Dagger: each get() pulls a Context from the held
 * provider and passes it to AppModule's provider method. The static helper runs the result through
 * Dagger's non-null check, so a null from the module fails with an exception at injection time
 * instead of surfacing later as a null field.
 */
package com.renvoro.alarm.di;

import android.content.Context;

import com.renvoro.alarm.util.VoiceResourceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideVoiceResourceManagerFactory implements Factory<VoiceResourceManager> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideVoiceResourceManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VoiceResourceManager get() {
    return provideVoiceResourceManager(contextProvider.get());
  }

  public static AppModule_ProvideVoiceResourceManagerFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideVoiceResourceManagerFactory(contextProvider);
  }

  public static VoiceResourceManager provideVoiceResourceManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideVoiceResourceManager(context));
  }
}
