/*
 * Interface that the root SingletonC component implements to inject RenvoRoAlarmApp instances.
 */
package com.renvoro.alarm;

public interface RenvoRoAlarmApp_GeneratedInjector {
  void injectRenvoRoAlarmApp(RenvoRoAlarmApp renvoRoAlarmApp);
}
