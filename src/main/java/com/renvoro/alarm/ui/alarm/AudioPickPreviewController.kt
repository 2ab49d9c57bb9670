/*
 * Drives in-list audio previews for a ringtone picker: each bound row registers its RowBinding
 * under its adapter position, and a tap on its play button toggles one shared MediaPlayer. Only
 * one row plays at a time. playingIndex and selectedIndex decide each visible row's duration text,
 * play or pause icon, background and icon tint. While a row plays, a main-thread Runnable
 * refreshes its progress every 400 ms until playback stops. Call bindRow and unbindRow as rows are
 * recycled, and call release when the screen goes away so the player and pending callbacks are
 * dropped.
 */
package com.renvoro.alarm.ui.alarm

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AssetDecryptor
import com.renvoro.alarm.view.AlwaysMarqueeTextView
import java.util.Locale

/**
 * 铃声选择：列表试听与高亮（预设 + 本地共用）。绑定 ViewHolder，勿缓存 View。
 */
class AudioPickPreviewController(private val activity: AppCompatActivity) {

    /**
     * Where a preview's audio comes from: an asset path opened through AssetDecryptor, or a Uri
     * handed to MediaPlayer directly.
     */
    sealed class PreviewSource {
        data class Asset(val assetPath: String) : PreviewSource()
        data class Local(val uri: Uri) : PreviewSource()
    }

    /** 列表项 View 引用 */
    data class RowBinding(
        val root: View,
        val iconView: ImageView,
        val nameView: AlwaysMarqueeTextView,
        val durationView: TextView,
        val playButton: ImageButton,
        var position: Int = -1,
        var idleDurationText: String = "",
        var source: PreviewSource? = null
    )

    /**
     * Null when nothing is loaded; every check for whether a row is playing pairs playingIndex
     * with a non-null player.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Maps each adapter position to the binding currently showing it; only rows in this map are
     * refreshed or can start playback.
     */
    private val visibleRows = mutableMapOf<Int, RowBinding>()
    private var selectedIndex: Int = -1
    private var playingIndex: Int = -1

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 400 ms only while the player is actually playing; once paused or
     * stopped it removes itself, so any resume must post it again.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (playingIndex < 0 || mediaPlayer == null) return
            if (!isPlayingSafe()) {
                handler.removeCallbacks(this)
                return
            }
            refreshRowUi(playingIndex)
            handler.postDelayed(this, 400)
        }
    }

    fun initSelection(index: Int) {
        selectedIndex = index
        refreshVisibleRows()
    }

    fun updateSelection(index: Int) {
        if (selectedIndex == index) return
        selectedIndex = index
        refreshVisibleRows()
    }

    /** 列表绑定或复用时调用 */
    fun bindRow(position: Int, binding: RowBinding, item: AudioRowItem) {
        // A recycled binding may still be registered under its old position, so that entry is
        // dropped before the binding is re-keyed.
        visibleRows.values.removeAll { it === binding }
        binding.position = position
        binding.idleDurationText = item.idleDuration
        binding.source = item.source
        binding.nameView.text = item.title
        // A marquee TextView scrolls only while it is selected.
        binding.nameView.isSelected = true
        visibleRows[position] = binding
        // Rebinding the playing row keeps its live progress instead of resetting it to the idle
        // look.
        if (position == playingIndex && mediaPlayer != null) {
            refreshRowUi(position)
        } else {
            applyIdleUi(binding)
        }
        // Captures the position at bind time; each rebind installs a fresh listener.
        binding.playButton.setOnClickListener { toggle(position) }
    }

    fun unbindRow(binding: RowBinding) {
        // Removes the entry only if it still points at this binding, because another binding may
        // already hold that position after a rebind.
        if (visibleRows[binding.position] === binding) {
            visibleRows.remove(binding.position)
        }
        binding.playButton.setOnClickListener(null)
        binding.position = -1
    }

    fun release() {
        handler.removeCallbacks(progressRunnable)
        stopPlayback(resetIndex = true)
        visibleRows.clear()
    }

    /** 点选行前停播，避免切歌时仍有声音 */
    fun stopBeforeSelect() {
        stopPlayback(resetIndex = true)
    }

    /**
     * On the same row with a live player, this pauses if it is playing and otherwise resumes; a
     * resume that throws falls back to building a new player. Any other row starts fresh.
     */
    private fun toggle(index: Int) {
        if (!visibleRows.containsKey(index)) return
        if (index == playingIndex && mediaPlayer != null) {
            if (isPlayingSafe()) {
                try { mediaPlayer?.pause() } catch (_: Exception) { }
                refreshRowUi(index)
            } else {
                try {
                    mediaPlayer?.start()
                    handler.removeCallbacks(progressRunnable)
                    handler.post(progressRunnable)
                    refreshRowUi(index)
                } catch (_: Exception) {
                    playAt(index)
                }
            }
        } else {
            playAt(index)
        }
    }

    private fun playAt(index: Int) {
        val binding = visibleRows[index] ?: return
        val source = binding.source ?: return
        // Passes resetIndex false because playingIndex is set to the new row just below.
        stopPlayback(resetIndex = false)
        val player = MediaPlayer()
        mediaPlayer = player
        playingIndex = index
        try {
            when (source) {
                is PreviewSource.Asset -> {
                    val plainFile = AssetDecryptor.openFile(activity, source.assetPath)
                    player.setDataSource(plainFile.absolutePath)
                }
                is PreviewSource.Local -> player.setDataSource(activity, source.uri)
            }
            // Playback and the progress loop start only after asynchronous preparation finishes;
            // refreshing all rows then moves the playing highlight to this row.
            player.setOnPreparedListener {
                it.start()
                handler.removeCallbacks(progressRunnable)
                handler.post(progressRunnable)
                refreshVisibleRows()
            }
            player.setOnCompletionListener {
                handler.removeCallbacks(progressRunnable)
                stopPlayback(resetIndex = true)
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            player.setOnErrorListener { _, _, _ ->
                handler.removeCallbacks(progressRunnable)
                stopPlayback(resetIndex = true)
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            stopPlayback(resetIndex = true)
        }
    }

    private fun stopPlayback(resetIndex: Boolean) {
        handler.removeCallbacks(progressRunnable)
        // Stop and release are guarded separately, so a stop that throws in a bad player state
        // still lets release run.
        try { mediaPlayer?.stop() } catch (_: Exception) { }
        try { mediaPlayer?.release() } catch (_: Exception) { }
        mediaPlayer = null
        if (resetIndex) {
            playingIndex = -1
        }
        refreshVisibleRows()
    }

    private fun refreshVisibleRows() {
        visibleRows.values.toList().forEach { refreshRowUi(it.position) }
    }

    private fun refreshRowUi(index: Int) {
        val row = visibleRows[index] ?: return
        val isCurrentPlaying = index == playingIndex && mediaPlayer != null
        if (!isCurrentPlaying) {
            applyIdleUi(row)
            return
        }
        // Player calls can throw in some states, so position and duration default to 0. A
        // non-positive duration leaves the previous text in place.
        val playing = isPlayingSafe()
        var cur = 0
        var total = 0
        try {
            cur = mediaPlayer?.currentPosition ?: 0
            total = mediaPlayer?.duration ?: 0
        } catch (_: Exception) { }
        if (total > 0) {
            row.durationView.text = formatProgress(cur, total)
        }
        row.playButton.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        applyRowVisuals(index, row)
    }

    private fun applyIdleUi(row: RowBinding) {
        row.durationView.text = row.idleDurationText
        row.playButton.setImageResource(R.drawable.ic_play)
        applyRowVisuals(row.position, row)
    }

    private fun applyRowVisuals(index: Int, row: RowBinding) {
        // The playing highlight wins over the selection, so a paused preview falls back to the
        // selected look or the plain look.
        val isSelected = index >= 0 && index == selectedIndex
        val isOnlyPreview = index >= 0 && index == playingIndex && mediaPlayer != null
        val onlyPlaying = isOnlyPreview && isPlayingSafe()
        when {
            isOnlyPreview && onlyPlaying -> {
                row.root.setBackgroundResource(R.drawable.playing_music_background)
                row.iconView.setColorFilter(0xFFDC18B8.toInt())
            }
            isSelected -> {
                row.root.setBackgroundResource(R.drawable.favorite_music_background)
                row.iconView.setColorFilter(0xFFFFD700.toInt())
            }
            else -> {
                row.root.setBackgroundResource(R.drawable.list_item_background)
                row.iconView.clearColorFilter()
            }
        }
    }

    /**
     * isPlaying can throw when the player is in an invalid state, and that case is treated as not
     * playing.
     */
    private fun isPlayingSafe(): Boolean = try {
        mediaPlayer?.isPlaying == true
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * Splits milliseconds into whole minutes and seconds, truncating any remainder. For
         * example, 65432 and 180000 give "01:05/03:00". Minutes are never folded into hours.
         */
        fun formatProgress(curMs: Int, totalMs: Int): String {
            val curM = curMs / (1000 * 60)
            val curS = (curMs % (1000 * 60)) / 1000
            val totM = totalMs / (1000 * 60)
            val totS = (totalMs % (1000 * 60)) / 1000
            return String.format(Locale.getDefault(), "%02d:%02d/%02d:%02d", curM, curS, totM, totS)
        }
    }
}
