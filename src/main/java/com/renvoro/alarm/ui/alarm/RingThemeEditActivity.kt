/*
 * Edits one ring theme, picked by the storage key in the launching intent, and shows one of two
 * forms: a caller form (name, avatar, per-theme ringtone) or a default-style form (background,
 * feature text, display switches). Edits stay in the pending fields and the widgets until save.
 * buildSnapshot gathers them into a RingThemePreviewDraft.Snapshot. startPreview installs that
 * snapshot as the active draft before opening the ring screen, and save writes it to
 * RingThemePreferences after clearing the draft. The draft is also cleared on create and when the
 * activity finishes. A successful save sends a local broadcast with the theme's storage key, then
 * finishes the activity.
 */
package com.renvoro.alarm.ui.alarm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.databinding.ActivityRingThemeEditBinding
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.DeviceAudioScanner
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.RingThemeAvatarHelper
import com.renvoro.alarm.utils.RingThemeAvatarStorage
import com.renvoro.alarm.utils.RingThemePreferences
import com.renvoro.alarm.utils.RingThemePreviewDraft
import com.renvoro.alarm.utils.RingThemeRingtoneStorage
import com.renvoro.alarm.utils.UserInfoPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 单个响铃主题的编辑页：
 * - 来电类主题：来电名称、头像、本主题铃声（默认 / 系统 / 本地 / TTS）
 * - 默认样式主题：背景图、功能文案、公历星期 / 农历干支 / 节日提醒开关（主题二另有自动隐藏闹钟信息）
 * 预览走 [RingThemePreviewDraft] 草稿，不写入偏好；保存后发本地广播 [ACTION_RING_THEME_UPDATED]。
 */
class RingThemeEditActivity : AppCompatActivity() {

    /**
     * The action and EXTRA_UPDATED_THEME_KEY make up the broadcast sent by save;
     * EXTRA_RING_THEME_KEY is the extra that the panel passes in to choose the theme.
     */
    companion object {
        private const val TAG = "RingThemeEditActivity"
        const val EXTRA_RING_THEME_KEY = "RING_THEME_KEY"
        const val ACTION_RING_THEME_UPDATED = "com.renvoro.alarm.RING_THEME_UPDATED"
        /** 接收方（AlarmRingActivity）读取的 extra 名 */
        const val EXTRA_UPDATED_THEME_KEY = "EXTRA_RING_THEME_KEY"
        /**
         * These length caps are enforced through InputFilter.LengthFilter on the caller name, the
         * feature text and the TTS input. The two counters show them as "typed/max".
         */
        private const val CALLER_NAME_MAX = 20
        private const val FEATURE_TEXT_MAX = 60
        private const val TTS_TEXT_MAX = 100
        /**
         * Marks "no per-theme override". buildSnapshot turns it into a null ringtoneType, and save
         * turns it into clearThemeRingtone. The other values used are 0 for a system pick, 1 for a
         * local file and RINGTONE_TYPE_TTS.
         */
        private const val RINGTONE_NONE = -1
    }

    /**
     * Set in onCreate before any form setup, so every later handler can use it.
     */
    private lateinit var binding: ActivityRingThemeEditBinding
    /**
     * Every preference read and write and every snapshot is keyed on this theme, which is fixed
     * for the life of the activity.
     */
    private lateinit var theme: RingTheme

    // 编辑中的值（保存前只存在这里和预览草稿里）
    private var pendingAvatarUri: String? = null
    /**
     * A content URI string from the document picker. Null or empty means no background, and the
     * preview is hidden.
     */
    private var pendingDefaultBgUri: String? = null
    /**
     * Decides which of path/name or the TTS text counts. Each option handler overwrites all four
     * ringtone fields together, so leftovers from another type are cleared.
     */
    private var pendingRingtoneType: Int = RINGTONE_NONE
    /**
     * Holds the picked asset path for a system pick or the saved copy's path for a local pick. It
     * is empty for TTS and for the default.
     */
    private var pendingRingtonePath: String = ""
    private var pendingRingtoneName: String = ""
    /**
     * Used only when the type is RINGTONE_TYPE_TTS. For that type the stored override keeps the
     * spoken text in its path slot.
     */
    private var pendingTtsText: String = ""

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A cancelled pick or a result without a data URI is
     * ignored.
     */
    private val pickAvatarLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && uri != null) onAvatarPicked(uri)
        }

    /**
     * Same pattern as the avatar launcher. It feeds onDefaultBgPicked, which also keeps a
     * long-term read grant.
     */
    private val pickBgLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && uri != null) onDefaultBgPicked(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The panel passes theme.storageKey here. The rest of setup branches on the resulting
        // theme's isDefaultStyle.
        theme = RingTheme.fromStorageKey(intent.getStringExtra(EXTRA_RING_THEME_KEY))
        // 旧草稿不带进新的编辑
        RingThemePreviewDraft.clear()
        binding = ActivityRingThemeEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvEditTitle.text = cs(RingThemeUi.editScreenTitle(theme))
        binding.btnEditBack.setOnClickListener { finish() }
        binding.btnPreview.setOnClickListener { startPreview() }
        binding.btnSave.setOnClickListener { save() }

        // Only one form is visible and set up. Fields of the hidden form are never bound, and
        // buildSnapshot reads only the widgets of the active form.
        if (theme.isDefaultStyle) {
            binding.layoutEditForm.visibility = View.GONE
            binding.cardThemeRingtoneSection.visibility = View.GONE
            binding.layoutDefaultStyleForm.visibility = View.VISIBLE
            setupDefaultStyleForm()
        } else {
            binding.layoutDefaultStyleForm.visibility = View.GONE
            binding.layoutEditForm.visibility = View.VISIBLE
            binding.cardThemeRingtoneSection.visibility = View.VISIBLE
            setupCallerForm()
            setupRingtoneSection()
        }
    }

    override fun onDestroy() {
        // 草稿只在编辑页存续期间有效
        if (isFinishing) RingThemePreviewDraft.clear()
        super.onDestroy()
    }

    // ---------------- 来电类主题 ----------------

    private fun setupCallerForm() {
        // The field starts from the saved name. The hint and the helper text show the theme's
        // default name, which appears when the field is left blank.
        val edit = binding.editCallerName
        edit.filters = arrayOf(InputFilter.LengthFilter(CALLER_NAME_MAX))
        edit.setText(RingThemePreferences.getCallerName(this, theme))
        edit.hint = cs(RingThemeUi.defaultCallerName(theme))
        binding.textCallerNameHint.text = cs("留空则显示「${RingThemeUi.defaultCallerName(theme)}」")
        bindCounter(edit, binding.textCallerNameCount, CALLER_NAME_MAX)

        // The avatar frame is circular for QQ_VOICE and PHONE_CALL and square for every other
        // caller theme.
        when (theme) {
            RingTheme.QQ_VOICE, RingTheme.PHONE_CALL ->
                RingThemeAvatarStorage.applyCircleFrame(binding.imageAvatarPreview)
            else -> RingThemeAvatarStorage.applySquareFrame(binding.imageAvatarPreview)
        }
        // Seeded from preferences, so an unchanged save writes back the same URI.
        pendingAvatarUri = RingThemePreferences.getAvatarUri(this, theme)
        refreshAvatarPreview()

        // ACTION_PICK with an image type opens a gallery picker. The launch is wrapped because
        // starting an intent that no installed app handles throws, and the user then gets a toast
        // instead.
        binding.btnPickAvatar.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK).setType("image/*")
            try {
                pickAvatarLauncher.launch(intent)
            } catch (e: Exception) {
                toast("无法打开相册")
            }
        }
        // Only the pending value is cleared. The saved avatar is removed when save writes this
        // null.
        binding.btnClearAvatar.setOnClickListener {
            pendingAvatarUri = null
            refreshAvatarPreview()
        }
    }

    /**
     * Copies the picked image through RingThemeAvatarStorage on the IO dispatcher and keeps the
     * string form of the result. A failure is logged and shown as a toast, and the previous
     * pending avatar stays. The coroutine runs in lifecycleScope, so it is cancelled if the
     * activity is destroyed mid-copy.
     */
    private fun onAvatarPicked(uri: Uri) {
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) {
                try {
                    RingThemeAvatarStorage.savePickedAvatar(this@RingThemeEditActivity, theme, uri).toString()
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存头像失败", e)
                    null
                }
            }
            if (saved == null) {
                toast("头像保存失败")
                return@launch
            }
            pendingAvatarUri = saved
            refreshAvatarPreview()
        }
    }

    /**
     * With no pending avatar, the preview shows the profile avatar from UserInfoPreferences, or
     * the bundled placeholder when there is none. Otherwise the preview is resolved by
     * RingThemeAvatarHelper with the current edits swapped in as the draft.
     */
    private fun refreshAvatarPreview() {
        if (pendingAvatarUri.isNullOrEmpty()) {
            // 草稿里的空头像会回落到已保存的头像，清除后改为直接显示「我的」头像或占位图
            val profile = UserInfoPreferences.getProfileAvatarUri(this)
            if (profile != null) {
                Glide.with(this).load(Uri.parse(profile)).centerCrop().into(binding.imageAvatarPreview)
            } else {
                binding.imageAvatarPreview.setImageResource(R.drawable.avatar)
            }
            return
        }
        // 头像解析读草稿优先：加载时临时放入当前编辑值（解析在 loadInto 内同步完成），随后还原
        val previous = RingThemePreviewDraft.active
        RingThemePreviewDraft.active = buildSnapshot()
        try {
            RingThemeAvatarHelper.loadInto(binding.imageAvatarPreview, theme)
        } finally {
            // The finally block restores the earlier draft even if loadInto throws, so an avatar
            // refresh cannot replace a preview draft set by startPreview.
            RingThemePreviewDraft.active = previous
        }
    }

    /**
     * Seeds the pending ringtone fields from the saved override, if any, and wires the four option
     * rows. Each row replaces the whole pending selection and then refreshes the summary and
     * highlight.
     */
    private fun setupRingtoneSection() {
        binding.textThemeRingtoneSectionTitle.text = cs("本主题铃声")
        binding.ringtoneOptionTtsTitle.text = cs("TTS朗读")
        RingThemePreferences.getThemeRingtoneOverride(this, theme)?.let { (type, path) ->
            pendingRingtoneType = type
            // For a TTS override the second value of the pair is the spoken text, not a file path.
            // For other types the display name is read separately.
            if (type == RingThemePreferences.RINGTONE_TYPE_TTS) {
                pendingTtsText = path
            } else {
                pendingRingtonePath = path
                pendingRingtoneName = RingThemePreferences.getThemeRingtoneDisplayName(this, theme)
            }
        }
        refreshRingtoneSummary()

        // Choosing the default drops every per-theme value, so save will call clearThemeRingtone.
        binding.ringtoneOptionDefault.setOnClickListener {
            pendingRingtoneType = RINGTONE_NONE
            pendingRingtonePath = ""
            pendingRingtoneName = ""
            pendingTtsText = ""
            refreshRingtoneSummary()
        }
        binding.ringtoneOptionSystem.setOnClickListener {
            // The current path is passed as the preselection only when the current pick is a
            // system one (type 0).
            val selected = pendingRingtonePath.takeIf { pendingRingtoneType == 0 }
            ThemeRingtonePickBottomSheet.showSystem(this, selected) { pick ->
                pendingRingtoneType = 0
                pendingRingtonePath = pick.assetPath
                pendingRingtoneName = pick.displayName
                pendingTtsText = ""
                refreshRingtoneSummary()
            }
        }
        binding.ringtoneOptionLocal.setOnClickListener { pickLocalRingtone() }
        binding.ringtoneOptionTts.setOnClickListener { showTtsInput() }
    }

    /**
     * Scans device audio on the IO dispatcher, then shows the local picker sheet. A scan failure
     * is logged and gives an empty list, so the sheet still opens. A chosen entry is copied into
     * the theme's own storage before it becomes the pending ringtone.
     */
    private fun pickLocalRingtone() {
        lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                try {
                    DeviceAudioScanner.scanRingtoneCandidates(this@RingThemeEditActivity)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "扫描本地音频失败", e)
                    emptyList()
                }
            }
            // The scan can outlast the activity, so no sheet is shown once it is finishing or
            // destroyed.
            if (isFinishing || isDestroyed) return@launch
            // Like the system option, the preselected path and name are passed only when the
            // current pick is a local file (type 1).
            val selected = pendingRingtonePath.takeIf { pendingRingtoneType == 1 }
            ThemeRingtonePickBottomSheet.showLocal(
                this@RingThemeEditActivity,
                entries,
                selected,
                pendingRingtoneName.takeIf { pendingRingtoneType == 1 }
            ) { entry ->
                lifecycleScope.launch {
                    // The saved copy's path, not the entry's content URI, becomes
                    // pendingRingtonePath. A failed copy shows a toast and keeps the previous
                    // selection.
                    val saved = withContext(Dispatchers.IO) {
                        try {
                            RingThemeRingtoneStorage.savePickedRingtone(this@RingThemeEditActivity, theme, entry.uri)
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "保存本地铃声失败", e)
                            null
                        }
                    }
                    if (saved == null) {
                        toast("铃声保存失败")
                        return@launch
                    }
                    pendingRingtoneType = 1
                    pendingRingtonePath = saved
                    pendingRingtoneName = entry.displayName
                    pendingTtsText = ""
                    refreshRingtoneSummary()
                }
            }
        }
    }

    /**
     * Shows a text dialog prefilled with the current TTS text. Confirming sets the type to TTS,
     * stores the trimmed text and clears the file path and name.
     */
    private fun showTtsInput() {
        val input = EditText(this)
        input.filters = arrayOf(InputFilter.LengthFilter(TTS_TEXT_MAX))
        input.setText(pendingTtsText)
        input.hint = cs("输入响铃时朗读的文字")
        // The padding is 20dp horizontal and half that vertical. For example, density 3.0 gives 60
        // px at the sides and 30 px at top and bottom.
        val pad = (20 * resources.displayMetrics.density).toInt()
        input.setPadding(pad, pad / 2, pad, pad / 2)
        AlertDialog.Builder(this)
            .setTitle(cs("TTS朗读内容"))
            .setView(input)
            .setPositiveButton(cs("确定")) { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                // Whitespace-only input trims to empty and is rejected with a toast. The dialog
                // still closes, as AlertDialog buttons dismiss it, and the pending values stay
                // unchanged.
                if (text.isEmpty()) {
                    toast("朗读内容不能为空")
                    return@setPositiveButton
                }
                pendingRingtoneType = RingThemePreferences.RINGTONE_TYPE_TTS
                pendingTtsText = text
                pendingRingtonePath = ""
                pendingRingtoneName = ""
                refreshRingtoneSummary()
            }
            .setNegativeButton(cs("取消"), null)
            .show()
    }

    /**
     * Builds the "current" line and highlights the option row matching pendingRingtoneType.
     */
    private fun refreshRingtoneSummary() {
        val summary = when (pendingRingtoneType) {
            RINGTONE_NONE -> "默认铃声"
            // For the other types, the display name is preferred, and the file name from the path
            // is the fallback. For example, an empty name with "ringtones/wake.mp3" shows
            // "wake.mp3".
            RingThemePreferences.RINGTONE_TYPE_TTS -> RingThemePreferences.formatTtsDisplayName(pendingTtsText)
            else -> pendingRingtoneName.ifEmpty { pendingRingtonePath.substringAfterLast('/') }
        }
        binding.textThemeRingtoneSummary.text = cs("当前：$summary")
        // The matching row is selected at full opacity and every other row drops to 60% alpha.
        listOf(
            binding.ringtoneOptionDefault to RINGTONE_NONE,
            binding.ringtoneOptionSystem to 0,
            binding.ringtoneOptionLocal to 1,
            binding.ringtoneOptionTts to RingThemePreferences.RINGTONE_TYPE_TTS
        ).forEach { (view, type) ->
            view.isSelected = pendingRingtoneType == type
            view.alpha = if (pendingRingtoneType == type) 1f else 0.6f
        }
    }

    // ---------------- 默认样式主题 ----------------

    private fun setupDefaultStyleForm() {
        // Loads the saved feature text, switch states and background into the form. The helper
        // text shows the default remark used when the text is blank.
        binding.textDefaultRingRemarkHint.text = cs("留空则显示「${RingThemeUi.defaultRingRemark()}」")
        val edit = binding.editDefaultFeatureText
        // The feature text is capped at 60 characters, and the counter below the field shows
        // "typed/60".
        edit.filters = arrayOf(InputFilter.LengthFilter(FEATURE_TEXT_MAX))
        edit.hint = cs(RingThemeUi.defaultRingRemark())
        edit.setText(RingThemePreferences.getDefaultFeatureText(this, theme))
        bindCounter(edit, binding.textDefaultFeatureTextCount, FEATURE_TEXT_MAX)

        // Each switch starts from its saved per-theme value. Toggling a switch only changes the
        // widget, which buildSnapshot reads later.
        binding.switchDefaultGregorianWeekday.isChecked =
            RingThemePreferences.getDefaultShowGregorianWeekday(this, theme)
        binding.switchDefaultLunarGanzhi.isChecked =
            RingThemePreferences.getDefaultShowLunarGanzhi(this, theme)
        binding.switchDefaultHolidayReminder.isChecked =
            RingThemePreferences.getDefaultShowHolidayReminder(this, theme)
        // 自动隐藏闹钟信息只属于默认主题二
        if (theme == RingTheme.DEFAULT_TWO) {
            binding.rowDefaultAutoHideAlarmInfo.visibility = View.VISIBLE
            binding.switchDefaultAutoHideAlarmInfo.isChecked =
                RingThemePreferences.getDefaultAutoHideAlarmInfo(this, theme)
        } else {
            binding.rowDefaultAutoHideAlarmInfo.visibility = View.GONE
        }
        // Tapping anywhere on a row toggles its switch. The auto-hide row is hidden for themes
        // other than DEFAULT_TWO, so its switch is only reachable there.
        binding.rowDefaultGregorianWeekday.setOnClickListener { binding.switchDefaultGregorianWeekday.toggle() }
        binding.rowDefaultLunarGanzhi.setOnClickListener { binding.switchDefaultLunarGanzhi.toggle() }
        binding.rowDefaultHolidayReminder.setOnClickListener { binding.switchDefaultHolidayReminder.toggle() }
        binding.rowDefaultAutoHideAlarmInfo.setOnClickListener { binding.switchDefaultAutoHideAlarmInfo.toggle() }

        // Seeded from preferences, like the avatar, so an unchanged save keeps the same
        // background.
        pendingDefaultBgUri = RingThemePreferences.getDefaultStyleBackgroundUri(this, theme)
        refreshDefaultBgPreview()
        binding.btnPickDefaultBg.setOnClickListener {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI, the kind for
            // which takePersistableUriPermission can keep read access.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
            try {
                pickBgLauncher.launch(intent)
            } catch (e: Exception) {
                toast("无法打开相册")
            }
        }
        // Clearing hides the preview. Save then writes a null background.
        binding.btnClearDefaultBg.setOnClickListener {
            pendingDefaultBgUri = null
            refreshDefaultBgPreview()
        }
    }

    /**
     * Keeps a long-term read grant on the picked image and stores its URI string. A failed grant
     * is only logged, and the URI is still kept.
     */
    private fun onDefaultBgPicked(uri: Uri) {
        // 响铃时还要读这张图，保留长期读取权限
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            LogUtils.w(TAG, "无法保留背景图读取权限: ${e.message}")
        }
        pendingDefaultBgUri = uri.toString()
        refreshDefaultBgPreview()
    }

    /**
     * Hides both the preview and its clear button when there is no background. Otherwise Glide
     * loads the URI center-cropped.
     */
    private fun refreshDefaultBgPreview() {
        val uri = pendingDefaultBgUri
        if (uri.isNullOrEmpty()) {
            binding.imageDefaultStyleBgPreview.setImageDrawable(null)
            binding.imageDefaultStyleBgPreview.visibility = View.GONE
            binding.btnClearDefaultBg.visibility = View.GONE
        } else {
            binding.imageDefaultStyleBgPreview.visibility = View.VISIBLE
            binding.btnClearDefaultBg.visibility = View.VISIBLE
            Glide.with(this).load(Uri.parse(uri)).centerCrop().into(binding.imageDefaultStyleBgPreview)
        }
    }

    // ---------------- 预览与保存 ----------------

    private fun buildSnapshot(): RingThemePreviewDraft.Snapshot =
        if (theme.isDefaultStyle) {
            // Default-style snapshot. The feature text is trimmed, and autoHideAlarmInfo is null
            // for themes other than DEFAULT_TWO, which makes save skip that setting.
            RingThemePreviewDraft.Snapshot(
                theme = theme,
                defaultBgUri = pendingDefaultBgUri,
                defaultFeatureText = binding.editDefaultFeatureText.text?.toString()?.trim().orEmpty(),
                showGregorianWeekday = binding.switchDefaultGregorianWeekday.isChecked,
                showLunarGanzhi = binding.switchDefaultLunarGanzhi.isChecked,
                showHolidayReminder = binding.switchDefaultHolidayReminder.isChecked,
                autoHideAlarmInfo = if (theme == RingTheme.DEFAULT_TWO) {
                    binding.switchDefaultAutoHideAlarmInfo.isChecked
                } else {
                    null
                }
            )
        } else {
            // Caller snapshot. The trimmed name may be empty, which per the form's hint means the
            // default name, and RINGTONE_NONE becomes a null ringtoneType.
            RingThemePreviewDraft.Snapshot(
                theme = theme,
                callerName = binding.editCallerName.text?.toString()?.trim().orEmpty(),
                avatarUri = pendingAvatarUri,
                ringtoneType = pendingRingtoneType.takeIf { it != RINGTONE_NONE },
                ringtonePath = pendingRingtonePath,
                ttsText = pendingTtsText
            )
        }

    /**
     * The draft stays active after the preview opens. It is replaced by the next preview and
     * cleared by save, by a new onCreate or when this activity finishes.
     */
    private fun startPreview() {
        RingThemePreviewDraft.active = buildSnapshot()
        AlarmRingActivity.startRingThemePreview(this, theme)
    }

    private fun save() {
        // When the checker returns true, nothing is saved and the edits stay on screen.
        if (ButtonClickChecker.checkAndShowPaymentDialog(this, ButtonClickChecker.ButtonType.RING_THEME_SAVE)) return
        // The snapshot is built before the draft is cleared, so it holds the current form values
        // rather than the draft.
        val snapshot = buildSnapshot()
        // 先清草稿，保证写入后读到的是偏好里的值
        RingThemePreviewDraft.clear()
        if (theme.isDefaultStyle) {
            RingThemePreferences.setDefaultStyleBackgroundUri(this, theme, snapshot.defaultBgUri)
            RingThemePreferences.setDefaultFeatureText(this, theme, snapshot.defaultFeatureText.orEmpty())
            // The snapshot's switch fields are nullable. Comparing with true turns null into
            // false; the default-style snapshot always fills these three.
            RingThemePreferences.setDefaultShowGregorianWeekday(this, theme, snapshot.showGregorianWeekday == true)
            RingThemePreferences.setDefaultShowLunarGanzhi(this, theme, snapshot.showLunarGanzhi == true)
            RingThemePreferences.setDefaultShowHolidayReminder(this, theme, snapshot.showHolidayReminder == true)
            // Written only when the snapshot carries a value, which is the DEFAULT_TWO case.
            snapshot.autoHideAlarmInfo?.let { RingThemePreferences.setDefaultAutoHideAlarmInfo(this, it) }
        } else {
            RingThemePreferences.setCallerName(this, theme, snapshot.callerName.orEmpty())
            RingThemePreferences.setAvatarUri(this, theme, pendingAvatarUri)
            // A default pick clears the override, TTS stores the text, and system or local picks
            // store type, path and display name together.
            when (pendingRingtoneType) {
                RINGTONE_NONE -> RingThemePreferences.clearThemeRingtone(this, theme)
                RingThemePreferences.RINGTONE_TYPE_TTS ->
                    RingThemePreferences.setThemeTtsText(this, theme, pendingTtsText)
                else -> RingThemePreferences.setThemeRingtone(
                    this, theme, pendingRingtoneType, pendingRingtonePath, pendingRingtoneName
                )
            }
        }
        // Sent after every write above, so receivers reading preferences for this key see the
        // saved values.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(ACTION_RING_THEME_UPDATED).putExtra(EXTRA_UPDATED_THEME_KEY, theme.storageKey)
        )
        LogUtils.d(TAG, "已保存主题 ${theme.storageKey}")
        toast("已保存")
        // Finishing also triggers onDestroy's draft clear.
        finish()
    }

    // ---------------- 小工具 ----------------

    private fun bindCounter(edit: EditText, counter: android.widget.TextView, max: Int) {
        // The initial count uses the text already set. For example, a saved name of five
        // characters shows "5/20" before any typing.
        counter.text = "${edit.text?.length ?: 0}/$max"
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Refreshed after every edit, including deletions and pastes trimmed by the length
                // filter.
                counter.text = "${s?.length ?: 0}/$max"
            }
        })
    }

    private fun toast(text: String) {
        Toast.makeText(this, cs(text), Toast.LENGTH_SHORT).show()
    }

    /**
     * Every user-visible string in this screen, toasts included, passes through
     * ChineseScriptUtil.convertText first.
     */
    private fun cs(text: String): String = ChineseScriptUtil.convertText(this, text)
}
