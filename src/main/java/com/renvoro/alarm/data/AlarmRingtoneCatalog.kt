/*
 * Maps bundled mp3 ringtone file names to Chinese display names in a fixed, ordered list, and
 * holds the default ringtone's asset path.
 */
package com.renvoro.alarm.data

/**
 * 铃声资源 bgmusic1~bgmusic10 与其显示名的对照表。
 */
object AlarmRingtoneCatalog {

    /** 默认铃声资源名 */
    const val DEFAULT_ASSET_PATH: String = "sound/bgmusic5.mp3"

    /** Pair(资产文件名.mp3, 可读中文显示名) */
    val ENTRIES: List<Pair<String, String>> = listOf(
        "bgmusic1.mp3" to "轻松旋律",
        "bgmusic2.mp3" to "清晨鸟鸣",
        "bgmusic3.mp3" to "柔和风铃",
        "bgmusic4.mp3" to "舒缓钢琴",
        "bgmusic5.mp3" to "温暖阳光",
        "bgmusic6.mp3" to "自然雨声",
        "bgmusic7.mp3" to "轻快节奏",
        "bgmusic8.mp3" to "梦幻旋律",
        "bgmusic9.mp3" to "宁静夜晚",
        "bgmusic10.mp3" to "活力早晨",
    )

    /**
     * Scans ENTRIES for an exact file-name match; an unknown name such as "bgmusic11.mp3" is
     * returned unchanged as its own display name.
     */
    fun displayNameForAssetFile(fileName: String): String =
        ENTRIES.firstOrNull { it.first == fileName }?.second ?: fileName
}
