/*
 * Prepares a MediaPlayer for alarm ringing. configureMediaPlayer sets media-usage audio
 * attributes, and setRingtoneDataSource picks a data source from a type code and a path string.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * 闹钟响铃：统一配置 MediaPlayer 的媒体音频属性与数据源。
 */
object AlarmRingAudioHelper {

    /**
     * Audio attributes only take effect if they are set before prepare(), so call this before
     * preparing the player.
     */
    fun configureMediaPlayer(mediaPlayer: MediaPlayer) {
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
    }

    /**
     * @param type 0 为应用内加密资源；其余为系统 content 或文件路径，直接 setDataSource。
     */
    @Throws(IOException::class)
    fun setRingtoneDataSource(
        context: Context,
        mediaPlayer: MediaPlayer,
        type: Int,
        path: String,
    ) {
        val trimmed = path.trim()
        // Type 0 plays the file returned by AssetDecryptor.openFile for the trimmed path.
        if (type == 0) {
            val f = AssetDecryptor.openFile(context, trimmed)
            mediaPlayer.setDataSource(f.absolutePath)
            return
        }
        if (trimmed.startsWith("content://") || trimmed.startsWith("file://")) {
            mediaPlayer.setDataSource(context.applicationContext, Uri.parse(trimmed))
            return
        }
        // A plain path is used directly only if the file exists; any other string is still passed
        // on as a Uri with the application context.
        val file = File(trimmed)
        if (file.exists()) {
            mediaPlayer.setDataSource(file.absolutePath)
        } else {
            mediaPlayer.setDataSource(context.applicationContext, Uri.parse(trimmed))
        }
    }
}
