/*
 * Declares the hook through which Hilt's component injects dependencies into a UnifiedAlarmService
 * instance.
 */
package com.renvoro.alarm.service;

public interface UnifiedAlarmService_GeneratedInjector {
  void injectUnifiedAlarmService(UnifiedAlarmService unifiedAlarmService);
}
