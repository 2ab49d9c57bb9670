/*
 * Holds the title, idle duration text and preview source for one picker row.
 */
package com.renvoro.alarm.ui.alarm

data class AudioRowItem(
    val title: String,
    var idleDuration: String,
    val source: AudioPickPreviewController.PreviewSource
)
