package com.renvoro.alarm.ui.alarm

import android.view.LayoutInflater
import android.view.ViewGroup
import com.renvoro.alarm.databinding.ItemAudioPickRowBinding

/**
 * Inflates one item_audio_pick_row for this list (not attached) and wraps its views in a RowBinding.
 */
internal fun ViewGroup.inflateAudioRow(): AudioPickPreviewController.RowBinding {
    val binding = ItemAudioPickRowBinding.inflate(LayoutInflater.from(context), this, false)
    return AudioPickPreviewController.RowBinding(
        root = binding.audioPickRowRoot,
        iconView = binding.ivAudioIcon,
        nameView = binding.tvAudioName,
        durationView = binding.tvAudioDuration,
        playButton = binding.btnAudioPlay
    )
}
