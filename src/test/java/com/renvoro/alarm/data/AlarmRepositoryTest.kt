/*
 * Checks the data layer through the app's injected objects: the alarm repository, the settings
 * store and the stored-date converter. Each repository test first calls repository(), which
 * empties the shared alarm table so tests do not see each other's rows. Coroutine calls run inside
 * runBlocking, and flows are read once with first().
 */
package com.renvoro.alarm.data

import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.db.AlarmDatabase
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.model.StringListConverter
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.di.DatabaseModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own Hilt graph builds the repository and the preferences, as RenvoRoAlarmApp is injected. */
@RunWith(RobolectricTestRunner::class)
class AlarmRepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoAlarmApp

    private fun repository(): AlarmRepository {
        // Fails at once if the static accessor and the DI provider return different database
        // objects, since the cleanup and the later reads assume one store.
        assertSame(AlarmDatabase.getDatabase(app), DatabaseModule.provideAlarmDatabase(app))
        return app.alarmRepository.also { repo ->
            // The database is an app-wide singleton: start each test from an empty table.
            runBlocking { repo.getAllAlarms().first().forEach { repo.deleteAlarm(it) } }
        }
    }

    @Test
    fun alarmsAreStoredWithTheirRepeatRulesAndToggled() = runBlocking {
        val repo = repository()
        val days = booleanArrayOf(true, false, true, false, true, false, false)
        val id = repo.insertAlarm(
            Alarm(hour = 6, minute = 45, title = "早起", repeatDays = days, repeatMode = 1,
                specificDates = listOf("2026-12-24", "2026-12-31"))
        )
        // The id returned by insertAlarm drives every later lookup, and !! turns a missing row
        // into a failure.
        val stored = repo.getAlarmById(id)!!
        assertArrayEquals(days, stored.repeatDays)
        assertEquals(listOf("2026-12-24", "2026-12-31"), stored.specificDates)

        // Disabling is checked in two ways: the row's flag, and the enabled-only query, which must
        // be empty because the table held only this alarm.
        repo.updateAlarmEnabled(id, false)
        assertFalse(repo.getAlarmById(id)!!.isEnabled)
        assertEquals(emptyList<Alarm>(), repo.getEnabledAlarms())

        repo.deleteAlarm(stored)
        assertNull(repo.getAlarmById(id))
    }

    @Test
    fun sampleAlarmsAreSeededOnlyIntoAnEmptyTable() = runBlocking {
        val repo = repository()
        // On the emptied table, seeding gives exactly two alarms, at 07:23 then 19:23.
        repo.checkAndCreateSampleAlarmIfNeeded()
        val seeded = repo.getAllAlarms().first()
        assertEquals(listOf(7 to 23, 19 to 23), seeded.map { it.hour to it.minute })
        assertEquals("sound/bgmusic5.mp3", seeded[0].ringtonePath)

        // Once one seeded alarm is deleted the table is no longer empty, so the second call adds
        // nothing and one row remains.
        repo.deleteAlarm(seeded[0])
        repo.checkAndCreateSampleAlarmIfNeeded()
        assertEquals(1, repo.getAllAlarms().first().size)
    }

    @Test
    fun settingsAreSavedAndReadThroughTheDataStore() = runBlocking {
        val prefs = app.alarmPreferences
        // Every field differs from a plain default, so a lost write would show up.
        prefs.updateAlarmSettings(AlarmSettings(alarmType = AlarmType.HOURLY, is24HourFormat = false, volume = 35, ttsSpeechRate = 1.5f))
        val read = prefs.alarmSettings.first()
        assertEquals(listOf(false, 35, 1.5f), listOf(read.is24HourFormat, read.volume, read.ttsSpeechRate))
        assertEquals(AlarmType.HOURLY, read.alarmType)
    }

    @Test
    fun malformedStoredDateListReadsAsEmpty() {
        // Unparseable stored text gives an empty list instead of throwing.
        assertEquals(emptyList<String>(), StringListConverter().toList("not json"))
    }
}
