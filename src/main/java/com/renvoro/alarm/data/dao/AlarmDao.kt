/*
 * Declares the Room queries that read and write alarm rows. The full list is observed as a Flow
 * sorted by hour, then minute. The other reads and writes are suspend calls for one-off use.
 */
package com.renvoro.alarm.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.renvoro.alarm.data.model.Alarm
import kotlinx.coroutines.flow.Flow

@Dao
interface AlarmDao {

    @Query("SELECT * FROM alarms ORDER BY hour, minute")
    fun getAllAlarms(): Flow<List<Alarm>>

    @Query("SELECT * FROM alarms WHERE isEnabled = 1")
    suspend fun getEnabledAlarms(): List<Alarm>

    @Query("SELECT * FROM alarms WHERE id = :id")
    suspend fun getAlarmById(id: Long): Alarm?

    @Query("SELECT * FROM alarms WHERE hour = :hour AND minute = :minute")
    suspend fun getAlarmsByTime(hour: Int, minute: Int): List<Alarm>

    @Insert
    suspend fun insertAlarm(alarm: Alarm): Long

    @Update
    suspend fun updateAlarm(alarm: Alarm)

    /**
     * Changes only the enabled flag and leaves the other columns untouched, unlike updateAlarm,
     * which writes the whole row.
     */
    @Query("UPDATE alarms SET isEnabled = :isEnabled WHERE id = :id")
    suspend fun updateAlarmEnabled(id: Long, isEnabled: Boolean)

    @Delete
    suspend fun deleteAlarm(alarm: Alarm)
}
