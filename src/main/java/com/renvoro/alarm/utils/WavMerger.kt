/*
 * Joins WAV segments that share one format by parsing each segment into its fmt and data chunk
 * bodies. It checks every fmt body against the first one, then writes a fresh RIFF header carrying
 * the first fmt and all data bodies concatenated in list order. Any other chunks in the inputs are
 * dropped.
 */
package com.renvoro.alarm.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * WAV 合并：把多段同格式 WAV 的 PCM 数据首尾相接，写入一个 WAV 头，得到可一次播放的无缝音频。
 *
 * 任一段不是 RIFF/WAVE、缺少 fmt/data 块，或与第一段格式不同，都抛出 [IllegalArgumentException]。
 */
object WavMerger {

    private class WavParts(val fmt: ByteArray, val data: ByteArray)

    fun mergeToSingleWav(segments: List<ByteArray>): ByteArray {
        /**
         * An empty list is rejected before any parsing.
         */
        require(segments.isNotEmpty()) { "没有可合并的 WAV 片段" }
        val parts = segments.mapIndexed { index, bytes -> parse(bytes, index) }
        val fmt = parts[0].fmt
        for (i in 1 until parts.size) {
            // Formats must match byte for byte, so even an extra fmt field counts as a different
            // format.
            require(parts[i].fmt.contentEquals(fmt)) { "第${i + 1}段 WAV 格式与第1段不同，无法合并" }
        }
        val dataSize = parts.sumOf { it.data.size.toLong() }
        // RIFF size = "WAVE" + fmt chunk (8 + body, padded) + data chunk header + data.
        val fmtPadded = fmt.size + (fmt.size and 1)
        /**
         * Example: a 16-byte fmt and data of 1000 and 2000 bytes give 4+8+16+8+3000 = 3036, so the
         * file is 3044 bytes.
         */
        val riffSize = 4L + 8 + fmtPadded + 8 + dataSize
        require(riffSize <= 0xFFFFFFFFL) { "合并后的 WAV 超出 4GB" }

        val out = ByteArrayOutputStream((riffSize + 8).toInt())
        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        out.write(le32(riffSize))
        out.write("WAVE".toByteArray(Charsets.US_ASCII))
        out.write("fmt ".toByteArray(Charsets.US_ASCII))
        out.write(le32(fmt.size.toLong()))
        out.write(fmt)
        /**
         * An odd fmt body gets one pad byte, while its size field keeps the unpadded length.
         */
        if (fmt.size and 1 == 1) out.write(0)
        out.write("data".toByteArray(Charsets.US_ASCII))
        out.write(le32(dataSize))
        for (p in parts) out.write(p.data)
        return out.toByteArray()
    }

    private fun parse(bytes: ByteArray, index: Int): WavParts {
        require(bytes.size >= 12) { "第${index + 1}段不是 WAV（长度不足）" }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE") { "第${index + 1}段不是 RIFF/WAVE" }
        var pos = 12
        var fmt: ByteArray? = null
        var data: ByteArray? = null
        // A chunk is read only when its whole 8-byte header fits.
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            // The size field is unsigned 32-bit, so it is masked into a Long.
            val size = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
            val bodyStart = pos + 8
            // A truncated last chunk keeps what is there (some encoders write a wrong data size).
            val bodyEnd = minOf(bytes.size.toLong(), bodyStart + size).toInt()
            when (id) {
                "fmt " -> fmt = bytes.copyOfRange(bodyStart, bodyEnd)
                "data" -> data = bytes.copyOfRange(bodyStart, bodyEnd)
            }
            // Scanning stops at the first point where both chunks have been seen; a repeated fmt
            // before data overwrites the earlier one.
            if (fmt != null && data != null) break
            // Chunks are padded to an even length.
            pos = (bodyStart + size + (size and 1)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        requireNotNull(fmt) { "第${index + 1}段缺少 fmt 块" }
        requireNotNull(data) { "第${index + 1}段缺少 data 块" }
        return WavParts(fmt, data)
    }

    /**
     * Writes the low 32 bits little-endian, e.g. 3036 (0x0BDC) becomes DC 0B 00 00.
     */
    private fun le32(v: Long): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()
}
