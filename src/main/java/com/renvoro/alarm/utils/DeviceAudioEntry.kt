/*
 * Holds one scanned audio file: content URI, display name, duration in milliseconds.
 */
package com.renvoro.alarm.utils

import android.net.Uri

data class DeviceAudioEntry(
    val uri: Uri,
    val displayName: String,
    val durationMs: Int,
)
