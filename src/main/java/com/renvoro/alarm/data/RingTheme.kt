/*
 * Maps each ring theme to the string key stored in the database and back. A lookup checks a table
 * of retired keys first, then the current keys, and returns DEFAULT when nothing matches.
 */
package com.renvoro.alarm.data

/**
 * 铃声主题；[storageKey] 存库与历史数据；旧 key 经 [fromStorageKeyOrNull] 映射。
 */
enum class RingTheme(val storageKey: String) {
    DEFAULT("default"),
    DEFAULT_TWO("default_two"),
    WECHAT_VOICE("wechat_voice"),
    WECHAT_VIDEO("wechat_video"),
    PHONE_CALL("phone_call"),
    QQ_VOICE("qq_voice"),
    TENCENT_MEETING("tencent_meeting");

    /** 是否为系统默认系（铃铛样式等） */
    val isDefaultStyle: Boolean
        get() = this == DEFAULT || this == DEFAULT_TWO

    companion object {
        private val LEGACY_KEY_MAP = mapOf(
            "work_collab" to DEFAULT,
            "social_light" to QQ_VOICE,
            "enterprise_msg" to DEFAULT,
            "video_meeting" to TENCENT_MEETING
        )

        fun fromStorageKeyOrNull(key: String?): RingTheme? {
            if (key.isNullOrEmpty()) return null
            // Retired keys are checked before current ones, so "video_meeting" resolves to
            // TENCENT_MEETING, and "enterprise_msg" resolves to DEFAULT.
            LEGACY_KEY_MAP[key]?.let { return it }
            return entries.find { it.storageKey == key }
        }

        fun fromStorageKey(key: String?): RingTheme {
            return fromStorageKeyOrNull(key) ?: DEFAULT
        }
    }
}
