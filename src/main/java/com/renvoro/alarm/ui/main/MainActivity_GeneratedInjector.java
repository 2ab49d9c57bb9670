/*
 * Declares the hook Hilt uses to inject fields into a MainActivity.
 */
package com.renvoro.alarm.ui.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
