/*
 * Registers MainViewModel with Hilt's view model lookup. KeyModule adds its class name to a string
 * set, and BindsModule maps that name to the instance as a ViewModel.
 */
package com.renvoro.alarm.ui.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // This string matches the StringKey on binds, which pairs the set entry with the map entry.
      return "com.renvoro.alarm.ui.main.MainViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds only upcasts the MainViewModel that Dagger already builds, so no extra factory is
     * needed.
     */
    @Binds
    @IntoMap
    @StringKey("com.renvoro.alarm.ui.main.MainViewModel")
    public abstract ViewModel binds(MainViewModel vm);
  }
}
