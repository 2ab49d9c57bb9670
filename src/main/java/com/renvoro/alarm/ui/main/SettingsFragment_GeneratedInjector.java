/*
 * Declares the hook Hilt uses to inject fields into a SettingsFragment.
 */
package com.renvoro.alarm.ui.main;

public interface SettingsFragment_GeneratedInjector {
  void injectSettingsFragment(SettingsFragment settingsFragment);
}
