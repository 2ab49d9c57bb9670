/*
 * Puts enabled alarms before disabled ones by comparing b's flag against a's.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentSortDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((b as com.renvoro.alarm.data.model.Alarm).isEnabled, (a as com.renvoro.alarm.data.model.Alarm).isEnabled)
}
