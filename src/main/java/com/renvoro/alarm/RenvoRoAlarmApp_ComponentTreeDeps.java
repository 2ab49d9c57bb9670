/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.renvoro.alarm;

public final class RenvoRoAlarmApp_ComponentTreeDeps {
}
