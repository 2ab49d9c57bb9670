/*
 * Declares the hook Hilt uses to inject fields into an AlarmAddActivity.
 */
package com.renvoro.alarm.ui.alarm;

public interface AlarmAddActivity_GeneratedInjector {
  void injectAlarmAddActivity(AlarmAddActivity alarmAddActivity);
}
