/*
 * Stores and reads alarms in the SQLite `alarms` table through Room. Each write (insert, delete,
 * full-row update, enabled-flag update) is a suspend call that runs in its own transaction through
 * CoroutinesRoom.execute. Each read turns every cursor row into an Alarm by passing 27 column
 * values, in a fixed order, to the Alarm constructor. The repeat-day array and the specific-date
 * list pass through the same two converter instances when written and when read, so they
 * round-trip through text columns. Booleans are written as 1 or 0 and read back as "nonzero is
 * true". getAllAlarms is the only query returned as a Flow that re-runs when the table changes;
 * the other reads run once.
 */
package com.renvoro.alarm.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvoro.alarm.data.model.Alarm;
import com.renvoro.alarm.data.model.BooleanArrayConverter;
import com.renvoro.alarm.data.model.StringListConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlarmDao_Impl implements AlarmDao {
  // Database shared by every adapter, statement and query in this class. Each write method opens
  // and closes its transaction on this object, so all changes go through the same connection
  // management.
  private final RoomDatabase __db;

  // Insert statement holder for whole Alarm rows. It binds all 27 columns, and insertAlarm uses it
  // to get back the row id of the new row.
  private final EntityInsertionAdapter<Alarm> __insertionAdapterOfAlarm;

  // Delete statement holder that binds only the alarm id. The other fields of the passed Alarm
  // play no part in which row is removed.
  private final EntityDeletionOrUpdateAdapter<Alarm> __deletionAdapterOfAlarm;

  // Full-row update statement holder. It rewrites every column of the row whose id matches the
  // passed Alarm, including columns the caller did not mean to change.
  private final EntityDeletionOrUpdateAdapter<Alarm> __updateAdapterOfAlarm;

  // Reusable single-statement update that changes only `isEnabled` by id. Each use must pair
  // acquire with release, as updateAlarmEnabled does, so the compiled statement can be handed out
  // again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAlarmEnabled;

  // One converter instance serves both the bind methods and the row mapping. Because of this, the
  // text stored for `repeatDays` is always produced and parsed by the same encoding.
  private final BooleanArrayConverter __booleanArrayConverter = new BooleanArrayConverter();

  // Converts `specificDates` between a List<String> and a text column. Both the insert and update
  // bindings use it, and all three one-shot reads and the Flow read use it too, so any change to
  // the encoding affects both directions.
  private final StringListConverter __stringListConverter = new StringListConverter();

  // Builds the four statement holders around the given database. No SQL runs here: each holder
  // supplies its SQL text from createQuery and binds values only when a write method uses it.
  public AlarmDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Alarm>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation, such as inserting an id that already exists, fail
        // the statement with an exception. nullif(?, 0) turns an id of 0 into NULL. For example,
        // an Alarm built with id 0 stores NULL in `id`, and SQLite then assigns the key when `id`
        // is the integer primary key. An Alarm with id 7 is stored with 7 as given.
        return "INSERT OR ABORT INTO `alarms` (`id`,`hour`,`minute`,`title`,`isEnabled`,`isRepeat`,`repeatDays`,`repeatMode`,`calendarType`,`specificDates`,`repeatMonthlyDay`,`repeatYearlyMonth`,`repeatYearlyDay`,`snoozeDuration`,`ringDuration`,`ringtoneType`,`ringtonePath`,`ringtoneName`,`ringtoneEnabled`,`ttsText`,`isSnoozed`,`originalAlarmId`,`volume`,`vibration`,`volumeFadeEnabled`,`backgroundImagePath`,`ringThemeKey`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Bind positions 1 to 27 must follow the column order in the INSERT text exactly. Moving a
      // column in one place and not the other would put values into the wrong columns without any
      // error whenever the types are compatible.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Alarm entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getHour());
        statement.bindLong(3, entity.getMinute());
        statement.bindString(4, entity.getTitle());
        // Booleans are stored as 1 for true and 0 for false. The readers turn any nonzero value
        // back into true, and getEnabledAlarms filters on the literal 1.
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.isRepeat() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        // The boolean array is turned into text before binding, because the column is bound as a
        // string. The readers reverse this with toBooleanArray on the same converter instance.
        final String _tmp_2 = __booleanArrayConverter.fromBooleanArray(entity.getRepeatDays());
        statement.bindString(7, _tmp_2);
        statement.bindLong(8, entity.getRepeatMode());
        statement.bindLong(9, entity.getCalendarType());
        // The list of specific dates is stored as one text value made by fromList. It is decoded
        // with toList when rows are read back.
        final String _tmp_3 = __stringListConverter.fromList(entity.getSpecificDates());
        statement.bindString(10, _tmp_3);
        statement.bindLong(11, entity.getRepeatMonthlyDay());
        statement.bindLong(12, entity.getRepeatYearlyMonth());
        statement.bindLong(13, entity.getRepeatYearlyDay());
        statement.bindLong(14, entity.getSnoozeDuration());
        statement.bindLong(15, entity.getRingDuration());
        statement.bindLong(16, entity.getRingtoneType());
        statement.bindString(17, entity.getRingtonePath());
        statement.bindString(18, entity.getRingtoneName());
        final int _tmp_4 = entity.getRingtoneEnabled() ? 1 : 0;
        statement.bindLong(19, _tmp_4);
        statement.bindString(20, entity.getTtsText());
        final int _tmp_5 = entity.isSnoozed() ? 1 : 0;
        statement.bindLong(21, _tmp_5);
        // originalAlarmId is bound as a long, the same as `id`. The readers also fetch it with
        // getLong, so values wider than an int survive the round trip.
        statement.bindLong(22, entity.getOriginalAlarmId());
        statement.bindLong(23, entity.getVolume());
        final int _tmp_6 = entity.getVibration() ? 1 : 0;
        statement.bindLong(24, _tmp_6);
        final int _tmp_7 = entity.getVolumeFadeEnabled() ? 1 : 0;
        statement.bindLong(25, _tmp_7);
        statement.bindString(26, entity.getBackgroundImagePath());
        statement.bindString(27, entity.getRingThemeKey());
      }
    };
    // Deletes by primary id only. When no row has that id, the delete changes nothing and
    // deleteAlarm still completes normally, because the affected-row count from handle is not
    // checked.
    this.__deletionAdapterOfAlarm = new EntityDeletionOrUpdateAdapter<Alarm>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `alarms` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Alarm entity) {
        // The only parameter is the id. Two Alarm objects with the same id but different contents
        // therefore delete the same row.
        statement.bindLong(1, entity.getId());
      }
    };
    // Update adapter whose statement has 28 parameters: 27 values for SET, then the id again for
    // WHERE.
    this.__updateAdapterOfAlarm = new EntityDeletionOrUpdateAdapter<Alarm>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw. A WHERE id that
        // matches no row makes the UPDATE a no-op rather than an error, so updating an alarm that
        // was never inserted does not create it.
        return "UPDATE OR ABORT `alarms` SET `id` = ?,`hour` = ?,`minute` = ?,`title` = ?,`isEnabled` = ?,`isRepeat` = ?,`repeatDays` = ?,`repeatMode` = ?,`calendarType` = ?,`specificDates` = ?,`repeatMonthlyDay` = ?,`repeatYearlyMonth` = ?,`repeatYearlyDay` = ?,`snoozeDuration` = ?,`ringDuration` = ?,`ringtoneType` = ?,`ringtonePath` = ?,`ringtoneName` = ?,`ringtoneEnabled` = ?,`ttsText` = ?,`isSnoozed` = ?,`originalAlarmId` = ?,`volume` = ?,`vibration` = ?,`volumeFadeEnabled` = ?,`backgroundImagePath` = ?,`ringThemeKey` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Alarm entity) {
        // Position 1 writes `id` back with the same value that position 28 matches on. Because of
        // this, an update never changes a row's id.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getHour());
        statement.bindLong(3, entity.getMinute());
        statement.bindString(4, entity.getTitle());
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1 = entity.isRepeat() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        final String _tmp_2 = __booleanArrayConverter.fromBooleanArray(entity.getRepeatDays());
        statement.bindString(7, _tmp_2);
        statement.bindLong(8, entity.getRepeatMode());
        statement.bindLong(9, entity.getCalendarType());
        final String _tmp_3 = __stringListConverter.fromList(entity.getSpecificDates());
        statement.bindString(10, _tmp_3);
        statement.bindLong(11, entity.getRepeatMonthlyDay());
        statement.bindLong(12, entity.getRepeatYearlyMonth());
        statement.bindLong(13, entity.getRepeatYearlyDay());
        statement.bindLong(14, entity.getSnoozeDuration());
        statement.bindLong(15, entity.getRingDuration());
        statement.bindLong(16, entity.getRingtoneType());
        statement.bindString(17, entity.getRingtonePath());
        statement.bindString(18, entity.getRingtoneName());
        final int _tmp_4 = entity.getRingtoneEnabled() ? 1 : 0;
        statement.bindLong(19, _tmp_4);
        statement.bindString(20, entity.getTtsText());
        final int _tmp_5 = entity.isSnoozed() ? 1 : 0;
        statement.bindLong(21, _tmp_5);
        statement.bindLong(22, entity.getOriginalAlarmId());
        statement.bindLong(23, entity.getVolume());
        final int _tmp_6 = entity.getVibration() ? 1 : 0;
        statement.bindLong(24, _tmp_6);
        final int _tmp_7 = entity.getVolumeFadeEnabled() ? 1 : 0;
        statement.bindLong(25, _tmp_7);
        statement.bindString(26, entity.getBackgroundImagePath());
        statement.bindString(27, entity.getRingThemeKey());
        // Parameter 28 is the WHERE id. It has to be bound separately from position 1 because each
        // `?` in the SQL takes its own binding.
        statement.bindLong(28, entity.getId());
      }
    };
    // Shared statement for flipping one alarm's enabled flag without rebinding the other 26
    // columns. Because only `isEnabled` is written, concurrent edits to other fields are not
    // overwritten by this call.
    this.__preparedStmtOfUpdateAlarmEnabled = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE alarms SET isEnabled = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspends until the insert commits, then resumes the caller with the new row id. For example,
  // inserting an Alarm with id 0 into a table whose largest rowid is 4 typically returns 5 when
  // `id` is the integer primary key.
  @Override
  public Object insertAlarm(final Alarm alarm, final Continuation<? super Long> $completion) {
    // The true flag marks this block as a transaction for Room, so it runs where Room runs
    // transactional work instead of on the plain query path.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Transaction order is begin, write, mark successful, end. If insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls back,
        // so a failed insert leaves no partial row.
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the SQLite rowid of the row just written. With OR ABORT, a
          // duplicate id throws here instead of returning.
          final Long _result = __insertionAdapterOfAlarm.insertAndReturnId(alarm);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the row with the alarm's id is deleted. It resumes with Unit whether or not a
  // row was actually removed.
  @Override
  public Object deleteAlarm(final Alarm alarm, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the id and runs the DELETE. Its returned row count is dropped, so callers
          // cannot tell a deleted row from a missing one.
          __deletionAdapterOfAlarm.handle(alarm);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every stored column of the matching row with the fields of the passed Alarm. A
  // caller that loaded an Alarm earlier and changed one field will also write back any stale
  // values in the other fields.
  @Override
  public Object updateAlarm(final Alarm alarm, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the UPDATE throws, for example on a constraint violation, setTransactionSuccessful
          // is skipped and the finally block rolls the change back.
          __updateAdapterOfAlarm.handle(alarm);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates only the enabled flag for one id, in its own transaction. It is cheaper than
  // updateAlarm and leaves the other columns as they are.
  @Override
  public Object updateAlarmEnabled(final long id, final boolean isEnabled,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction starts and is bound immediately. Its
        // release sits in the outer finally, so the statement goes back to the holder even if
        // binding succeeds but the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAlarmEnabled.acquire();
        int _argIndex = 1;
        // Encodes the flag the same way the insert and update adapters do. For example, setting
        // isEnabled to true stores 1, which getEnabledAlarms then matches with `isEnabled = 1`.
        final int _tmp = isEnabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // The try blocks are nested in a set order: the transaction ends before the statement is
        // released. Reversing them would hand the statement back while its transaction was still
        // open.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of changed rows, and that number is ignored.
            // An unknown id therefore completes normally with nothing changed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateAlarmEnabled.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns right away with a Flow that runs the query when collected. It runs the query again
  // whenever Room reports the `alarms` table as changed, which includes after each of the four
  // write methods here. Rows come ordered by hour and then minute. For example, alarms at 22:00,
  // 7:30 and 7:05 come out as 7:05, 7:30, 22:00. Alarms with the same hour and minute have no
  // fixed order between them.
  @Override
  public Flow<List<Alarm>> getAllAlarms() {
    final String _sql = "SELECT * FROM alarms ORDER BY hour ASC, minute ASC";
    // The query object is created once and reused on every re-run of the Flow. For that reason it
    // is not released at the end of call, unlike the one-shot reads below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs outside a transaction. The array names the only table whose
    // changes make the Flow re-query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"alarms"}, new Callable<List<Alarm>>(
        ) {
      @Override
      @NonNull
      public List<Alarm> call() throws Exception {
        // Runs the SELECT on the shared database. The cursor must be closed on every path, which
        // the finally block below does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, before the row loop.
          // getColumnIndexOrThrow throws if any of the 27 columns is missing, so a table without
          // one of them fails the whole read rather than yielding partial Alarms.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfIsRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepeat");
          final int _cursorIndexOfRepeatDays = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatDays");
          final int _cursorIndexOfRepeatMode = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMode");
          final int _cursorIndexOfCalendarType = CursorUtil.getColumnIndexOrThrow(_cursor, "calendarType");
          final int _cursorIndexOfSpecificDates = CursorUtil.getColumnIndexOrThrow(_cursor, "specificDates");
          final int _cursorIndexOfRepeatMonthlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMonthlyDay");
          final int _cursorIndexOfRepeatYearlyMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyMonth");
          final int _cursorIndexOfRepeatYearlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyDay");
          final int _cursorIndexOfSnoozeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeDuration");
          final int _cursorIndexOfRingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ringDuration");
          final int _cursorIndexOfRingtoneType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneType");
          final int _cursorIndexOfRingtonePath = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtonePath");
          final int _cursorIndexOfRingtoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneName");
          final int _cursorIndexOfRingtoneEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneEnabled");
          final int _cursorIndexOfTtsText = CursorUtil.getColumnIndexOrThrow(_cursor, "ttsText");
          final int _cursorIndexOfIsSnoozed = CursorUtil.getColumnIndexOrThrow(_cursor, "isSnoozed");
          final int _cursorIndexOfOriginalAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalAlarmId");
          final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
          final int _cursorIndexOfVibration = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration");
          final int _cursorIndexOfVolumeFadeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeFadeEnabled");
          final int _cursorIndexOfBackgroundImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImagePath");
          final int _cursorIndexOfRingThemeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ringThemeKey");
          // Sized to the row count up front. An empty table produces an empty list, never null.
          final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Alarm _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final int _tmpMinute;
            _tmpMinute = _cursor.getInt(_cursorIndexOfMinute);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final boolean _tmpIsEnabled;
            final int _tmp;
            // Any nonzero stored integer reads as true. For example, 1 and 2 both give true and
            // only 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsRepeat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeat);
            _tmpIsRepeat = _tmp_1 != 0;
            final boolean[] _tmpRepeatDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRepeatDays);
            // Decodes the stored text back into the per-day array. This is the inverse of
            // fromBooleanArray in the insert and update bindings.
            _tmpRepeatDays = __booleanArrayConverter.toBooleanArray(_tmp_2);
            final int _tmpRepeatMode;
            _tmpRepeatMode = _cursor.getInt(_cursorIndexOfRepeatMode);
            final int _tmpCalendarType;
            _tmpCalendarType = _cursor.getInt(_cursorIndexOfCalendarType);
            final List<String> _tmpSpecificDates;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSpecificDates);
            // Decodes the stored text back into the list of specific dates, mirroring fromList in
            // the bindings.
            _tmpSpecificDates = __stringListConverter.toList(_tmp_3);
            final int _tmpRepeatMonthlyDay;
            _tmpRepeatMonthlyDay = _cursor.getInt(_cursorIndexOfRepeatMonthlyDay);
            final int _tmpRepeatYearlyMonth;
            _tmpRepeatYearlyMonth = _cursor.getInt(_cursorIndexOfRepeatYearlyMonth);
            final int _tmpRepeatYearlyDay;
            _tmpRepeatYearlyDay = _cursor.getInt(_cursorIndexOfRepeatYearlyDay);
            final int _tmpSnoozeDuration;
            _tmpSnoozeDuration = _cursor.getInt(_cursorIndexOfSnoozeDuration);
            final int _tmpRingDuration;
            _tmpRingDuration = _cursor.getInt(_cursorIndexOfRingDuration);
            final int _tmpRingtoneType;
            _tmpRingtoneType = _cursor.getInt(_cursorIndexOfRingtoneType);
            final String _tmpRingtonePath;
            _tmpRingtonePath = _cursor.getString(_cursorIndexOfRingtonePath);
            final String _tmpRingtoneName;
            _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
            final boolean _tmpRingtoneEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfRingtoneEnabled);
            _tmpRingtoneEnabled = _tmp_4 != 0;
            final String _tmpTtsText;
            _tmpTtsText = _cursor.getString(_cursorIndexOfTtsText);
            final boolean _tmpIsSnoozed;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSnoozed);
            _tmpIsSnoozed = _tmp_5 != 0;
            final long _tmpOriginalAlarmId;
            // Read with getLong to match the long bound on write.
            _tmpOriginalAlarmId = _cursor.getLong(_cursorIndexOfOriginalAlarmId);
            final int _tmpVolume;
            _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
            final boolean _tmpVibration;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfVibration);
            _tmpVibration = _tmp_6 != 0;
            final boolean _tmpVolumeFadeEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfVolumeFadeEnabled);
            _tmpVolumeFadeEnabled = _tmp_7 != 0;
            final String _tmpBackgroundImagePath;
            _tmpBackgroundImagePath = _cursor.getString(_cursorIndexOfBackgroundImagePath);
            final String _tmpRingThemeKey;
            _tmpRingThemeKey = _cursor.getString(_cursorIndexOfRingThemeKey);
            // Arguments are passed by position, in the same order as the 27 columns. Swapping two
            // neighbours of the same type, such as hour and minute, would still compile but would
            // build Alarms with exchanged values.
            _item = new Alarm(_tmpId,_tmpHour,_tmpMinute,_tmpTitle,_tmpIsEnabled,_tmpIsRepeat,_tmpRepeatDays,_tmpRepeatMode,_tmpCalendarType,_tmpSpecificDates,_tmpRepeatMonthlyDay,_tmpRepeatYearlyMonth,_tmpRepeatYearlyDay,_tmpSnoozeDuration,_tmpRingDuration,_tmpRingtoneType,_tmpRingtonePath,_tmpRingtoneName,_tmpRingtoneEnabled,_tmpTtsText,_tmpIsSnoozed,_tmpOriginalAlarmId,_tmpVolume,_tmpVibration,_tmpVolumeFadeEnabled,_tmpBackgroundImagePath,_tmpRingThemeKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor here frees it after each emission. The query object itself stays
          // alive for the next re-run.
          _cursor.close();
        }
      }

      // The reused query object is released only when this callable is finalized, meaning once the
      // Flow's callable is no longer referenced, because every re-query needs the same bound
      // statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one alarm by id and resumes with it, or with null when no row has that id. Callers
  // must handle the null case.
  @Override
  public Object getAlarmById(final long id, final Continuation<? super Alarm> $completion) {
    final String _sql = "SELECT * FROM alarms WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before execute is called, so the statement is fully prepared when the
    // callable runs.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this is a plain read, not a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Alarm>() {
      @Override
      @Nullable
      public Alarm call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfIsRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepeat");
          final int _cursorIndexOfRepeatDays = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatDays");
          final int _cursorIndexOfRepeatMode = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMode");
          final int _cursorIndexOfCalendarType = CursorUtil.getColumnIndexOrThrow(_cursor, "calendarType");
          final int _cursorIndexOfSpecificDates = CursorUtil.getColumnIndexOrThrow(_cursor, "specificDates");
          final int _cursorIndexOfRepeatMonthlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMonthlyDay");
          final int _cursorIndexOfRepeatYearlyMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyMonth");
          final int _cursorIndexOfRepeatYearlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyDay");
          final int _cursorIndexOfSnoozeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeDuration");
          final int _cursorIndexOfRingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ringDuration");
          final int _cursorIndexOfRingtoneType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneType");
          final int _cursorIndexOfRingtonePath = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtonePath");
          final int _cursorIndexOfRingtoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneName");
          final int _cursorIndexOfRingtoneEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneEnabled");
          final int _cursorIndexOfTtsText = CursorUtil.getColumnIndexOrThrow(_cursor, "ttsText");
          final int _cursorIndexOfIsSnoozed = CursorUtil.getColumnIndexOrThrow(_cursor, "isSnoozed");
          final int _cursorIndexOfOriginalAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalAlarmId");
          final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
          final int _cursorIndexOfVibration = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration");
          final int _cursorIndexOfVolumeFadeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeFadeEnabled");
          final int _cursorIndexOfBackgroundImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImagePath");
          final int _cursorIndexOfRingThemeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ringThemeKey");
          final Alarm _result;
          // Reads only the first row when one exists. Any further rows for the same id would be
          // ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final int _tmpMinute;
            _tmpMinute = _cursor.getInt(_cursorIndexOfMinute);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsRepeat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeat);
            _tmpIsRepeat = _tmp_1 != 0;
            final boolean[] _tmpRepeatDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRepeatDays);
            _tmpRepeatDays = __booleanArrayConverter.toBooleanArray(_tmp_2);
            final int _tmpRepeatMode;
            _tmpRepeatMode = _cursor.getInt(_cursorIndexOfRepeatMode);
            final int _tmpCalendarType;
            _tmpCalendarType = _cursor.getInt(_cursorIndexOfCalendarType);
            final List<String> _tmpSpecificDates;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSpecificDates);
            _tmpSpecificDates = __stringListConverter.toList(_tmp_3);
            final int _tmpRepeatMonthlyDay;
            _tmpRepeatMonthlyDay = _cursor.getInt(_cursorIndexOfRepeatMonthlyDay);
            final int _tmpRepeatYearlyMonth;
            _tmpRepeatYearlyMonth = _cursor.getInt(_cursorIndexOfRepeatYearlyMonth);
            final int _tmpRepeatYearlyDay;
            _tmpRepeatYearlyDay = _cursor.getInt(_cursorIndexOfRepeatYearlyDay);
            final int _tmpSnoozeDuration;
            _tmpSnoozeDuration = _cursor.getInt(_cursorIndexOfSnoozeDuration);
            final int _tmpRingDuration;
            _tmpRingDuration = _cursor.getInt(_cursorIndexOfRingDuration);
            final int _tmpRingtoneType;
            _tmpRingtoneType = _cursor.getInt(_cursorIndexOfRingtoneType);
            final String _tmpRingtonePath;
            _tmpRingtonePath = _cursor.getString(_cursorIndexOfRingtonePath);
            final String _tmpRingtoneName;
            _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
            final boolean _tmpRingtoneEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfRingtoneEnabled);
            _tmpRingtoneEnabled = _tmp_4 != 0;
            final String _tmpTtsText;
            _tmpTtsText = _cursor.getString(_cursorIndexOfTtsText);
            final boolean _tmpIsSnoozed;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSnoozed);
            _tmpIsSnoozed = _tmp_5 != 0;
            final long _tmpOriginalAlarmId;
            _tmpOriginalAlarmId = _cursor.getLong(_cursorIndexOfOriginalAlarmId);
            final int _tmpVolume;
            _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
            final boolean _tmpVibration;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfVibration);
            _tmpVibration = _tmp_6 != 0;
            final boolean _tmpVolumeFadeEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfVolumeFadeEnabled);
            _tmpVolumeFadeEnabled = _tmp_7 != 0;
            final String _tmpBackgroundImagePath;
            _tmpBackgroundImagePath = _cursor.getString(_cursorIndexOfBackgroundImagePath);
            final String _tmpRingThemeKey;
            _tmpRingThemeKey = _cursor.getString(_cursorIndexOfRingThemeKey);
            _result = new Alarm(_tmpId,_tmpHour,_tmpMinute,_tmpTitle,_tmpIsEnabled,_tmpIsRepeat,_tmpRepeatDays,_tmpRepeatMode,_tmpCalendarType,_tmpSpecificDates,_tmpRepeatMonthlyDay,_tmpRepeatYearlyMonth,_tmpRepeatYearlyDay,_tmpSnoozeDuration,_tmpRingDuration,_tmpRingtoneType,_tmpRingtonePath,_tmpRingtoneName,_tmpRingtoneEnabled,_tmpTtsText,_tmpIsSnoozed,_tmpOriginalAlarmId,_tmpVolume,_tmpVibration,_tmpVolumeFadeEnabled,_tmpBackgroundImagePath,_tmpRingThemeKey);
          } else {
            // No matching row gives null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          // Both the cursor and the query object are released, because this one-shot query is
          // never run again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every alarm whose stored hour and minute equal the arguments exactly, whether enabled
  // or not. For example, hour 7 and minute 30 returns all alarms set for 7:30. The SQL has no
  // ORDER BY, so the order of the list is not fixed by the query.
  @Override
  public Object getAlarmsByTime(final int hour, final int minute,
      final Continuation<? super List<Alarm>> $completion) {
    final String _sql = "SELECT * FROM alarms WHERE hour = ? AND minute = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Hour goes to parameter 1 and minute to parameter 2, matching the order of the placeholders
    // in the WHERE clause.
    _statement.bindLong(_argIndex, hour);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minute);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Alarm>>() {
      @Override
      @NonNull
      public List<Alarm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfIsRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepeat");
          final int _cursorIndexOfRepeatDays = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatDays");
          final int _cursorIndexOfRepeatMode = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMode");
          final int _cursorIndexOfCalendarType = CursorUtil.getColumnIndexOrThrow(_cursor, "calendarType");
          final int _cursorIndexOfSpecificDates = CursorUtil.getColumnIndexOrThrow(_cursor, "specificDates");
          final int _cursorIndexOfRepeatMonthlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMonthlyDay");
          final int _cursorIndexOfRepeatYearlyMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyMonth");
          final int _cursorIndexOfRepeatYearlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyDay");
          final int _cursorIndexOfSnoozeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeDuration");
          final int _cursorIndexOfRingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ringDuration");
          final int _cursorIndexOfRingtoneType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneType");
          final int _cursorIndexOfRingtonePath = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtonePath");
          final int _cursorIndexOfRingtoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneName");
          final int _cursorIndexOfRingtoneEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneEnabled");
          final int _cursorIndexOfTtsText = CursorUtil.getColumnIndexOrThrow(_cursor, "ttsText");
          final int _cursorIndexOfIsSnoozed = CursorUtil.getColumnIndexOrThrow(_cursor, "isSnoozed");
          final int _cursorIndexOfOriginalAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalAlarmId");
          final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
          final int _cursorIndexOfVibration = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration");
          final int _cursorIndexOfVolumeFadeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeFadeEnabled");
          final int _cursorIndexOfBackgroundImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImagePath");
          final int _cursorIndexOfRingThemeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ringThemeKey");
          // When nothing matches, the result is an empty list, not null.
          final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Alarm _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final int _tmpMinute;
            _tmpMinute = _cursor.getInt(_cursorIndexOfMinute);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsRepeat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeat);
            _tmpIsRepeat = _tmp_1 != 0;
            final boolean[] _tmpRepeatDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRepeatDays);
            _tmpRepeatDays = __booleanArrayConverter.toBooleanArray(_tmp_2);
            final int _tmpRepeatMode;
            _tmpRepeatMode = _cursor.getInt(_cursorIndexOfRepeatMode);
            final int _tmpCalendarType;
            _tmpCalendarType = _cursor.getInt(_cursorIndexOfCalendarType);
            final List<String> _tmpSpecificDates;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSpecificDates);
            _tmpSpecificDates = __stringListConverter.toList(_tmp_3);
            final int _tmpRepeatMonthlyDay;
            _tmpRepeatMonthlyDay = _cursor.getInt(_cursorIndexOfRepeatMonthlyDay);
            final int _tmpRepeatYearlyMonth;
            _tmpRepeatYearlyMonth = _cursor.getInt(_cursorIndexOfRepeatYearlyMonth);
            final int _tmpRepeatYearlyDay;
            _tmpRepeatYearlyDay = _cursor.getInt(_cursorIndexOfRepeatYearlyDay);
            final int _tmpSnoozeDuration;
            _tmpSnoozeDuration = _cursor.getInt(_cursorIndexOfSnoozeDuration);
            final int _tmpRingDuration;
            _tmpRingDuration = _cursor.getInt(_cursorIndexOfRingDuration);
            final int _tmpRingtoneType;
            _tmpRingtoneType = _cursor.getInt(_cursorIndexOfRingtoneType);
            final String _tmpRingtonePath;
            _tmpRingtonePath = _cursor.getString(_cursorIndexOfRingtonePath);
            final String _tmpRingtoneName;
            _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
            final boolean _tmpRingtoneEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfRingtoneEnabled);
            _tmpRingtoneEnabled = _tmp_4 != 0;
            final String _tmpTtsText;
            _tmpTtsText = _cursor.getString(_cursorIndexOfTtsText);
            final boolean _tmpIsSnoozed;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSnoozed);
            _tmpIsSnoozed = _tmp_5 != 0;
            final long _tmpOriginalAlarmId;
            _tmpOriginalAlarmId = _cursor.getLong(_cursorIndexOfOriginalAlarmId);
            final int _tmpVolume;
            _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
            final boolean _tmpVibration;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfVibration);
            _tmpVibration = _tmp_6 != 0;
            final boolean _tmpVolumeFadeEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfVolumeFadeEnabled);
            _tmpVolumeFadeEnabled = _tmp_7 != 0;
            final String _tmpBackgroundImagePath;
            _tmpBackgroundImagePath = _cursor.getString(_cursorIndexOfBackgroundImagePath);
            final String _tmpRingThemeKey;
            _tmpRingThemeKey = _cursor.getString(_cursorIndexOfRingThemeKey);
            _item = new Alarm(_tmpId,_tmpHour,_tmpMinute,_tmpTitle,_tmpIsEnabled,_tmpIsRepeat,_tmpRepeatDays,_tmpRepeatMode,_tmpCalendarType,_tmpSpecificDates,_tmpRepeatMonthlyDay,_tmpRepeatYearlyMonth,_tmpRepeatYearlyDay,_tmpSnoozeDuration,_tmpRingDuration,_tmpRingtoneType,_tmpRingtonePath,_tmpRingtoneName,_tmpRingtoneEnabled,_tmpTtsText,_tmpIsSnoozed,_tmpOriginalAlarmId,_tmpVolume,_tmpVibration,_tmpVolumeFadeEnabled,_tmpBackgroundImagePath,_tmpRingThemeKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released together with the cursor because this lookup is not reused.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns only rows whose `isEnabled` holds exactly 1, in no order fixed by the query. The row
  // mapping treats any nonzero value as enabled, but this filter matches only the 1 that the write
  // paths store for true.
  @Override
  public Object getEnabledAlarms(final Continuation<? super List<Alarm>> $completion) {
    // The literal 1 matches the encoding used by the adapters and by updateAlarmEnabled.
    final String _sql = "SELECT * FROM alarms WHERE isEnabled = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Alarm>>() {
      @Override
      @NonNull
      public List<Alarm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
          final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfIsRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "isRepeat");
          final int _cursorIndexOfRepeatDays = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatDays");
          final int _cursorIndexOfRepeatMode = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMode");
          final int _cursorIndexOfCalendarType = CursorUtil.getColumnIndexOrThrow(_cursor, "calendarType");
          final int _cursorIndexOfSpecificDates = CursorUtil.getColumnIndexOrThrow(_cursor, "specificDates");
          final int _cursorIndexOfRepeatMonthlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatMonthlyDay");
          final int _cursorIndexOfRepeatYearlyMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyMonth");
          final int _cursorIndexOfRepeatYearlyDay = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatYearlyDay");
          final int _cursorIndexOfSnoozeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeDuration");
          final int _cursorIndexOfRingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ringDuration");
          final int _cursorIndexOfRingtoneType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneType");
          final int _cursorIndexOfRingtonePath = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtonePath");
          final int _cursorIndexOfRingtoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneName");
          final int _cursorIndexOfRingtoneEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneEnabled");
          final int _cursorIndexOfTtsText = CursorUtil.getColumnIndexOrThrow(_cursor, "ttsText");
          final int _cursorIndexOfIsSnoozed = CursorUtil.getColumnIndexOrThrow(_cursor, "isSnoozed");
          final int _cursorIndexOfOriginalAlarmId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalAlarmId");
          final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
          final int _cursorIndexOfVibration = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration");
          final int _cursorIndexOfVolumeFadeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeFadeEnabled");
          final int _cursorIndexOfBackgroundImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundImagePath");
          final int _cursorIndexOfRingThemeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ringThemeKey");
          // Presized from the cursor count. With no enabled alarms, the result is an empty list.
          final List<Alarm> _result = new ArrayList<Alarm>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Alarm _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpHour;
            _tmpHour = _cursor.getInt(_cursorIndexOfHour);
            final int _tmpMinute;
            _tmpMinute = _cursor.getInt(_cursorIndexOfMinute);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final boolean _tmpIsRepeat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeat);
            _tmpIsRepeat = _tmp_1 != 0;
            final boolean[] _tmpRepeatDays;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRepeatDays);
            _tmpRepeatDays = __booleanArrayConverter.toBooleanArray(_tmp_2);
            final int _tmpRepeatMode;
            _tmpRepeatMode = _cursor.getInt(_cursorIndexOfRepeatMode);
            final int _tmpCalendarType;
            _tmpCalendarType = _cursor.getInt(_cursorIndexOfCalendarType);
            final List<String> _tmpSpecificDates;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSpecificDates);
            _tmpSpecificDates = __stringListConverter.toList(_tmp_3);
            final int _tmpRepeatMonthlyDay;
            _tmpRepeatMonthlyDay = _cursor.getInt(_cursorIndexOfRepeatMonthlyDay);
            final int _tmpRepeatYearlyMonth;
            _tmpRepeatYearlyMonth = _cursor.getInt(_cursorIndexOfRepeatYearlyMonth);
            final int _tmpRepeatYearlyDay;
            _tmpRepeatYearlyDay = _cursor.getInt(_cursorIndexOfRepeatYearlyDay);
            final int _tmpSnoozeDuration;
            _tmpSnoozeDuration = _cursor.getInt(_cursorIndexOfSnoozeDuration);
            final int _tmpRingDuration;
            _tmpRingDuration = _cursor.getInt(_cursorIndexOfRingDuration);
            final int _tmpRingtoneType;
            _tmpRingtoneType = _cursor.getInt(_cursorIndexOfRingtoneType);
            final String _tmpRingtonePath;
            _tmpRingtonePath = _cursor.getString(_cursorIndexOfRingtonePath);
            final String _tmpRingtoneName;
            _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
            final boolean _tmpRingtoneEnabled;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfRingtoneEnabled);
            _tmpRingtoneEnabled = _tmp_4 != 0;
            final String _tmpTtsText;
            _tmpTtsText = _cursor.getString(_cursorIndexOfTtsText);
            final boolean _tmpIsSnoozed;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsSnoozed);
            _tmpIsSnoozed = _tmp_5 != 0;
            final long _tmpOriginalAlarmId;
            _tmpOriginalAlarmId = _cursor.getLong(_cursorIndexOfOriginalAlarmId);
            final int _tmpVolume;
            _tmpVolume = _cursor.getInt(_cursorIndexOfVolume);
            final boolean _tmpVibration;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfVibration);
            _tmpVibration = _tmp_6 != 0;
            final boolean _tmpVolumeFadeEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfVolumeFadeEnabled);
            _tmpVolumeFadeEnabled = _tmp_7 != 0;
            final String _tmpBackgroundImagePath;
            _tmpBackgroundImagePath = _cursor.getString(_cursorIndexOfBackgroundImagePath);
            final String _tmpRingThemeKey;
            _tmpRingThemeKey = _cursor.getString(_cursorIndexOfRingThemeKey);
            _item = new Alarm(_tmpId,_tmpHour,_tmpMinute,_tmpTitle,_tmpIsEnabled,_tmpIsRepeat,_tmpRepeatDays,_tmpRepeatMode,_tmpCalendarType,_tmpSpecificDates,_tmpRepeatMonthlyDay,_tmpRepeatYearlyMonth,_tmpRepeatYearlyDay,_tmpSnoozeDuration,_tmpRingDuration,_tmpRingtoneType,_tmpRingtonePath,_tmpRingtoneName,_tmpRingtoneEnabled,_tmpTtsText,_tmpIsSnoozed,_tmpOriginalAlarmId,_tmpVolume,_tmpVibration,_tmpVolumeFadeEnabled,_tmpBackgroundImagePath,_tmpRingThemeKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after use, as in the other one-shot reads, since each call builds its own
          // query object.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that no type converters need to be supplied to this class from outside. Both
  // converters it uses are created directly as fields above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
