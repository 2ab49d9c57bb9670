/*
 * Manages the built-in sample alarms and the payment-gated limits on alarms, storing everything it
 * needs in SharedPreferences. ensureSampleAlarmExists seeds the first sample alarm once, guarded
 * by a mutex and a "sample_alarm_created" flag. The backup and restore pairs copy each sample
 * alarm's fields into per-field keys and read them back. Each backup is written only when its
 * marker key is absent, so the first snapshot is kept. applyActivationRestrictions snapshots every
 * alarm's enabled flag before disabling and cancelling the enabled ones.
 * restoreAllAlarmsEnabledStates replays that snapshot and then deletes it, so that order of calls
 * must hold for a fresh snapshot to be taken next time.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Singleton whose only in-memory state is the mutex; the created flag, the sample backups and the
 * enabled-state snapshot all live in SharedPreferences and persist across process restarts.
 */
object ActivationRestrictionManager {
    
    private const val TAG = "ActivationRestrictionManager"
    
    /**
     * Sample alarms are recognised purely by title equality, so any alarm carrying one of these
     * titles is found, deleted, overwritten or flagged as a sample by every method below.
     */
    private const val SAMPLE_ALARM_ONE = "示例闹钟一"
    private const val SAMPLE_ALARM_TWO = "示例闹钟二"
    
    /**
     * Serialises ensureSampleAlarmExistsAction within this process, so two concurrent callers
     * cannot both read "no sample one" and each insert a copy; kotlinx Mutex is not reentrant, so
     * the locked block must not call back into ensureSampleAlarmExists.
     */
    private val sampleAlarmMutex = Mutex()
    
    /**
     * Public entry point: hops to Dispatchers.IO and delegates to the private repository
     * extension, the same wrapper pattern used by the other suspend entry points.
     */
    suspend fun ensureSampleAlarmExists(context: Context, repository: AlarmRepository) {
        withContext(Dispatchers.IO) {
            repository.ensureSampleAlarmExistsAction(context)
        }
    }
    
    /**
     * Declared as an AlarmRepository extension so getAllAlarms, insertAlarm and deleteAlarm
     * resolve against the passed repository without qualification.
     */
    private suspend fun AlarmRepository.ensureSampleAlarmExistsAction(context: Context) {
        sampleAlarmMutex.withLock {
            val appPrefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
            // Read before the alarm query and used only in the early-exit test below; it does not
            // stop a deleted sample one from being recreated.
            val hasCreatedSampleAlarm = appPrefs.getBoolean("sample_alarm_created", false)
            
            withContext(Dispatchers.IO) {
                // first() takes a single snapshot of the alarm flow rather than observing it, so
                // later inserts by other code are not seen in this pass.
                val allAlarms = getAllAlarms().first()
                val sampleAlarms = allAlarms.filter {
                    it.title == SAMPLE_ALARM_ONE || it.title == SAMPLE_ALARM_TWO
                }
                
                // Skips work only when both the flag is set and at least two title matches exist.
                // Example: flag true but one sample present gives size 1, so control continues,
                // finds sample one and only re-marks the flag.
                if (sampleAlarms.size >= 2 && hasCreatedSampleAlarm) {
                    LogUtils.d(TAG, "示例闹钟已存在，跳过创建")
                    return@withContext
                }
                
                val sampleAlarmOne = sampleAlarms.find { it.title == SAMPLE_ALARM_ONE }
                val sampleAlarmTwo = sampleAlarms.find { it.title == SAMPLE_ALARM_TWO }
                
                // Runs only when both titles are present: the second sample is cancelled in the
                // scheduler before its row is deleted. Two copies of the same title also make size
                // reach 2, but then one lookup is null and nothing is deleted.
                if (sampleAlarms.size >= 2) {
                    if (sampleAlarmOne != null && sampleAlarmTwo != null) {
                        LogUtils.d(TAG, "检测到两个示例闹钟，删除旧的示例闹钟ID: ${sampleAlarmTwo.id}")
                        AlarmScheduler.cancelAlarm(context, sampleAlarmTwo.id)
                        deleteAlarm(sampleAlarmTwo)
                    }
                }
                
                // Only sample one is ever inserted here. After resetSampleAlarmToDefault removes
                // both samples, the next call sees size 0 and inserts a fresh sample one even
                // though the flag is already true.
                if (sampleAlarmOne == null) {
                    val instantDefaultSound = Alarm.getInstantDefaultAlarmSound(context)
                    // Built disabled at 09:00. The set {1..5} maps through daysToRepeatArray to
                    // indices 0–4 true and 5–6 false, which is Monday to Friday in the array's
                    // Monday-first layout.
                    val one = autoFillAlarmFields(
                        Alarm(
                            title = SAMPLE_ALARM_ONE,
                            hour = 9,
                            minute = 0,
                            isRepeat = true,
                            repeatDays = daysToRepeatArray(setOf(1, 2, 3, 4, 5)),
                            isEnabled = false,
                            ringtonePath = instantDefaultSound.uri,
                            ringtoneName = instantDefaultSound.name,
                            ringtoneType = instantDefaultSound.type,
                            volume = 80,
                            vibration = true,
                            backgroundImagePath = "",
                            ringDuration = 10,
                            snoozeDuration = 5,
                            ringtoneEnabled = true
                        ),
                        context
                    )
                    insertAlarm(one)
                    LogUtils.d(TAG, "创建示例闹钟一 (默认提示音，工作日重复，周一至周五)")
                }
                
                // Reached on every path that did not return early, including passes that inserted
                // nothing, so the flag marks "checked at least once" rather than "inserted".
                appPrefs.edit().putBoolean("sample_alarm_created", true).apply()
                LogUtils.d(TAG, "示例闹钟创建完成，标记已创建")
            }
        }
    }
    
    /**
     * Same title test used by the filters above, so a user alarm renamed to a sample title is
     * treated as a sample.
     */
    fun isSampleAlarm(alarm: Alarm): Boolean {
        return alarm.title == SAMPLE_ALARM_ONE || alarm.title == SAMPLE_ALARM_TWO
    }
    
    /**
     * IO-dispatched wrapper for the per-field sample backup.
     */
    suspend fun backupSampleAlarmIfNeeded(context: Context, repository: AlarmRepository) {
        withContext(Dispatchers.IO) {
            repository.backupSampleAlarmIfNeededAction(context)
        }
    }
    
    /**
     * Each sample's fields are saved under separate keys; the HOUR key of each group doubles as
     * the "backup exists" marker for both backup and restore, so it must always be written with
     * the rest of its group.
     */
    private const val BACKUP_PREFS_NAME = "SampleAlarmBackupPrefs"
    private val BACKUP_ONE_HOUR = "backup_sample_one_hour"
    private val BACKUP_ONE_MINUTE = "backup_sample_one_minute"
    private val BACKUP_ONE_IS_REPEAT = "backup_sample_one_is_repeat"
    private val BACKUP_ONE_REPEAT_DAYS = "backup_sample_one_repeat_days"
    private val BACKUP_ONE_RINGTONE_PATH = "backup_sample_one_ringtone_path"
    private val BACKUP_ONE_RINGTONE_NAME = "backup_sample_one_ringtone_name"
    private val BACKUP_ONE_RINGTONE_TYPE = "backup_sample_one_ringtone_type"
    private val BACKUP_ONE_VOLUME = "backup_sample_one_volume"
    private val BACKUP_ONE_VIBRATION = "backup_sample_one_vibration"
    private val BACKUP_ONE_BACKGROUND_IMAGE = "backup_sample_one_background_image"
    private val BACKUP_ONE_RING_DURATION = "backup_sample_one_ring_duration"
    private val BACKUP_ONE_SNOOZE_DURATION = "backup_sample_one_snooze_duration"
    private val BACKUP_ONE_RINGTONE_ENABLED = "backup_sample_one_ringtone_enabled"
    
    private val BACKUP_TWO_HOUR = "backup_sample_two_hour"
    private val BACKUP_TWO_MINUTE = "backup_sample_two_minute"
    private val BACKUP_TWO_IS_REPEAT = "backup_sample_two_is_repeat"
    private val BACKUP_TWO_REPEAT_DAYS = "backup_sample_two_repeat_days"
    private val BACKUP_TWO_RINGTONE_PATH = "backup_sample_two_ringtone_path"
    private val BACKUP_TWO_RINGTONE_NAME = "backup_sample_two_ringtone_name"
    private val BACKUP_TWO_RINGTONE_TYPE = "backup_sample_two_ringtone_type"
    private val BACKUP_TWO_VOLUME = "backup_sample_two_volume"
    private val BACKUP_TWO_VIBRATION = "backup_sample_two_vibration"
    private val BACKUP_TWO_BACKGROUND_IMAGE = "backup_sample_two_background_image"
    private val BACKUP_TWO_RING_DURATION = "backup_sample_two_ring_duration"
    private val BACKUP_TWO_SNOOZE_DURATION = "backup_sample_two_snooze_duration"
    private val BACKUP_TWO_RINGTONE_ENABLED = "backup_sample_two_ringtone_enabled"
    
    // 备份所有闹钟的启用状态
    private val ALARM_STATES_PREFS_NAME = "AlarmStatesBackupPrefs"
    private val ALARM_STATES_KEY = "alarm_enabled_states"
    
    /**
     * Backs up each sample independently: a missing sample is skipped, and an existing backup is
     * never overwritten, so later edits to a sample are not captured while its HOUR key remains.
     */
    private suspend fun AlarmRepository.backupSampleAlarmIfNeededAction(context: Context) {
        try {
            val allAlarms = getAllAlarms().first()
            val sampleAlarmOne = allAlarms.find { it.title == SAMPLE_ALARM_ONE }
            val sampleAlarmTwo = allAlarms.find { it.title == SAMPLE_ALARM_TWO }
            
            val backupPrefs = context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE)
            
            // 备份示例闹钟一
            if (sampleAlarmOne != null) {
                if (!backupPrefs.contains(BACKUP_ONE_HOUR)) {
                    // All fields go into one editor and one apply(), so the marker key and the
                    // data are committed together.
                    backupPrefs.edit()
                        .putInt(BACKUP_ONE_HOUR, sampleAlarmOne.hour)
                        .putInt(BACKUP_ONE_MINUTE, sampleAlarmOne.minute)
                        .putBoolean(BACKUP_ONE_IS_REPEAT, sampleAlarmOne.isRepeat)
                        .putString(BACKUP_ONE_REPEAT_DAYS, repeatArrayToDays(sampleAlarmOne.repeatDays).joinToString(","))
                        .putString(BACKUP_ONE_RINGTONE_PATH, sampleAlarmOne.ringtonePath)
                        .putString(BACKUP_ONE_RINGTONE_NAME, sampleAlarmOne.ringtoneName)
                        .putString(BACKUP_ONE_RINGTONE_TYPE, sampleAlarmOne.ringtoneType.toString())
                        .putInt(BACKUP_ONE_VOLUME, sampleAlarmOne.volume)
                        .putBoolean(BACKUP_ONE_VIBRATION, sampleAlarmOne.vibration)
                        .putString(BACKUP_ONE_BACKGROUND_IMAGE, sampleAlarmOne.backgroundImagePath)
                        .putInt(BACKUP_ONE_RING_DURATION, sampleAlarmOne.ringDuration)
                        .putInt(BACKUP_ONE_SNOOZE_DURATION, sampleAlarmOne.snoozeDuration)
                        .putBoolean(BACKUP_ONE_RINGTONE_ENABLED, sampleAlarmOne.ringtoneEnabled)
                        .apply()
                    
                    LogUtils.d(TAG, "已备份示例闹钟一数据（非默认值）")
                } else {
                    LogUtils.d(TAG, "示例闹钟一备份已存在，跳过重复备份")
                }
            }
            
            // 备份示例闹钟二
            if (sampleAlarmTwo != null) {
                if (!backupPrefs.contains(BACKUP_TWO_HOUR)) {
                    backupPrefs.edit()
                        .putInt(BACKUP_TWO_HOUR, sampleAlarmTwo.hour)
                        .putInt(BACKUP_TWO_MINUTE, sampleAlarmTwo.minute)
                        .putBoolean(BACKUP_TWO_IS_REPEAT, sampleAlarmTwo.isRepeat)
                        .putString(BACKUP_TWO_REPEAT_DAYS, repeatArrayToDays(sampleAlarmTwo.repeatDays).joinToString(","))
                        .putString(BACKUP_TWO_RINGTONE_PATH, sampleAlarmTwo.ringtonePath)
                        .putString(BACKUP_TWO_RINGTONE_NAME, sampleAlarmTwo.ringtoneName)
                        .putString(BACKUP_TWO_RINGTONE_TYPE, sampleAlarmTwo.ringtoneType.toString())
                        .putInt(BACKUP_TWO_VOLUME, sampleAlarmTwo.volume)
                        .putBoolean(BACKUP_TWO_VIBRATION, sampleAlarmTwo.vibration)
                        .putString(BACKUP_TWO_BACKGROUND_IMAGE, sampleAlarmTwo.backgroundImagePath)
                        .putInt(BACKUP_TWO_RING_DURATION, sampleAlarmTwo.ringDuration)
                        .putInt(BACKUP_TWO_SNOOZE_DURATION, sampleAlarmTwo.snoozeDuration)
                        .putBoolean(BACKUP_TWO_RINGTONE_ENABLED, sampleAlarmTwo.ringtoneEnabled)
                        .apply()
                    
                    LogUtils.d(TAG, "已备份示例闹钟二数据（非默认值）")
                } else {
                    LogUtils.d(TAG, "示例闹钟二备份已存在，跳过重复备份")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "备份示例闹钟数据失败", e)
        }
    }
    
    /**
     * IO-dispatched wrapper that removes the sample alarms.
     */
    suspend fun resetSampleAlarmToDefault(context: Context, repository: AlarmRepository) {
        withContext(Dispatchers.IO) {
            repository.resetSampleAlarmToDefaultAction(context)
        }
    }
    
    /**
     * Deletes every title-matching alarm, including duplicates, cancelling each schedule before
     * deleting its row; nothing is recreated here and the backup keys are left intact.
     */
    private suspend fun AlarmRepository.resetSampleAlarmToDefaultAction(context: Context) {
        try {
            val allAlarms = getAllAlarms().first()
            val sampleAlarms = allAlarms.filter {
                it.title == SAMPLE_ALARM_ONE || it.title == SAMPLE_ALARM_TWO
            }
            
            for (alarm in sampleAlarms) {
                AlarmScheduler.cancelAlarm(context, alarm.id)
                deleteAlarm(alarm)
                LogUtils.d(TAG, "删除示例闹钟: ${alarm.title} (ID: ${alarm.id})")
            }
            
            LogUtils.d(TAG, "示例闹钟已重置为系统默认状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "重置示例闹钟为默认状态失败", e)
        }
    }
    
    /**
     * IO-dispatched wrapper that rebuilds samples from the per-field backup.
     */
    suspend fun restoreSampleAlarmFromBackup(context: Context, repository: AlarmRepository) {
        withContext(Dispatchers.IO) {
            repository.restoreSampleAlarmFromBackupAction(context)
        }
    }
    
    /**
     * Each sample is restored only if its HOUR marker exists; the getter defaults apply only to
     * individual keys missing from an otherwise present backup.
     */
    private suspend fun AlarmRepository.restoreSampleAlarmFromBackupAction(context: Context) {
        try {
            val backupPrefs = context.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE)
            
            // 恢复示例闹钟一
            val hasBackupOne = backupPrefs.contains(BACKUP_ONE_HOUR)
            if (hasBackupOne) {
                val hour = backupPrefs.getInt(BACKUP_ONE_HOUR, 9)
                val minute = backupPrefs.getInt(BACKUP_ONE_MINUTE, 0)
                val isRepeat = backupPrefs.getBoolean(BACKUP_ONE_IS_REPEAT, true)
                val repeatDaysStr = backupPrefs.getString(BACKUP_ONE_REPEAT_DAYS, "1,2,3,4,5")!!
                // Parses the comma list back into a set, dropping non-numeric pieces: "1,2,3,4,5"
                // gives {1..5}, while an empty string yields [""], which gives an empty set and an
                // all-false repeat array.
                val repeatDays = repeatDaysStr.split(",").mapNotNull { it.toIntOrNull() }.toSet()
                val ringtonePath = backupPrefs.getString(BACKUP_ONE_RINGTONE_PATH, "")!!
                val ringtoneName = backupPrefs.getString(BACKUP_ONE_RINGTONE_NAME, "")!!
                // The stored value is the Int's toString(); the "system" default is not numeric,
                // so when the key is absent toIntOrNull gives null and the type falls back to 0.
                val ringtoneType = backupPrefs.getString(BACKUP_ONE_RINGTONE_TYPE, "system")?.toIntOrNull() ?: 0
                val volume = backupPrefs.getInt(BACKUP_ONE_VOLUME, 80)
                val vibration = backupPrefs.getBoolean(BACKUP_ONE_VIBRATION, true)
                val backgroundImage = backupPrefs.getString(BACKUP_ONE_BACKGROUND_IMAGE, "")
                val ringDuration = backupPrefs.getInt(BACKUP_ONE_RING_DURATION, 10)
                val snoozeDuration = backupPrefs.getInt(BACKUP_ONE_SNOOZE_DURATION, 5)
                val isDefaultSoundEnabled = backupPrefs.getBoolean(BACKUP_ONE_RINGTONE_ENABLED, true)
                
                // The rebuilt alarm is always disabled regardless of how it was backed up, and it
                // is not scheduled here.
                val restoredAlarm = Alarm(
                    title = SAMPLE_ALARM_ONE,
                    hour = hour,
                    minute = minute,
                    isRepeat = isRepeat,
                    repeatDays = daysToRepeatArray(repeatDays),
                    isEnabled = false,
                    ringtonePath = ringtonePath,
                    ringtoneName = ringtoneName,
                    ringtoneType = ringtoneType,
                    volume = volume,
                    vibration = vibration,
                    backgroundImagePath = backgroundImage ?: "",
                    ringDuration = ringDuration,
                    snoozeDuration = snoozeDuration,
                    ringtoneEnabled = isDefaultSoundEnabled
                )
                
                // 受限期间可能已重新创建同名示例闹钟：有则按备份更新，避免重复
                val existing = getAllAlarms().first().find { it.title == SAMPLE_ALARM_ONE }
                // Updating by the existing row's id keeps a single alarm with this title; when
                // none exists, a new row is inserted.
                if (existing != null) updateAlarm(restoredAlarm.copy(id = existing.id)) else insertAlarm(restoredAlarm)
                LogUtils.d(TAG, "已恢复示例闹钟一 (ID: ${restoredAlarm.id})")

            } else {
                LogUtils.d(TAG, "示例闹钟一没有备份数据，跳过恢复")
            }
            
            // 恢复示例闹钟二
            val hasBackupTwo = backupPrefs.contains(BACKUP_TWO_HOUR)
            if (hasBackupTwo) {
                // Sample two's fallbacks differ from sample one's: 20:00, every day
                // ("0,1,2,3,4,5,6" gives all seven array slots true), and a ring duration of 30.
                val hour = backupPrefs.getInt(BACKUP_TWO_HOUR, 20)
                val minute = backupPrefs.getInt(BACKUP_TWO_MINUTE, 0)
                val isRepeat = backupPrefs.getBoolean(BACKUP_TWO_IS_REPEAT, true)
                val repeatDaysStr = backupPrefs.getString(BACKUP_TWO_REPEAT_DAYS, "0,1,2,3,4,5,6")!!
                val repeatDays = repeatDaysStr.split(",").mapNotNull { it.toIntOrNull() }.toSet()
                val ringtonePath = backupPrefs.getString(BACKUP_TWO_RINGTONE_PATH, "")!!
                val ringtoneName = backupPrefs.getString(BACKUP_TWO_RINGTONE_NAME, "")!!
                val ringtoneType = backupPrefs.getString(BACKUP_TWO_RINGTONE_TYPE, "system")?.toIntOrNull() ?: 0
                val volume = backupPrefs.getInt(BACKUP_TWO_VOLUME, 80)
                val vibration = backupPrefs.getBoolean(BACKUP_TWO_VIBRATION, true)
                val backgroundImage = backupPrefs.getString(BACKUP_TWO_BACKGROUND_IMAGE, "")
                val ringDuration = backupPrefs.getInt(BACKUP_TWO_RING_DURATION, 30)
                val snoozeDuration = backupPrefs.getInt(BACKUP_TWO_SNOOZE_DURATION, 5)
                val isDefaultSoundEnabled = backupPrefs.getBoolean(BACKUP_TWO_RINGTONE_ENABLED, true)
                
                val restoredAlarm = Alarm(
                    title = SAMPLE_ALARM_TWO,
                    hour = hour,
                    minute = minute,
                    isRepeat = isRepeat,
                    repeatDays = daysToRepeatArray(repeatDays),
                    isEnabled = false,
                    ringtonePath = ringtonePath,
                    ringtoneName = ringtoneName,
                    ringtoneType = ringtoneType,
                    volume = volume,
                    vibration = vibration,
                    backgroundImagePath = backgroundImage ?: "",
                    ringDuration = ringDuration,
                    snoozeDuration = snoozeDuration,
                    ringtoneEnabled = isDefaultSoundEnabled
                )
                
                // 受限期间可能已重新创建同名示例闹钟：有则按备份更新，避免重复
                val existing = getAllAlarms().first().find { it.title == SAMPLE_ALARM_TWO }
                // Same update-or-insert rule as sample one, matched by SAMPLE_ALARM_TWO.
                if (existing != null) updateAlarm(restoredAlarm.copy(id = existing.id)) else insertAlarm(restoredAlarm)
                LogUtils.d(TAG, "已恢复示例闹钟二 (ID: ${restoredAlarm.id})")

            } else {
                LogUtils.d(TAG, "示例闹钟二没有备份数据，跳过恢复")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从备份恢复示例闹钟失败", e)
        }
    }
    
    /**
     * 备份所有闹钟的启用状态
     */
    suspend fun backupAllAlarmsEnabledStates(context: Context, repository: AlarmRepository) {
        // Snapshots every alarm's enabled flag only when no snapshot exists, so repeated calls
        // while restricted keep the pre-restriction states rather than the disabled ones.
        withContext(Dispatchers.IO) {
            try {
                val allAlarms = repository.getAllAlarms().first()
                val stateBackupPrefs = context.getSharedPreferences(ALARM_STATES_PREFS_NAME, Context.MODE_PRIVATE)
                
                // 只有当备份不存在时才进行备份
                if (!stateBackupPrefs.contains(ALARM_STATES_KEY)) {
                    val stateMap = allAlarms.associate { it.id.toString() to it.isEnabled }
                    // Builds the JSON by hand: alarms 3 (enabled) and 7 (disabled) give
                    // {"3":true,"7":false}, and an empty alarm list gives "{}". The parser in
                    // restoreAllAlarmsEnabledStates depends on this exact shape, without spaces or
                    // escaping.
                    val statesJson = stateMap.entries.joinToString(",", "{", "}") { (id, enabled) ->
                        "\"$id\":$enabled"
                    }
                    stateBackupPrefs.edit().putString(ALARM_STATES_KEY, statesJson).apply()
                    LogUtils.d(TAG, "已备份所有闹钟的启用状态: ${allAlarms.size}个闹钟")
                } else {
                    LogUtils.d(TAG, "闹钟启用状态已有备份，跳过重复备份")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "备份闹钟启用状态失败", e)
            }
        }
    }
    
    /**
     * 恢复所有闹钟的启用状态
     */
    suspend fun restoreAllAlarmsEnabledStates(context: Context, repository: AlarmRepository) {
        // Replays the snapshot and then removes it; an absent snapshot makes this a no-op.
        withContext(Dispatchers.IO) {
            try {
                val allAlarms = repository.getAllAlarms().first()
                val stateBackupPrefs = context.getSharedPreferences(ALARM_STATES_PREFS_NAME, Context.MODE_PRIVATE)
                val statesJson = stateBackupPrefs.getString(ALARM_STATES_KEY, null) ?: return@withContext
                
                // 解析备份的状态
                val stateMap = try {
                    // 简单解析JSON格式 {"id":state,...}
                    val content = statesJson.trim().removeSurrounding("{", "}")
                    content.split(",").associate { entry ->
                        val (idStr, enabledStr) = entry.split(":")
                        // toBoolean is true only for "true" (case-insensitive); any other text
                        // becomes false.
                        idStr.trim('"') to enabledStr.toBoolean()
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析闹钟状态备份失败", e)
                    return@withContext
                }
                
                // 恢复每个闹钟的状态
                var restoredCount = 0
                allAlarms.forEach { alarm ->
                    val originalState = stateMap[alarm.id.toString()]
                    // Only alarms present in the snapshot whose current flag differs are touched;
                    // alarms created after the snapshot, or whose ids changed, keep their current
                    // state.
                    if (originalState != null && alarm.isEnabled != originalState) {
                        val updatedAlarm = alarm.copy(isEnabled = originalState)
                        repository.updateAlarm(updatedAlarm)
                        
                        // 如果闹钟需要启用，重新设置闹钟调度
                        if (originalState) {
                            AlarmScheduler.scheduleAlarm(context, updatedAlarm)
                        }
                        restoredCount++
                    }
                }
                
                // 清除备份
                stateBackupPrefs.edit().remove(ALARM_STATES_KEY).apply()
                LogUtils.d(TAG, "已恢复所有闹钟的启用状态: $restoredCount 个闹钟状态已变更")
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复闹钟启用状态失败", e)
            }
        }
    }
    
    /**
     * When activation is not allowed, snapshots the enabled states first and only then disables
     * alarms. Reversing that order would record every alarm as disabled and make the later restore
     * a no-op.
     */
    suspend fun applyActivationRestrictions(context: Context, repository: AlarmRepository, paymentManager: PaymentManager) {
        withContext(Dispatchers.IO) {
            try {
                // An allowed state returns immediately without touching alarms or the snapshot.
                val canActivate = checkPermission(context, paymentManager)
                if (canActivate) {
                    return@withContext
                }
                
                // 检查是否已有备份，避免重复备份
                val stateBackupPrefs = context.getSharedPreferences(ALARM_STATES_PREFS_NAME, Context.MODE_PRIVATE)
                // The same contains() check is repeated inside backupAllAlarmsEnabledStates; this
                // outer copy only gates the log line.
                if (!stateBackupPrefs.contains(ALARM_STATES_KEY)) {
                    backupAllAlarmsEnabledStates(context, repository)
                    LogUtils.d(TAG, "在应用限制前自动备份了闹钟启用状态")
                }
                
                // 禁用所有已启用的闹钟
                val allAlarms = repository.getAllAlarms().first()
                for (alarm in allAlarms) {
                    if (alarm.isEnabled) {
                        val disabledAlarm = alarm.copy(isEnabled = false)
                        // Each enabled alarm is persisted as disabled and then its pending
                        // schedule is cancelled; already-disabled alarms are skipped, so the loop
                        // is safe to rerun.
                        repository.updateAlarm(disabledAlarm)
                        AlarmScheduler.cancelAlarm(context, alarm.id)
                        LogUtils.d(TAG, "禁用闹钟: ${alarm.title} ${if (isSampleAlarm(alarm)) "(示例闹钟)" else ""}")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "应用激活限制失败", e)
            }
        }
    }
    
    /**
     * Activation is allowed when payment is not required according to the cached flag, or when the
     * user is paid, in a free trial or temporarily activated. Only when payment is required and
     * all three PaymentManager checks return false is the result false.
     */
    fun checkPermission(context: Context, paymentManager: PaymentManager): Boolean {
        val isPaymentEnabled = AppUpdateChecker.isPaymentRequiredCached(context.applicationContext)
        val isPaid = paymentManager.isPaid()
        val isInFreeTrial = paymentManager.isInFreeTrial()
        val isTemporaryActivated = paymentManager.isTemporaryActivated()
        
        return !isPaymentEnabled || isPaid || isInFreeTrial || isTemporaryActivated
    }
    
    /**
     * The alarm argument is not consulted; the result equals checkPermission, as in canToggleAlarm
     * and canDeleteAlarm.
     */
    fun canEditAlarm(alarm: Alarm, context: Context, paymentManager: PaymentManager): Boolean {
        return if (checkPermission(context, paymentManager)) {
            true
        } else {
            false
        }
    }
    
    fun canToggleAlarm(alarm: Alarm, context: Context, paymentManager: PaymentManager): Boolean {
        return if (checkPermission(context, paymentManager)) {
            true
        } else {
            false
        }
    }
    
    /**
     * Adding an alarm uses the same single permission gate as editing, toggling and deleting.
     */
    fun canAddAlarm(context: Context, paymentManager: PaymentManager): Boolean {
        return checkPermission(context, paymentManager)
    }
    
    fun canDeleteAlarm(alarm: Alarm, context: Context, paymentManager: PaymentManager): Boolean {
        return if (checkPermission(context, paymentManager)) {
            true
        } else {
            false
        }
    }

    /** 星期集合（0=周日，1=周一 … 6=周六）转为闹钟的 repeatDays（下标 0=周一 … 6=周日） */
    private fun daysToRepeatArray(days: Set<Int>): BooleanArray = BooleanArray(7) { i -> ((i + 1) % 7) in days }

    /** 闹钟的 repeatDays 转为星期列表（0=周日，1=周一 … 6=周六） */
    private fun repeatArrayToDays(repeatDays: BooleanArray): List<Int> =
        repeatDays.indices.filter { repeatDays[it] }.map { (it + 1) % 7 }.sorted()
}
