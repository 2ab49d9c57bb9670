/*
 * Keeps per-ring-theme settings in one private SharedPreferences file. Non-default themes get a
 * caller name, subtitle and avatar. The two default-style themes get a background, feature text
 * and date/holiday toggles. Every theme can also have its own custom ringtone or TTS text. Many
 * getters first ask RingThemePreviewDraft.snapshotFor(theme) and use its value when present, so an
 * in-progress preview hides saved data; otherwise they read the prefs. The resolve* methods
 * combine an Alarm, its theme and these values into a (type, path) playback pair, where 0 is an
 * asset path, 1 a URI and 2 TTS text, and into display names.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences

import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.data.model.Alarm

/**
 * 各铃声主题独立保存：来电人、头像、自定义铃声（含 TTS），互不影响。
 */
object RingThemePreferences {
    private const val PREFS = "ring_theme_prefs"
    /**
     * Flag written by the first migration run; once it is true, migrateLegacyIfNeeded returns
     * immediately on every later call.
     */
    private const val MIGRATED_LEGACY = "per_theme_prefs_migrated_v1"
    /**
     * Type codes 0 and 1 are path-based ringtones: applyPlaybackToRingFields routes 0 as an asset
     * path and 1 as a URI. Any other stored value, including the -1 sentinel, means no override.
     */
    const val RINGTONE_TYPE_TTS = 2
    /**
     * Default-style settings come in two key sets: DEFAULT_TWO uses the default_two_* keys, and
     * every other theme shares the default_style_* keys.
     */
    private const val KEY_DEFAULT_STYLE_BG_URI = "default_style_bg_uri"
    private const val KEY_DEFAULT_FEATURE_TEXT = "default_style_feature_text"
    private const val KEY_DEFAULT_SHOW_GREGORIAN_WEEKDAY = "default_style_show_gregorian_weekday"
    private const val KEY_DEFAULT_SHOW_LUNAR_GANZHI = "default_style_show_lunar_ganzhi"
    private const val KEY_DEFAULT_SHOW_HOLIDAY_REMINDER = "default_style_show_holiday_reminder"
    private const val KEY_DEFAULT_TWO_STYLE_BG_URI = "default_two_style_bg_uri"
    private const val KEY_DEFAULT_TWO_FEATURE_TEXT = "default_two_style_feature_text"
    private const val KEY_DEFAULT_TWO_SHOW_GREGORIAN_WEEKDAY = "default_two_style_show_gregorian_weekday"
    private const val KEY_DEFAULT_TWO_SHOW_LUNAR_GANZHI = "default_two_style_show_lunar_ganzhi"
    private const val KEY_DEFAULT_TWO_SHOW_HOLIDAY_REMINDER = "default_two_style_show_holiday_reminder"
    /**
     * The only key with no DEFAULT counterpart; it is read and written regardless of the theme
     * argument.
     */
    private const val KEY_DEFAULT_TWO_AUTO_HIDE_ALARM_INFO = "default_two_auto_hide_alarm_info"

    /**
     * Each key selector maps DEFAULT_TWO to its own key and any other theme, non-default ones
     * included, to the DEFAULT key.
     */
    private fun featureTextKey(theme: RingTheme): String =
        if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_FEATURE_TEXT else KEY_DEFAULT_FEATURE_TEXT

    private fun showGregorianKey(theme: RingTheme): String =
        if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_SHOW_GREGORIAN_WEEKDAY
        else KEY_DEFAULT_SHOW_GREGORIAN_WEEKDAY

    private fun showLunarKey(theme: RingTheme): String =
        if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_SHOW_LUNAR_GANZHI else KEY_DEFAULT_SHOW_LUNAR_GANZHI

    private fun showHolidayKey(theme: RingTheme): String =
        if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_SHOW_HOLIDAY_REMINDER
        else KEY_DEFAULT_SHOW_HOLIDAY_REMINDER

    /**
     * Every read and write in this object goes through this one file, opened via the application
     * context.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 旧版曾全局共用的键，仅迁移用 */
    private const val LEGACY_CALLER_NAME = "caller_name"
    private const val LEGACY_CALLER_SUBTITLE = "caller_subtitle"
    private const val LEGACY_AVATAR_URI = "avatar_uri"

    /**
     * Per-theme keys append storageKey after a double underscore, so themes never share values;
     * changing a theme's storageKey would leave its saved values unreachable.
     */
    private fun keyCallerName(theme: RingTheme) = "caller_name__${theme.storageKey}"
    private fun keyCallerSubtitle(theme: RingTheme) = "caller_subtitle__${theme.storageKey}"
    private fun keyAvatarUri(theme: RingTheme) = "avatar_uri__${theme.storageKey}"
    private fun keyRingtoneType(theme: RingTheme) = "ringtone_type__${theme.storageKey}"
    private fun keyRingtonePath(theme: RingTheme) = "ringtone_path__${theme.storageKey}"
    private fun keyRingtoneName(theme: RingTheme) = "ringtone_name__${theme.storageKey}"
    private fun keyRingtoneTtsText(theme: RingTheme) = "ringtone_tts_text__${theme.storageKey}"

    /**
     * 仅首次执行：将旧版单套来电人/头像/字幕复制到各非默认布局主题。
     */
    private fun migrateLegacyIfNeeded(context: Context) {
        val p = prefs(context)
        if (p.getBoolean(MIGRATED_LEGACY, false)) return
        val legacyName = p.getString(LEGACY_CALLER_NAME, null)?.trim().orEmpty()
        val legacySub = p.getString(LEGACY_CALLER_SUBTITLE, null)?.trim().orEmpty()
        val legacyAvatar = p.getString(LEGACY_AVATAR_URI, null)?.trim().orEmpty()
        // The flag goes into the same edit as the copies, so it is set even when all legacy values
        // are empty and the check never repeats. The legacy keys themselves are left in place.
        val ed = p.edit().putBoolean(MIGRATED_LEGACY, true)
        if (legacyName.isNotEmpty() || legacySub.isNotEmpty() || legacyAvatar.isNotEmpty()) {
            for (t in RingTheme.entries) {
                // Default-style themes are skipped because their caller getters return empty or
                // null without reading prefs.
                if (t.isDefaultStyle) continue
                if (legacyName.isNotEmpty()) ed.putString(keyCallerName(t), legacyName)
                if (legacySub.isNotEmpty()) ed.putString(keyCallerSubtitle(t), legacySub)
                if (legacyAvatar.isNotEmpty()) ed.putString(keyAvatarUri(t), legacyAvatar)
            }
        }
        // apply writes asynchronously, but setters calling this read the editor's in-memory state,
        // so their following edit still sees the flag.
        ed.apply()
    }

    fun getCallerName(context: Context, theme: RingTheme): String {
        if (theme.isDefaultStyle) return ""
        // A non-blank draft name wins; a blank or missing draft name falls through to the stored
        // value.
        RingThemePreviewDraft.snapshotFor(theme)?.callerName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        migrateLegacyIfNeeded(context)
        return prefs(context).getString(keyCallerName(theme), null)?.trim().orEmpty()
    }

    fun setCallerName(context: Context, theme: RingTheme, name: String) {
        if (theme.isDefaultStyle) return
        migrateLegacyIfNeeded(context)
        // commit writes synchronously; a blank name is stored as "" and reads back as empty, so
        // resolveCallerName shows the theme default.
        prefs(context).edit().putString(keyCallerName(theme), name.trim()).commit()
    }

    fun getCallerSubtitle(context: Context, theme: RingTheme): String {
        if (theme.isDefaultStyle) return ""
        // Unlike the name and avatar getters, the subtitle never consults the preview draft.
        migrateLegacyIfNeeded(context)
        return prefs(context).getString(keyCallerSubtitle(theme), null)?.trim().orEmpty()
    }

    fun setCallerSubtitle(context: Context, theme: RingTheme, subtitle: String) {
        if (theme.isDefaultStyle) return
        migrateLegacyIfNeeded(context)
        prefs(context).edit().putString(keyCallerSubtitle(theme), subtitle.trim()).commit()
    }

    fun getAvatarUri(context: Context, theme: RingTheme): String? {
        if (theme.isDefaultStyle) return null
        RingThemePreviewDraft.snapshotFor(theme)?.avatarUri?.trim()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }
        migrateLegacyIfNeeded(context)
        // A stored empty string becomes null, so setAvatarUri(null) effectively clears the avatar.
        return prefs(context).getString(keyAvatarUri(theme), null)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setAvatarUri(context: Context, theme: RingTheme, uri: String?) {
        if (theme.isDefaultStyle) return
        migrateLegacyIfNeeded(context)
        // A null uri is stored as "", which getAvatarUri turns back into null.
        prefs(context).edit().putString(keyAvatarUri(theme), uri?.trim().orEmpty()).commit()
    }

    /** 该主题是否存在自定义铃声或外观（默认布局主题看默认样式设置）。 */
    fun hasCustomAppearance(context: Context, theme: RingTheme): Boolean {
        // A saved ringtone override counts for any theme, default-style ones included.
        if (hasThemeRingtoneOverride(context, theme)) return true
        if (theme.isDefaultStyle) {
            return hasDefaultStyleCustomization(context, theme)
        }
        // These getters consult drafts, so a non-empty draft name or avatar also counts as
        // customized.
        return getCallerName(context, theme).isNotEmpty() ||
            getCallerSubtitle(context, theme).isNotEmpty() ||
            !getAvatarUri(context, theme).isNullOrEmpty()
    }

    /** 全屏默认主题背景图 URI（未设置时返回 null） */
    fun getDefaultStyleBackgroundUri(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): String? {
        // Here a draft is authoritative even when its background is blank: the method returns null
        // without falling back to prefs.
        RingThemePreviewDraft.snapshotFor(theme)?.let { draft ->
            return draft.defaultBgUri?.trim()?.takeIf { it.isNotEmpty() }
        }
        val key =
            if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_STYLE_BG_URI
            else KEY_DEFAULT_STYLE_BG_URI
        return prefs(context).getString(key, null)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setDefaultStyleBackgroundUri(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
        uri: String?,
    ) {
        val key =
            if (theme == RingTheme.DEFAULT_TWO) KEY_DEFAULT_TWO_STYLE_BG_URI
            else KEY_DEFAULT_STYLE_BG_URI
        // A blank uri is passed as null, which removes the key from SharedPreferences.
        prefs(context).edit()
            .putString(key, uri?.trim()?.takeIf { it.isNotEmpty() })
            .commit()
    }

    /** 全屏默认主题功能文案 */
    fun getDefaultFeatureText(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): String {
        // A non-null draft text is returned even if it trims to empty; only a null draft field
        // falls back to prefs.
        RingThemePreviewDraft.snapshotFor(theme)?.let { snap ->
            snap.defaultFeatureText?.let { return it.trim() }
        }
        return prefs(context)
            .getString(featureTextKey(theme), null)
            ?.trim()
            .orEmpty()
    }

    fun setDefaultFeatureText(context: Context, theme: RingTheme, text: String) {
        // The text is trimmed and capped at 500 characters; a 600-character input stores only its
        // first 500.
        prefs(context).edit()
            .putString(featureTextKey(theme), text.trim().take(500))
            .commit()
    }

    /** 留空时返回默认文案 */
    fun resolveDefaultFeatureText(context: Context, theme: RingTheme = RingTheme.DEFAULT): String =
        getDefaultFeatureText(context, theme).ifBlank { RingThemeUi.defaultRingRemark() }

    fun getDefaultShowGregorianWeekday(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): Boolean {
        // A non-null draft flag wins; otherwise the stored flag is used, defaulting to false.
        RingThemePreviewDraft.snapshotFor(theme)?.showGregorianWeekday?.let { return it }
        return prefs(context).getBoolean(showGregorianKey(theme), false)
    }

    fun setDefaultShowGregorianWeekday(context: Context, theme: RingTheme, show: Boolean) {
        prefs(context).edit().putBoolean(showGregorianKey(theme), show).commit()
    }

    fun getDefaultShowLunarGanzhi(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): Boolean {
        RingThemePreviewDraft.snapshotFor(theme)?.showLunarGanzhi?.let { return it }
        return prefs(context).getBoolean(showLunarKey(theme), false)
    }

    fun setDefaultShowLunarGanzhi(context: Context, theme: RingTheme, show: Boolean) {
        prefs(context).edit().putBoolean(showLunarKey(theme), show).commit()
    }

    fun getDefaultShowHolidayReminder(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): Boolean {
        RingThemePreviewDraft.snapshotFor(theme)?.showHolidayReminder?.let { return it }
        return prefs(context).getBoolean(showHolidayKey(theme), false)
    }

    fun setDefaultShowHolidayReminder(context: Context, theme: RingTheme, show: Boolean) {
        prefs(context).edit().putBoolean(showHolidayKey(theme), show).commit()
    }

    /** 是否自动隐藏来电界面的闹钟信息（默认主题 2） */
    fun getDefaultAutoHideAlarmInfo(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT_TWO,
    ): Boolean {
        RingThemePreviewDraft.snapshotFor(theme)?.autoHideAlarmInfo?.let { return it }
        // Because the key is fixed, the theme argument only selects the draft; passing DEFAULT
        // still reads DEFAULT_TWO's stored flag.
        return prefs(context).getBoolean(KEY_DEFAULT_TWO_AUTO_HIDE_ALARM_INFO, false)
    }

    fun setDefaultAutoHideAlarmInfo(context: Context, hide: Boolean) {
        prefs(context).edit().putBoolean(KEY_DEFAULT_TWO_AUTO_HIDE_ALARM_INFO, hide).commit()
    }

    fun hasDefaultStyleCustomization(
        context: Context,
        theme: RingTheme = RingTheme.DEFAULT,
    ): Boolean {
        // Any non-empty background, non-empty text or enabled toggle counts as customized; the
        // auto-hide flag is not checked.
        if (!getDefaultStyleBackgroundUri(context, theme).isNullOrEmpty()) return true
        if (getDefaultFeatureText(context, theme).isNotEmpty()) return true
        if (getDefaultShowGregorianWeekday(context, theme)) return true
        if (getDefaultShowLunarGanzhi(context, theme)) return true
        if (getDefaultShowHolidayReminder(context, theme)) return true
        return false
    }

    /**
     * 来电响时的 TTS 朗读文本：默认布局主题取传入的候选值（仅 TTS 类型）；
     * 其余主题取本主题保存的 TTS 铃声文本，无则空字符串。
     */
    fun resolveTtsTextForTheme(
        context: Context,
        theme: RingTheme,
        candidateType: Int,
        candidateText: String,
    ): String {
        if (theme.isDefaultStyle) {
            // Default-style themes take TTS text from the caller's candidate values; a non-TTS
            // candidate type yields "".
            return if (candidateType == RINGTONE_TYPE_TTS) candidateText.trim() else ""
        }
        // This may come from a draft; an override such as (1, uri) yields "" because only TTS
        // overrides carry text.
        val override = getThemeRingtoneOverride(context, theme) ?: return ""
        return if (override.first == RINGTONE_TYPE_TTS) override.second.trim() else ""
    }

    /** 该基础主题是否独立保存了自定义铃声（含 TTS）。 */
    fun hasThemeRingtoneOverride(context: Context, theme: RingTheme): Boolean {
        // -1 marks a missing type. The type is always read from prefs, while the TTS text goes
        // through getThemeTtsText and can come from a draft.
        val type = prefs(context).getInt(keyRingtoneType(theme), -1)
        return when (type) {
            RINGTONE_TYPE_TTS -> getThemeTtsText(context, theme).isNotEmpty()
            // Types 0 and 1 count only when the stored path is non-blank.
            0, 1 -> prefs(context).getString(keyRingtonePath(theme), null)?.trim().orEmpty().isNotEmpty()
            else -> false
        }
    }

    fun formatTtsDisplayName(text: String): String {
        val t = text.trim()
        // For example, "早上好" becomes "TTS朗读 · 早上好"; text longer than 50 characters is cut to its
        // first 50.
        return if (t.isEmpty()) "TTS朗读" else "TTS朗读 · ${t.take(50)}"
    }

    /**
     * 该基础主题下保存的铃声展示名；无自定义时返回空字符串。
     */
    fun getThemeRingtoneDisplayName(context: Context, theme: RingTheme): String {
        if (!hasThemeRingtoneOverride(context, theme)) return ""
        // The stored type decides between a label formatted from the TTS text and the saved
        // display name.
        return if (prefs(context).getInt(keyRingtoneType(theme), -1) == RINGTONE_TYPE_TTS) {
            formatTtsDisplayName(getThemeTtsText(context, theme))
        } else {
            prefs(context).getString(keyRingtoneName(theme), null)?.trim().orEmpty()
        }
    }

    /** 该基础主题下已保存的自定义铃声（或 TTS）；无返回 null。优先读预览草稿。 */
    fun getThemeRingtoneOverride(context: Context, theme: RingTheme): Pair<Int, String>? {
        // When a draft exists it decides alone and prefs are never read. TTS needs non-blank text,
        // types 0 or 1 need a non-blank path, and anything else returns null.
        RingThemePreviewDraft.snapshotFor(theme)?.let { draft ->
            val type = draft.ringtoneType
            val path = draft.ringtonePath?.trim().orEmpty()
            val tts = draft.ttsText?.trim().orEmpty()
            return when {
                type == RINGTONE_TYPE_TTS && tts.isNotEmpty() -> RINGTONE_TYPE_TTS to tts
                type != null && path.isNotEmpty() && (type == 0 ||
                    type == 1) -> type to path
                else -> null
            }
        }
        // From here on only stored values are used.
        val type = prefs(context).getInt(keyRingtoneType(theme), -1)
        if (type == RINGTONE_TYPE_TTS) {
            val tts = getThemeTtsText(context, theme)
            if (tts.isEmpty()) return null
            return RINGTONE_TYPE_TTS to tts
        }
        if (type != 0 && type != 1) return null
        var path = prefs(context).getString(keyRingtonePath(theme), null)?.trim().orEmpty()
        if (path.isEmpty()) return null
        // 外部 content:// 铃声复制到内部存储后改存新路径
        if (type == 1 && path.startsWith("content://")) {
            // When the helper returns a different path, the new path is saved with the existing
            // display name, so later reads skip this step. This getter can therefore write prefs
            // as a side effect.
            val migrated = RingThemeRingtoneStorage.migrateToInternalIfNeeded(context, theme, path)
            if (migrated != path) {
                val name = prefs(context).getString(keyRingtoneName(theme), null).orEmpty()
                setThemeRingtone(context, theme, 1, migrated, name)
                path = migrated
            }
        }
        return type to path
    }

    /** 当前主题绑定的 TTS 朗读文本；无则空字符串 */
    fun getThemeTtsText(context: Context, theme: RingTheme): String {
        // A non-null draft TTS text wins even if it is blank.
        RingThemePreviewDraft.snapshotFor(theme)?.ttsText?.let { return it.trim() }
        return prefs(context).getString(keyRingtoneTtsText(theme), null)?.trim().orEmpty()
    }

    fun setThemeRingtone(context: Context, theme: RingTheme, type: Int, path: String, displayName: String) {
        prefs(context).edit()
            .putInt(keyRingtoneType(theme), type)
            .putString(keyRingtonePath(theme), path.trim())
            .putString(keyRingtoneName(theme), displayName.trim())
            .apply {
                // Inside this apply block, remove is the Editor's method. Saving a non-TTS
                // ringtone drops the old TTS text; passing the TTS type keeps it.
                if (type != RINGTONE_TYPE_TTS) remove(keyRingtoneTtsText(theme))
            }
            .commit()
    }

    fun setThemeTtsText(context: Context, theme: RingTheme, ttsText: String) {
        // The path is blanked and the name set to a fixed label; getThemeRingtoneDisplayName
        // rebuilds the label from the text anyway.
        prefs(context).edit()
            .putInt(keyRingtoneType(theme), RINGTONE_TYPE_TTS)
            .putString(keyRingtoneTtsText(theme), ttsText.trim())
            .putString(keyRingtonePath(theme), "")
            .putString(keyRingtoneName(theme), "TTS朗读")
            .commit()
    }

    /**
     * After all four keys are removed, the type reads as -1 and hasThemeRingtoneOverride returns
     * false.
     */
    fun clearThemeRingtone(context: Context, theme: RingTheme) {
        prefs(context).edit()
            .remove(keyRingtoneType(theme))
            .remove(keyRingtonePath(theme))
            .remove(keyRingtoneName(theme))
            .remove(keyRingtoneTtsText(theme))
            .commit()
    }

    /**
     * 闹钟铃声展示名（含自定义 TTS 朗读文本）。
     *
     * - 默认主题：TTS 文本 → `alarm.ringtoneName` → `alarm.ringtonePath` 结尾文件名
     * - 非默认主题：优先主题全局铃声（含自定义 TTS），否则预览回退
     */
    fun resolveAlarmRingtoneDisplayName(context: Context, alarm: Alarm): String {
        // A disabled ringtone has no display name.
        if (!alarm.ringtoneEnabled) return ""
        val theme = RingTheme.fromStorageKey(alarm.ringThemeKey)
        if (!theme.isDefaultStyle) {
            // Non-default themes prefer the stored display name and otherwise derive one from the
            // path. With no override at all, they name the built-in preview ringtone.
            getThemeRingtoneOverride(context, theme)?.let { (type, path) ->
                return getThemeRingtoneDisplayName(context, theme).ifEmpty {
                    displayNameForPlayback(type, path)
                }
            }
            val (type, path) = resolvePreviewRingtoneForTheme(context, theme)
            return displayNameForPlayback(type, path)
        }
        // Default-style themes use the alarm's own fields: TTS text first, then the saved name,
        // then the path's file name.
        if (alarm.ringtoneType == RINGTONE_TYPE_TTS) {
            return formatTtsDisplayName(alarm.ttsText)
        }
        alarm.ringtoneName.takeIf { it.isNotEmpty() }?.let { return it }
        // For example, "sound/bgmusic5.mp3" gives "bgmusic5.mp3", which is looked up in the
        // catalog. An unknown file falls back to its bare name, and an empty path gives "默认铃声".
        val file = alarm.ringtonePath.substringAfterLast('/')
        return AlarmRingtoneCatalog.displayNameForAssetFile(file).ifEmpty {
            file.ifEmpty { "默认铃声" }
        }
    }

    /**
     * 响闹时实际播放：非默认主题忽略 [Alarm.ringtonePath]，只用本主题铃声。
     */
    fun resolveAlarmRingPlayback(context: Context, alarm: Alarm): Pair<Int, String>? {
        if (!alarm.ringtoneEnabled) return null
        val theme = RingTheme.fromStorageKey(alarm.ringThemeKey)
        if (!theme.isDefaultStyle) {
            // For non-default themes the result is never null while the ringtone is enabled,
            // because the preview fallback is a built-in asset.
            getThemeRingtoneOverride(context, theme)?.let { return it }
            return resolvePreviewRingtoneForTheme(context, theme)
        }
        val path = alarm.ringtonePath.trim()
        if (path.isEmpty()) return null
        val type = if (
            alarm.ringtoneType == 0 &&
            (path.startsWith("content://") || path.startsWith("file://"))
        ) {
            1
        } else {
            alarm.ringtoneType
        }
        return type to path
    }

    /** 播放配置拆为（资源路径, URI）两个字段 */
    fun applyPlaybackToRingFields(playback: Pair<Int, String>?): Pair<String, String?> {
        // Type 0 fills only the first field and type 1 only the second. A TTS pair or null yields
        // "" and null, so TTS text is not carried through.
        if (playback == null) return "" to null
        return when (playback.first) {
            0 -> playback.second to null
            1 -> "" to playback.second
            else -> "" to null
        }
    }

    /**
     * 预览用铃声：非默认主题优先本主题自定义铃声；否则使用内置资源铃声。
     */
    fun resolvePreviewRingtoneForTheme(
        context: Context,
        theme: RingTheme,
    ): Pair<Int, String> {
        // Default-style themes always get the built-in asset.
        if (!theme.isDefaultStyle) {
            getThemeRingtoneOverride(context, theme)?.let { return it }
        }
        return 0 to "sound/bgmusic5.mp3"
    }

    /**
     * 闹钟编辑页已选主题时的铃声回显：
     *
     * - 非默认主题：仅 [getThemeRingtoneOverride]；无则 [resolvePreviewRingtoneForTheme]。
     * - 默认主题：用 Intent 里 [intentRingtoneUri]/[intentRingtonePath]；都为空时用默认预览铃声。
     */
    fun resolveIntentPreviewPlayback(
        context: Context,
        theme: RingTheme,
        intentRingtonePath: String,
        intentRingtoneUri: String?,
        ringtoneEnabled: Boolean,
    ): Pair<Int, String>? {
        if (!ringtoneEnabled) return null
        if (theme.isDefaultStyle) {
            intentRingtoneUri?.trim()?.takeIf { it.isNotEmpty() }?.let {
                return 1 to it
            }
            val path = intentRingtonePath.trim()
            if (path.isNotEmpty()) {
                val type = if (path.startsWith("content://") || path.startsWith("file://")) {
                    1
                } else {
                    0
                }
                return type to path
            }
            return resolvePreviewRingtoneForTheme(context, theme)
        }
        // Same rule as resolveAlarmRingPlayback for non-default themes: the theme override first,
        // then the built-in preview ringtone.
        return getThemeRingtoneOverride(context, theme)
            ?: resolvePreviewRingtoneForTheme(context, theme)
    }

    private fun displayNameForPlayback(type: Int, path: String): String =
        if (type == 0) {
            AlarmRingtoneCatalog.displayNameForAssetFile(path.substringAfterLast('/'))
        } else {
            path.substringAfterLast('/').substringAfter(':').ifEmpty { "自定义铃声" }
        }

    /**
     * A blank saved name falls back to the theme's default from RingThemeUi; default-style themes
     * always get the fallback because getCallerName returns "".
     */
    fun resolveCallerName(context: Context, theme: RingTheme): String =
        getCallerName(context, theme).ifBlank { RingThemeUi.defaultCallerName(theme) }

    /**
     * Same rule for the subtitle, which never consults a draft.
     */
    fun resolveCallerSubtitle(context: Context, theme: RingTheme): String =
        getCallerSubtitle(context, theme).ifBlank { RingThemeUi.defaultCallerSubtitle(theme) }
}
