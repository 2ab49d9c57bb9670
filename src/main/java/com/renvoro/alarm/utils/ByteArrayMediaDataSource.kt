package com.renvoro.alarm.utils

import android.media.MediaDataSource

/**
 * 内存字节数组数据源：让 MediaPlayer 直接播放内存中的音频（如合并后的 WAV），无需落盘。
 */
class ByteArrayMediaDataSource(private val data: ByteArray) : MediaDataSource() {

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // -1 tells the player the end of the data has been reached.
        if (position >= data.size) return -1
        val length = minOf(size.toLong(), data.size - position).toInt()
        System.arraycopy(data, position.toInt(), buffer, offset, length)
        return length
    }

    override fun getSize(): Long = data.size.toLong()

    override fun close() {
    }
}
