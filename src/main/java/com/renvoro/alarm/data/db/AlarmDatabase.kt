package com.renvoro.alarm.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.renvoro.alarm.data.dao.AlarmDao
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.model.BooleanArrayConverter
import com.renvoro.alarm.data.model.StringListConverter

@Database(entities = [Alarm::class], version = 1, exportSchema = false)
@TypeConverters(BooleanArrayConverter::class, StringListConverter::class)
abstract class AlarmDatabase : RoomDatabase() {
    abstract fun alarmDao(): AlarmDao

    companion object {
        @Volatile
        private var INSTANCE: AlarmDatabase? = null

        fun getDatabase(context: Context): AlarmDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AlarmDatabase::class.java,
                    "alarm_database"
                ).build().also { INSTANCE = it }
            }
    }
}
