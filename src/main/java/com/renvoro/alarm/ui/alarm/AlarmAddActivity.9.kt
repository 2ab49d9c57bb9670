package com.renvoro.alarm.ui.alarm

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AlarmTtsHelper
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.StatusBarInsets
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class AlarmAddActivity : AppCompatActivity() {
    enum class RingtoneType { SYSTEM, CUSTOM }

    private var ringtoneType: RingtoneType? = null
    private var ringtonePath: String? = null
    private var customRingtonePath: String? = null
    private var customRingtoneName: String? = null
    private var ttsText: String? = null
    /**
     * This tracks which option the UI shows. It is kept apart from ringtoneType because TTS and
     * SYSTEM share the SYSTEM type.
     */
    private enum class AlarmRingtoneSelection { DEFAULT, SYSTEM, LOCAL, TTS }
    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT

    private var localPickerJob: Job? = null
    private var awaitingLocalPickerPermission = false

    private val requestAudioPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val waiting = awaitingLocalPickerPermission
            awaitingLocalPickerPermission = false
            if (!waiting) return@registerForActivityResult
            if (granted) {
                openLocalRingtonePicker()
            } else {
                Toast.makeText(
                    this,
                    cs("需要音频访问权限才能选择本地铃声"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    private val openDocumentAudioLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                applyPickedAlarmAudio(uri)
            }
        }

    private fun showTtsInputDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_tts_input, null)
        val ttsInputEditText = dialogView.findViewById<TextInputEditText>(R.id.ttsInputEditText)
        val ttsInputCounter = dialogView.findViewById<TextView>(R.id.ttsInputCounter)
        val ttsInputPreview = dialogView.findViewById<View>(R.id.ttsInputPreview)
        // Saved text that is blank falls back to the default phrase.
        val initial = ttsText?.takeIf { it.isNotBlank() } ?: getString(R.string.tts_default_text)
        ttsInputEditText.setText(initial)
        ttsInputEditText.setSelection(initial.length)
        ttsInputCounter.text = getString(R.string.tts_input_count, initial.length)

        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                // The dialog is 90% of the screen width. For example, 1080 px gives 972 px.
                width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            attributes = lp
            setGravity(Gravity.CENTER)
        }

        ttsInputEditText.addTextChangedListener { s ->
            ttsInputCounter.text = getString(R.string.tts_input_count, s?.length ?: 0)
        }
        dialogView.findViewById<View>(R.id.ttsInputCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.ttsInputConfirm).setOnClickListener {
            val text = ttsInputEditText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(this, cs("请输入要朗读的文案"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // TTS is stored as SYSTEM type with an empty path and the custom fields cleared. Only
            // alarmRingtoneSelection marks it as TTS rather than a plain system pick.
            ttsText = text
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            ringtoneType = RingtoneType.SYSTEM
            ringtonePath = ""
            customRingtonePath = null
            customRingtoneName = null
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            updateAlarmRingtoneSummary()
            updateAlarmRingtoneSelectionUi()
            dialog.dismiss()
        }
        ttsInputPreview.setOnClickListener {
            if (!ensureTtsAvailable()) return@setOnClickListener
            val text = ttsInputEditText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(this, cs(getString(R.string.tts_empty_preview)), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            AlarmTtsHelper.speakLoopingWithSettings(this, text) { message ->
                Toast.makeText(this, cs(message), Toast.LENGTH_SHORT).show()
            }
        }
        // Every way of closing the dialog stops any looping preview.
        dialog.setOnDismissListener {
            AlarmTtsHelper.stop()
        }
        dialog.show()
    }

    private fun showAlarmSystemRingtonePicker() {
        // The current path is preselected only when the saved type is SYSTEM.
        val current = if (ringtoneType == RingtoneType.SYSTEM) ringtonePath else null
        ThemeRingtonePickBottomSheet.showSystem(this, current) { picked ->
            ringtoneType = RingtoneType.SYSTEM
            ringtonePath = picked.assetPath
            customRingtonePath = null
            customRingtoneName = null
            alarmRingtoneSelection = AlarmRingtoneSelection.SYSTEM
            updateAlarmRingtoneSummary()
            updateAlarmRingtoneSelectionUi()
        }
    }

    /**
     * A null result means no runtime permission is needed, so hasAudioReadPermission returns true.
     */
    private fun requiredAudioReadPermission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else null

    private fun hasAudioReadPermission(): Boolean {
        val perm = requiredAudioReadPermission() ?: return true
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocalRingtonePicker() {
        // 正在加载或弹窗未消失时忽略重复点击，避免重复加载铃声列表/重复创建 BottomSheet。
        if (localPickerJob?.isActive == true || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return

        // From Android 13 on, the in-app list of local audio needs READ_MEDIA_AUDIO. Older
        // versions skip the list and use the system document picker, which needs no runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasAudioReadPermission()) {
                openLocalRingtonePicker()
            } else {
                awaitingLocalPickerPermission = true
                requiredAudioReadPermission()?.let { requestAudioPermission.launch(it) }
            }
        } else {
            openDocumentAudioLauncher.launch(arrayOf("audio/*"))
        }
    }

    private fun openLocalRingtonePicker() {
        // This check is repeated because the permission callback can arrive after another load or
        // sheet has already started.
        if (localPickerJob?.isActive == true || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return
        localPickerJob = lifecycleScope.launch {
            try {
                val entries = withContext(Dispatchers.IO) {
                    loadLocalRingtoneEntries(this@AlarmAddActivity)
                }
                // The IO load can outlast the activity, or a sheet may have opened meanwhile, so
                // the result is dropped in either case.
                if (isFinishing || isDestroyed || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return@launch

                // A local entry is preselected only when the saved type is CUSTOM.
                val selectedUri = if (ringtoneType == RingtoneType.CUSTOM) customRingtonePath else null
                val selectedName = if (ringtoneType == RingtoneType.CUSTOM) customRingtoneName else null
                ThemeRingtonePickBottomSheet.showLocal(
                    this@AlarmAddActivity,
                    entries,
                    selectedUri,
                    selectedName
                ) { uri ->
                    applyPickedAlarmAudio(uri)
                }
            } finally {
                // This runs on cancellation too, so a cancelled load never blocks later taps.
                localPickerJob = null
            }
        }
    }

    fun applyPickedAlarmAudio(uri: Uri) {
        val contentResolver = applicationContext.contentResolver
        try {
            // A persistable grant is only offered for some URIs and throws SecurityException
            // otherwise. The audio is still read for the current session either way.
            try {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: SecurityException) {
                // ignore
            }
            // The name is resolved before the file is opened, so it falls back to a label even
            // when the read later fails.
            val displayName = queryAudioDisplayName(uri)

            contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                try {
                    val player = MediaPlayer()
                    player.setDataSource(pfd.fileDescriptor)
                    player.prepare()
                    val duration = player.duration
                    player.release()

                    when {
                        // Duration is in milliseconds. The accepted range is 5000 to 600000
                        // inclusive, that is 5 seconds to 10 minutes. Out-of-range files change no
                        // state.
                        duration < 5000 ->
                            Toast.makeText(
                                this,
                                cs("铃声长度须超过 5 秒"),
                                Toast.LENGTH_LONG
                            ).show()
                        duration > 600_000 ->
                            Toast.makeText(
                                this,
                                cs("铃声长度不能超过 10 分钟"),
                                Toast.LENGTH_LONG
                            ).show()
                        else -> {
                            ringtoneType = RingtoneType.CUSTOM
                            // ringtonePath is left as it was, so a previous system pick survives
                            // choosing a local file.
                            customRingtonePath = uri.toString()
                            customRingtoneName = displayName
                            alarmRingtoneSelection = AlarmRingtoneSelection.LOCAL
                            updateAlarmRingtoneSummary()
                            updateAlarmRingtoneSelectionUi()
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("AlarmAddActivity", "无法读取音频", e)
                    Toast.makeText(
                        this,
                        cs("无法读取所选音频"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } ?: run {
                Toast.makeText(
                    this,
                    cs("无法读取所选音频"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmAddActivity", "处理音频失败", e)
            Toast.makeText(
                this,
                cs("处理音频失败"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The name comes from DISPLAY_NAME. If that is missing or blank, the text after the last '/'
     * of the last path segment is used. If that is empty too, a fixed label is used.
     */
    private fun queryAudioDisplayName(uri: Uri): String {
        contentResolver.query(
            uri,
            arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)?.trim().orEmpty()
                    if (name.isNotEmpty()) return name
                }
            }
        }
        val seg = uri.lastPathSegment?.substringAfterLast('/')?.trim().orEmpty()
        return seg.ifEmpty { cs("自定义铃声") }
    }

    override fun onDestroy() {
        // Inset handlers are cleared from the header and bottom bar before the activity is torn
        // down.
        findViewById<View>(R.id.alarmAddTitleHeader)?.let { StatusBarInsets.clear(it) }
        findViewById<View>(R.id.layoutBottomActions)?.let { StatusBarInsets.clear(it) }
        super.onDestroy()
    }

    companion object
}
