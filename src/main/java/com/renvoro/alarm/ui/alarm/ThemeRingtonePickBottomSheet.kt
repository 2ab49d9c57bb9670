/*
 * Shows a bottom-anchored dialog listing audio rows that can be previewed and picked, either the
 * built-in catalog assets or device audio entries. showSystem and showLocal turn their source into
 * AudioRowItem rows plus a starting selected index and hand them to showRows, which builds the
 * dialog, sizes the list and wires row clicks to the caller's callback. Only one picker is tracked
 * at a time in activePickDialog: showDialog replaces any earlier one, and each dialog's dismiss
 * listener clears the field and releases that dialog's preview controller. For built-in assets,
 * durations are read on the IO dispatcher after the dialog is shown and patched into the rows.
 */
package com.renvoro.alarm.ui.alarm

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvoro.alarm.R
import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AssetDecryptor
import com.renvoro.alarm.utils.DeviceAudioEntry
import com.renvoro.alarm.utils.DeviceAudioScanner
import com.renvoro.alarm.utils.RingThemeRingtoneStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主题铃声挑选底部弹窗（Dialog + bottom_sheet）：
 * - 系统内置音源或本地音频，可试听
 * - 列表最多显示7行高度，超出可滚动
 * - 进入时滚动到已选项
 */
object ThemeRingtonePickBottomSheet {

    /** 一次可见行数 */
    private const val MAX_VISIBLE_ROWS = 7

    /**
     * Result passed to showSystem's callback; assetPath keeps the "sound/" prefix added when the
     * rows are built.
     */
    data class SystemPick(val assetPath: String, val displayName: String)

    /**
     * Lives in the object, so it outlives any single activity; the dismiss listener clears it only
     * while it still points at that same dialog.
     */
    private var activePickDialog: Dialog? = null

    /**
     * False both when no dialog is recorded and when the recorded one is no longer showing.
     */
    fun isPickDialogShowing(): Boolean = activePickDialog?.isShowing == true

    fun showSystem(
        activity: AppCompatActivity,
        selectedAssetPath: String? = null,
        onSelected: (SystemPick) -> Unit
    ) {
        val items = AlarmRingtoneCatalog.ENTRIES
            .sortedBy { it.second }
            .map { (file, displayName) ->
                AudioRowItem(
                    title = displayName,
                    idleDuration = "",
                    source = AudioPickPreviewController.PreviewSource.Asset("sound/$file")
                )
            }
        // Exact path match, so "sound/a.mp3" selects the row built from file "a.mp3"; a null path
        // or no match gives -1, which means no initial selection and no scroll.
        val selectedIndex = selectedAssetPath?.let { path ->
            items.indexOfFirst { (it.source as? AudioPickPreviewController.PreviewSource.Asset)?.assetPath == path }
        } ?: -1

        showRows(
            activity = activity,
            title = activity.getString(R.string.theme_ringtone_pick_system_title),
            hint = activity.getString(R.string.theme_ringtone_pick_system_hint, items.size),
            items = items,
            selectedIndex = selectedIndex,
            durationResolver = { item ->
                val path = (item.source as? AudioPickPreviewController.PreviewSource.Asset)?.assetPath
                if (path != null) loadAssetDurationLabel(activity, path) else ""
            },
            onRowSelected = { index ->
                val item = items[index]
                val path = (item.source as AudioPickPreviewController.PreviewSource.Asset).assetPath
                onSelected(SystemPick(assetPath = path, displayName = item.title))
            }
        )
    }

    /**
     * Rows keep the order of entries, so a row index is also an index into entries, which lets
     * onRowSelected map a click straight back to its entry.
     */
    fun showLocal(
        activity: AppCompatActivity,
        entries: List<DeviceAudioEntry>,
        selectedUri: String? = null,
        selectedDisplayName: String? = null,
        onSelected: (DeviceAudioEntry) -> Unit
    ) {
        val items = entries.map { entry ->
            AudioRowItem(
                title = entry.displayName,
                idleDuration = DeviceAudioScanner.formatDurationMs(entry.durationMs),
                source = AudioPickPreviewController.PreviewSource.Local(entry.uri)
            )
        }
        showRows(
            activity = activity,
            title = activity.getString(R.string.theme_ringtone_pick_local_title),
            hint = if (items.isEmpty()) {
                activity.getString(R.string.theme_ringtone_pick_local_empty_hint)
            } else {
                activity.getString(R.string.theme_ringtone_pick_local_hint, items.size)
            },
            items = items,
            selectedIndex = resolveLocalSelectedIndex(entries, selectedUri, selectedDisplayName),
            durationResolver = null,
            onRowSelected = { index -> onSelected(entries[index]) }
        )
    }

    /**
     * The list index is the shared key: selectedIndex, preview selection, adapter positions and
     * the onRowSelected argument all refer to positions in items.
     */
    private fun showRows(
        activity: AppCompatActivity,
        title: String,
        hint: String,
        items: List<AudioRowItem>,
        selectedIndex: Int,
        durationResolver: ((AudioRowItem) -> String)? = null,
        onRowSelected: (Int) -> Unit
    ) {
        val content = activity.layoutInflater.inflate(R.layout.bottom_sheet_audio_pick, null)
        content.findViewById<TextView>(R.id.bottom_sheet_audio_title).text = title
        content.findViewById<TextView>(R.id.bottom_sheet_audio_hint).text = hint

        val listView = content.findViewById<RecyclerView>(R.id.bottom_sheet_audio_list)
        val emptyView = content.findViewById<TextView>(R.id.bottom_sheet_audio_empty)
        val preview = AudioPickPreviewController(activity)

        lateinit var dialog: Dialog
        // Releasing the preview in the dismiss listener covers every way the dialog closes: a row
        // pick, cancel, or being replaced by a newer picker.
        dialog = createBottomDialog(activity, content) { preview.release() }

        listView.layoutManager = LinearLayoutManager(activity)
        listView.setItemViewCacheSize(12)
        listView.setHasFixedSize(true)
        var adapterRef: AudioRowAdapter? = null
        // With no rows no adapter is created, so adapterRef stays null and the duration lookup
        // below is skipped.
        if (items.isEmpty()) {
            listView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            listView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            // Order on click: mark the row selected, stop any preview playback, report the index,
            // then dismiss, which in turn releases the preview.
            val adapter = AudioRowAdapter(activity, items, preview) { index ->
                preview.updateSelection(index)
                preview.stopBeforeSelect()
                onRowSelected(index)
                dialog.dismiss()
            }
            adapterRef = adapter
            // Sizing runs before the adapter is attached so the measured probe row can be handed
            // over as the first view holder.
            applyListHeight(activity, listView, items, adapter)
            listView.adapter = adapter
        }

        preview.initSelection(selectedIndex)
        showDialog(activity, dialog, content, listView, selectedIndex)

        // The coroutine is not tied to the dialog or activity; it reads every label one after
        // another on IO, then drops the results if the dialog has already closed.
        if (durationResolver != null && adapterRef != null && items.isNotEmpty()) {
            val adapter = adapterRef
            CoroutineScope(Dispatchers.Main).launch {
                val durations = withContext(Dispatchers.IO) {
                    items.map { durationResolver(it) }
                }
                if (!dialog.isShowing) return@launch
                var changed = false
                // Only a non-empty label that differs from the current one overwrites it, so a
                // failed read ("") keeps the existing text, and one full refresh is done only if
                // something changed.
                durations.forEachIndexed { index, label ->
                    if (label.isNotEmpty() && items[index].idleDuration != label) {
                        items[index].idleDuration = label
                        changed = true
                    }
                }
                if (changed) adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Blank strings count as absent after trimming. A URI is matched by exact string first;
     * failing that, a given name is matched ignoring case, e.g. " Morning " finds "morning". With
     * neither match the result is -1.
     */
    private fun resolveLocalSelectedIndex(
        entries: List<DeviceAudioEntry>,
        selectedUri: String?,
        selectedDisplayName: String?
    ): Int {
        if (entries.isEmpty()) return -1
        val u = selectedUri?.trim()?.takeIf { it.isNotEmpty() }
        val n = selectedDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        if (u != null) {
            val byUri = entries.indexOfFirst { it.uri.toString() == u }
            if (byUri >= 0) return byUri
            if (RingThemeRingtoneStorage.isInternalRingtonePath(u) && n != null) {
                val byName = entries.indexOfFirst { it.displayName.equals(n, ignoreCase = true) }
                if (byName >= 0) return byName
            }
        }
        if (n != null) {
            return entries.indexOfFirst { it.displayName.equals(n, ignoreCase = true) }
        }
        return -1
    }

    /** 最多显示 MAX_VISIBLE_ROWS 行高度，超出部分可滚动 */
    private fun applyListHeight(
        activity: AppCompatActivity,
        listView: RecyclerView,
        items: List<AudioRowItem>,
        adapter: AudioRowAdapter
    ) {
        // The probe row is measured at screen width minus the list's horizontal padding with
        // unbounded height, giving the natural height of one row.
        val probe = listView.inflateAudioRow()
        adapter.setProbeRow(probe)
        val measuredWidth = activity.resources.displayMetrics.widthPixels -
            listView.paddingLeft - listView.paddingRight
        probe.root.measure(
            View.MeasureSpec.makeMeasureSpec(measuredWidth.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Vertical margins are added so the list height matches the space that rows really take
        // up.
        val rowHeight = probe.root.measuredHeight +
            ((probe.root.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin + it.bottomMargin
            } ?: 0)
        // Example: with 56px rows, 10 items show 7 rows (392px) and 3 items show 168px, plus the
        // list's vertical padding in both cases; this runs only when items is non-empty.
        val visibleRows = minOf(items.size, MAX_VISIBLE_ROWS)
        // Falls back to full-width, wrap-content params when the list has none yet.
        val lp = listView.layoutParams ?: RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.height = rowHeight * visibleRows +
            listView.paddingTop + listView.paddingBottom
        listView.layoutParams = lp
    }

    private fun createBottomDialog(
        activity: AppCompatActivity,
        content: View,
        onDismiss: () -> Unit
    ): Dialog {
        // Transparent background, full width and bottom gravity make the inflated layout act as a
        // bottom sheet.
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(content)
        dialog.setCancelable(true)
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window.setGravity(Gravity.BOTTOM)
            val wlp = window.attributes
            wlp.windowAnimations = R.style.DialogAnimation
            window.attributes = wlp
        }
        dialog.setOnDismissListener {
            // The identity check keeps an older dialog's late dismissal from clearing a newer
            // picker's entry.
            if (activePickDialog === dialog) activePickDialog = null
            onDismiss()
        }
        return dialog
    }

    private fun showDialog(
        activity: AppCompatActivity,
        dialog: Dialog,
        content: View,
        listView: RecyclerView,
        selectedIndex: Int
    ) {
        // An attached earlier picker is dismissed normally, which runs its listener. If its window
        // is no longer attached, its listener is removed and the field is cleared without
        // dismissing it.
        activePickDialog?.let { existing ->
            if (existing.isShowing && existing !== dialog) {
                val windowAttached = existing.window?.decorView?.isAttachedToWindow == true
                if (windowAttached) existing.dismiss()
                else {
                    try {
                        existing.setOnDismissListener(null)
                    } catch (_: Exception) {
                    }
                    activePickDialog = null
                }
            }
        }
        // For a finishing or destroyed activity the dialog is neither shown nor recorded.
        if (activity.isFinishing || activity.isDestroyed) {
            try {
                dialog.setOnDismissListener(null)
            } catch (_: Exception) {
            }
            return
        }
        // Recorded before show() so isPickDialogShowing reflects it once it is visible.
        activePickDialog = dialog
        dialog.show()
        if (selectedIndex >= 0) {
            // Posted so the scroll runs after layout; offset 0 puts the selected row at the top of
            // the visible window.
            listView.post {
                (listView.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(selectedIndex, 0)
            }
        }
        // Applies the saved script style to the content and the window decor; any failure is
        // ignored and the dialog stays as shown.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(content, activity)
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, activity)
        } catch (_: Exception) {
        }
    }

    private class AudioRowViewHolder(
        val binding: AudioPickPreviewController.RowBinding
    ) : RecyclerView.ViewHolder(binding.root)

    private class AudioRowAdapter(
        private val activity: AppCompatActivity,
        private val items: List<AudioRowItem>,
        private val preview: AudioPickPreviewController,
        private val onRowClick: (Int) -> Unit
    ) : RecyclerView.Adapter<AudioRowViewHolder>() {

        /**
         * Used once: the first onCreateViewHolder returns it and clears the field, and later
         * holders inflate fresh rows.
         */
        private var probeRow: AudioPickPreviewController.RowBinding? = null

        fun setProbeRow(row: AudioPickPreviewController.RowBinding) {
            probeRow = row
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioRowViewHolder {
            val probe = probeRow
            if (probe != null) {
                probeRow = null
                return AudioRowViewHolder(probe)
            }
            val binding = parent.inflateAudioRow()
            return AudioRowViewHolder(binding)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: AudioRowViewHolder, position: Int) {
            val item = items[position]
            preview.bindRow(position, holder.binding, item)
            // The position is read when the click happens rather than captured at bind time, and
            // NO_POSITION (holder being removed) is ignored.
            holder.binding.root.setOnClickListener {
                val adapterPosition = holder.bindingAdapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onRowClick(adapterPosition)
                }
            }
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(holder.binding.root, activity)
            } catch (_: Exception) {
            }
        }

        /**
         * Detaches the row from the preview controller and drops its click listener before the
         * holder is reused for another position.
         */
        override fun onViewRecycled(holder: AudioRowViewHolder) {
            preview.unbindRow(holder.binding)
            holder.binding.root.setOnClickListener(null)
            super.onViewRecycled(holder)
        }
    }

    /**
     * Opens the asset through AssetDecryptor as a file and reads its duration metadata; a missing
     * or non-numeric value becomes 0, and any exception returns "" so the caller keeps the row's
     * current label.
     */
    private fun loadAssetDurationLabel(context: android.content.Context, assetPath: String): String {
        return try {
            val file = AssetDecryptor.openFile(context, assetPath)
            val retriever = android.media.MediaMetadataRetriever()
            retriever.setDataSource(file.absolutePath)
            val durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            retriever.release()
            DeviceAudioScanner.formatDurationMs(durationMs.toInt())
        } catch (_: Exception) {
            ""
        }
    }
}
