/*
 * Declares the hook Hilt uses to inject fields into an AlarmRingActivity.
 */
package com.renvoro.alarm.ui.alarm;

public interface AlarmRingActivity_GeneratedInjector {
  void injectAlarmRingActivity(AlarmRingActivity alarmRingActivity);
}
