/*
 * Breaks ties of the base comparator by next trigger time, earliest first; disabled alarms and
 * those with no next time get Long.MAX_VALUE, so they sort after scheduled ones.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentSortThenBy<T>(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        var r = baseComparator.compare(a, b)
        if (r == 0) r = compareValues(
            if ((a as com.renvoro.alarm.data.model.Alarm).isEnabled) com.renvoro.alarm.receiver.AlarmScheduler.getNextAlarmTime(a) ?: Long.MAX_VALUE else Long.MAX_VALUE,
            if ((b as com.renvoro.alarm.data.model.Alarm).isEnabled) com.renvoro.alarm.receiver.AlarmScheduler.getNextAlarmTime(b) ?: Long.MAX_VALUE else Long.MAX_VALUE
        )
        return r
    }
}
