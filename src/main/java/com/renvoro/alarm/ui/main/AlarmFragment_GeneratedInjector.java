/*
 * Declares the hook Hilt uses to inject fields into an AlarmFragment.
 */
package com.renvoro.alarm.ui.main;

public interface AlarmFragment_GeneratedInjector {
  void injectAlarmFragment(AlarmFragment alarmFragment);
}
