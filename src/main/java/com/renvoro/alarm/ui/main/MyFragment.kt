/*
 * Runs the profile tab. It shows an editable user card, a date panel that a main-looper handler
 * refreshes once per second, ring-theme preview rows and a settings component. The card's name,
 * signature and avatar path are stored in the UserInfoPrefs shared preferences. onViewCreated
 * binds all views and listeners. onResume reapplies script conversion, refreshes the previews,
 * rereads the 12/24-hour flag and starts the ticker; onPause stops the ticker and saves pending
 * input. A picked avatar is decoded, cropped to a centred square, saved as a JPEG, and its URI is
 * written back to the same preferences.
 */
package com.renvoro.alarm.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvoro.alarm.R
import com.renvoro.alarm.data.FeedbackRepository
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.alarm.RingThemePanelActivity
import com.renvoro.alarm.ui.common.AddAlarmButtonHelper
import com.renvoro.alarm.ui.common.OtherSettingsComponent
import com.renvoro.alarm.ui.common.UserInfoCardComponent
import com.renvoro.alarm.ui.settings.GeneralSettingsActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.OemSettingsHelper
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.RingThemePreferences

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import javax.inject.Inject

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 我的界面Fragment
 */
@AndroidEntryPoint(Fragment::class)
class MyFragment : Hilt_MyFragment(), UserInfoCardComponent.OnUserDataChangedListener {
    
    private val TAG = "MyFragment"
    
    // UI组件
    private lateinit var userInfoCard: UserInfoCardComponent
    /**
     * Assigned only in setupOtherSettingsCard, so onResume, onPause and onDisplaySettingsChanged
     * check isInitialized before touching it.
     */
    private lateinit var otherSettingsComponent: OtherSettingsComponent
    
    // 时间显示相关
    private var tvGregorianDate: TextView? = null
    /**
     * These nullable views, together with tvGregorianDate above, stay null until
     * setupTimeDisplayComponents binds them. updateAllTimeInfo writes through safe calls, so an id
     * missing from the layout is just skipped.
     */
    private var tvLunarDate: TextView? = null
    private var tvGanZhiDate: TextView? = null
    private var tvCurrentTime: TextView? = null
    private var tvWeekday: TextView? = null
    private var tvHolidayCountdown: TextView? = null
    /**
     * Read on every tick by updateAllTimeInfo. It stays false until the coroutine in
     * refreshDisplayTimeFormat finishes, so the first ticks can show the 12-hour form.
     */
    private var displayIs24Hour = false
    /**
     * Lazy, so requireContext runs on first access, which happens in refreshDisplayTimeFormat
     * after the view exists; touching it while detached would throw.
     */
    private val alarmPreferences by lazy {
        AlarmPreferences(requireContext().applicationContext)
    }

    // 每秒刷新一次时间显示
    private val timeHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling ticker. postDelayed sits after the try/catch, so a failing update still
     * schedules the next run one second later. The loop ends only when onPause removes the
     * callbacks.
     */
    private val timeTask = object : Runnable {
        override fun run() {
            try {
                updateAllTimeInfo()
            } catch (_: Exception) {
            }
            timeHandler.postDelayed(this, 1000L)
        }
    }
    
    // 头像URI
    private var avatarUri: Uri? = null

    // 简繁体转换辅助方法
    private fun convertScript(text: String): String {
        // Every date string and label shown on this tab passes through here, so the text follows
        // the script chosen in ChineseScriptUtil. It needs an attached fragment because of
        // requireContext.
        return ChineseScriptUtil.convertText(requireContext(), text)
    }
    
    // Hilt注入
    @Inject
    lateinit var feedbackRepository: FeedbackRepository

    /**
     * Exists only between onViewCreated and onDestroyView, and stays null when the layout has no
     * btnAddAlarm button.
     */
    private var addAlarmButtonHelper: AddAlarmButtonHelper? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_my, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化UI组件
        userInfoCard = view.findViewById(R.id.userInfoCard)
        // Must follow the assignment of userInfoCard above, since setupUserInfoCard pushes data
        // into it and registers this fragment as its listener.
        setupUserInfoCard()
        
        // 初始化通用设置按钮点击事件
        view.findViewById<View>(R.id.btn_profile_general_settings)?.let { entryCard ->
            with(DebounceUtils) {
                // with(DebounceUtils) brings its setOnDebounceClickListener extension into scope.
                // A failed activity start is swallowed, so the tap does nothing.
                entryCard.setOnDebounceClickListener {
                    try {
                        startActivity(Intent(requireContext(), GeneralSettingsActivity::class.java))
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // 「个性化设置」：打开铃声主题面板页
        view.findViewById<View>(R.id.cardRingThemeHub)?.let { card ->
            with(DebounceUtils) {
                card.setOnDebounceClickListener {
                    try {
                        startActivity(Intent(requireContext(), RingThemePanelActivity::class.java))
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // On a fresh view the container is empty, so this call inflates the rows; the later call
        // in onResume only refreshes their text.
        bindRingThemeHubPreviews(view)
        
        // 初始化时间显示组件
        setupTimeDisplayComponents(view)
        
        // 设置卡片点击事件监听
        setupCardClickListeners(view)
        
        // Runs before refreshDisplayTimeFormat. The date panel filled in
        // setupTimeDisplayComponents therefore used the default 12-hour flag, and the real flag
        // applies from the next tick on.
        setupOtherSettingsCard(view)

        // 读取时间格式并应用
        refreshDisplayTimeFormat()
        
        // 初始化底部常驻按钮
        val fab = view.findViewById<FloatingActionButton>(R.id.btnAddAlarm)
        if (fab != null) {
            // The lambda is the click action that opens AlarmAddActivity; start failures are
            // ignored.
            addAlarmButtonHelper = AddAlarmButtonHelper(this, fab) {
                try {
                    startActivity(Intent(requireContext(), AlarmAddActivity::class.java))
                } catch (_: Exception) {
                }
            }
            // init is called right after construction; onDestroyView releases the helper and drops
            // the reference.
            addAlarmButtonHelper?.init()
        }
    }
    
    /**
     * 设置卡片点击事件监听，实现点击空白区域取消编辑状态
     */
    private fun setupCardClickListeners(view: View) {
        // 为ScrollView设置点击监听器
        val scrollView = view.findViewById<NestedScrollView>(R.id.settings_scroll_view)
        // Returning false leaves the touch unconsumed, so children still get it. Focus is cleared
        // only when the activity has a focused view.
        scrollView?.setOnTouchListener { _, _ ->
            // 当ScrollView区域被点击时，清除所有子组件的焦点
            if (activity?.currentFocus != null) {
                clearFocus()
            }
            false // 返回false让事件继续传递给子组件
        }
        
        // 为协调器布局也设置点击监听器作为备选
        val coordinatorLayout = view.findViewById<CoordinatorLayout>(R.id.my_coordinator_layout)
        // Same handling for touches that reach the coordinator layout instead of the scroll view.
        coordinatorLayout?.setOnTouchListener { _, _ ->
            // 当空白区域被点击时，清除所有子组件的焦点
            if (activity?.currentFocus != null) {
                clearFocus()
            }
            false // 返回false让事件继续传递给子组件
        }
    }
    
    /**
     * dp转px
     */
    private fun dpToPx(dp: Float): Float {
        // Multiplies by screen density, e.g. 16 dp at density 2.75 gives 44.0 px.
        return dp * resources.displayMetrics.density
    }

    /**
     * sp 按当前系统字体缩放换算
     */
    private fun spToPx(sp: Float): Int {
        // Scales by the font scale only, not density, and truncates: 14 at fontScale 1.15 gives
        // 16.1, so 16.
        return (resources.configuration.fontScale * sp).toInt()
    }

    /**
     * 将电池优化提示中的说明性文案设为蓝色并缩小字号
     */
    private fun buildBatteryMessageWithHintStyle(fullText: String): CharSequence {
        val hintParts = listOf(
            "(若已设置完毕，可手动在'组件显示管理'中对当前卡片进行隐藏)",
            "(设置成功后该组件会自动消失)"
        )
        // Phrases are searched in list order and the first one found is the only one styled. If
        // neither occurs, the input string is returned unchanged.
        for (part in hintParts) {
            val start = fullText.indexOf(part)
            if (start >= 0) {
                val end = start + part.length
                // Copies the full text into a builder, then colours the matched range and shrinks
                // it to 0.8 of the surrounding size.
                val sp = SpannableStringBuilder(fullText)
                val blueColor = Color.BLUE
                sp.setSpan(
                    ForegroundColorSpan(blueColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // 缩小到0.8倍字号
                sp.setSpan(
                    RelativeSizeSpan(0.8f),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Returning inside the loop means a second phrase in the same text is left
                // unstyled.
                return sp
            }
        }
        return fullText
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the helper with the view and nulls it, so nothing holds the destroyed button.
        addAlarmButtonHelper?.release()
        addAlarmButtonHelper = null
    }
    
    /**
     * 清除所有子组件的焦点
     */
    private fun clearFocus() {
        // 通过获取当前焦点并清除来取消编辑状态
        val currentFocus = activity?.currentFocus
        // Clears focus on the focused view, then hides the keyboard using that view's window token
        // with no flags.
        if (currentFocus != null) {
            currentFocus.clearFocus()
            // 隐藏键盘
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }
    
    /**
     * 设置用户信息卡片
     */
    private fun setupUserInfoCard() {
        // 加载用户数据
        val context = requireContext()
        // Same file and keys as pickImage and the two change listeners. The getString default and
        // the elvis fallback give the same value when a key is absent.
        val sharedPrefs = context.getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        var userName = sharedPrefs.getString("user_name", "朋友") ?: "朋友"
        val userSignature = sharedPrefs.getString("user_signature", "赴时光之约 · 柔声轻唤 · 伴你同行 🌿") 
            ?: "赴时光之约 · 柔声轻唤 · 伴你同行 🌿"
        val avatarUriString = sharedPrefs.getString("avatar_uri", null)
        
        // 检查管理员权限并动态更新用户名
        try {
            // AdminRoleManager may replace the stored name for display. If it throws, the name
            // read from preferences is kept.
            userName = AdminRoleManager.getDisplayUserName(requireContext(), userName)
        } catch (e: Exception) {
            // 管理员权限检查失败，使用原始用户名
        }
        
        // 加载头像
        var loadedAvatarUri: Uri? = null
        // The avatar is accepted only when the URI's path names an existing, readable file.
        // Otherwise the card gets a null avatar and the avatarUri field keeps its previous value.
        if (!avatarUriString.isNullOrEmpty()) {
            try {
                val uri = Uri.parse(avatarUriString)
                val file = uri.path?.let { File(it) }
                if (file != null && file.exists() && file.canRead()) {
                    loadedAvatarUri = uri
                    avatarUri = uri
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "头像URI解析失败", e)
            }
        }
        
        // 设置数据到UserInfoCardComponent
        userInfoCard.setUserData(userName, userSignature, loadedAvatarUri)
        
        // 启用编辑功能
        userInfoCard.setEditable(true)
        
        // 设置监听器
        userInfoCard.setOnUserDataChangedListener(this)
    }
    
    /**
     * 创建正方形位图
     */
    private fun createSquareBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Centre crop to the shorter side: a 1200x900 bitmap gives size 900, x 150, y 0, i.e.
        // columns 150 to 1049.
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2
        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }
    
    /**
     * 保存图片到内部存储
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap): Uri {
        // Fixed file name, so each new avatar overwrites the last one. IOException is logged and
        // rethrown, which sends the caller into its catch and shows the failure toast.
        val file = File(requireContext().filesDir, "avatar.jpg")
        try {
            FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                it.flush()
            }
        } catch (e: IOException) {
            LogUtils.e(TAG, "保存头像失败", e)
            throw e
        }
        // Returns a file URI; setupUserInfoCard later turns it back into a path through uri.path
        // to check that the file still exists.
        return Uri.fromFile(file)
    }
    
    /**
     * 图片选择结果处理
     */
    private val pickImage: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Runs only for RESULT_OK with a non-null data URI. It decodes the image, crops it to
            // a square and saves it, updates the card, stores the URI synchronously with commit,
            // then reports AVATAR through onUserDataSaved.
            val data = result.data
            val imageUri = data?.data
            
            if (imageUri != null) {
                try {
                    val inputStream = requireContext().contentResolver.openInputStream(imageUri)
                    // decodeStream returns null for data it cannot decode; passing that to
                    // createSquareBitmap throws, and the catch below shows the error toast.
                    val originalBitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()
                    
                    val squareBitmap = createSquareBitmap(originalBitmap)
                    val savedUri = saveImageToInternalStorage(squareBitmap)
                    
                    avatarUri = savedUri
                    val sharedPrefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
                    
                    // 更新组件显示
                    val userName = sharedPrefs.getString("user_name", "朋友") ?: "朋友"
                    val userSignature = sharedPrefs.getString("user_signature", "赴时光之约 · 柔声轻唤 · 伴你同行 🌿") 
                        ?: "赴时光之约 · 柔声轻唤 · 伴你同行 🌿"
                    
                    // 尝试使用管理员身份验证系统更新用户名显示
                    val displayName = try {
                        AdminRoleManager.getDisplayUserName(requireContext(), userName)
                    } catch (e: Exception) {
                        userName // 如果管理员验证失败，使用原始用户名
                    }
                    
                    // The display name goes through AdminRoleManager again so the card matches
                    // what setupUserInfoCard shows; the new URI is passed directly instead of
                    // being read back.
                    userInfoCard.setUserData(displayName, userSignature, savedUri)
                    
                    // 保存头像URI
                    sharedPrefs.edit()
                        .putString("avatar_uri", savedUri.toString())
                        .commit() // 使用同步提交确保立即保存
                    
                    // 调用保存回调
                    onUserDataSaved(UserInfoCardComponent.UserDataType.AVATAR, "")
                    
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理选择的图片时出错", e)
                    Toast.makeText(requireContext(), "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 启动图片选择
     */
    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // The ACTION_PICK result comes back to the pickImage callback.
        pickImage.launch(intent)
    }
    
    // 实现UserInfoCardComponent.OnUserDataChangedListener接口
    override fun onAvatarClick() {
        openImagePicker()
    }
    
    /**
     * Only shows a confirmation toast per data type; persistence happens in the change listeners
     * and in pickImage.
     */
    override fun onUserDataSaved(dataType: UserInfoCardComponent.UserDataType, value: String) {
        when (dataType) {
            UserInfoCardComponent.UserDataType.USER_NAME -> {
                Toast.makeText(requireContext(), "用户名已更新", Toast.LENGTH_SHORT).show()
            }
            UserInfoCardComponent.UserDataType.SIGNATURE -> {
                Toast.makeText(requireContext(), "个性签名已更新", Toast.LENGTH_SHORT).show()
            }
            UserInfoCardComponent.UserDataType.AVATAR -> {
                Toast.makeText(requireContext(), "头像已更新", Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }
    
    override fun onUserNameChanged(name: String) {
        // 实时保存用户名到SharedPreferences
        val sharedPrefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        // apply writes asynchronously. setupUserInfoCard and pickImage read this key back on their
        // next run.
        sharedPrefs.edit().putString("user_name", name).apply()
    }
    
    override fun onUserSignatureChanged(signature: String) {
        // 实时保存签名到SharedPreferences
        val sharedPrefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().putString("user_signature", signature).apply()
    }
    
    /**
     * 设置其他设置卡片
     */
    private fun setupOtherSettingsCard(view: View) {
        otherSettingsComponent = view.findViewById(R.id.other_settings_component)
        
        // The feedback component gets the view lifecycle scope, so its coroutines are cancelled
        // when the view is destroyed.
        otherSettingsComponent.apply {
            // 初始化用户反馈组件
            initializeFeedbackComponent(
                this@MyFragment.feedbackRepository,
                this@MyFragment.viewLifecycleOwner.lifecycleScope
            )
            
            // 初始化应用信息
            initializeAppInfo()
            
            // 应用组件显示设置
            applyComponentVisibilityFromPrefs()
            
            // 启动使用时间更新
            startUsageTimeUpdater()
        }
    }
    
    /**
     * 绑定时间显示相关视图
     */
    private fun setupTimeDisplayComponents(view: View) {
        try {
            tvGregorianDate = view.findViewById(R.id.tvGregorianDate)
            tvLunarDate = view.findViewById(R.id.tvLunarDate)
            tvGanZhiDate = view.findViewById(R.id.tvGanZhiDate)
            tvCurrentTime = view.findViewById(R.id.tvCurrentTime)
            tvWeekday = view.findViewById(R.id.tvWeekday)
            tvHolidayCountdown = view.findViewById(R.id.tvHolidayCountdown)
            // Fills the panel immediately so it is not blank until the ticker starts in onResume;
            // any failure leaves the fields as they are.
            updateAllTimeInfo()
        } catch (e: Exception) {
            // 忽略异常
        }
    }
    
    /**
     * 更新所有时间显示信息
     */
    private fun updateAllTimeInfo() {
        try {
            tvGregorianDate?.text = convertScript(ChineseDateUtils.getCurrentGregorianDate())
            tvLunarDate?.text = convertScript(ChineseDateUtils.getCurrentLunarDate())
            tvGanZhiDate?.text = convertScript(ChineseDateUtils.getCurrentGanZhiDateWithAnimal())
            tvCurrentTime?.text = convertScript(ChineseDateUtils.getCurrentTime(displayIs24Hour))
            tvWeekday?.text = convertScript(ChineseDateUtils.getCurrentWeekday())

            // 下一个主要节日/放假提示
            val (holidayInfo, daysUntil) = ChineseDateUtils.getMainHolidayLineText()
            // This one colour marks both today's festival names and the countdown digits.
            val pinkColor = ContextCompat.getColor(requireContext(), R.color.bottom_nav_item_color)

            val displayText = convertScript(holidayInfo)
            // Three cases. A daysUntil of 0 lists today's festivals. A countdown line that
            // contains the converted marker word, with daysUntil not Int.MAX_VALUE, highlights the
            // day count. Anything else is drawn entirely in the secondary text colour.
            val displaySpannable = if (daysUntil == 0) {
                val prefix = convertScript("今天是")
                val sep = convertScript("、")

                // In this branch holidayInfo is not shown; the line is rebuilt from the converted
                // labels joined by the converted separator.
                val festivalLabels = ChineseDateUtils.getTodayFestivalLabels().map { convertScript(it) }
                val joined = festivalLabels.joinToString(sep)
                val fullText = prefix + joined

                val spannable = SpannableString(fullText)
                // The cursor walks the joined text. With a 3-character prefix, labels of lengths 1
                // and 2 and a 1-character separator, the spans cover 3..4 and 5..7.
                var cursor = prefix.length
                festivalLabels.forEachIndexed { index, label ->
                    val start = cursor
                    spannable.setSpan(
                        ForegroundColorSpan(pinkColor),
                        start,
                        start + label.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        start + label.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    cursor += label.length
                    if (index < festivalLabels.lastIndex) {
                        cursor += sep.length
                    }
                }
                spannable
            } else if (displayText.contains(convertScript("距离")) && daysUntil != Int.MAX_VALUE) {
                val spannable = SpannableString(displayText)
                val daysString = daysUntil.toString()
                // indexOf finds the first occurrence, e.g. daysUntil 5 marks the first "5" in the
                // line. If the digits are absent, the text is shown without a span.
                val startIndex = displayText.indexOf(daysString)
                if (startIndex >= 0) {
                    spannable.setSpan(
                        ForegroundColorSpan(pinkColor),
                        startIndex,
                        startIndex + daysString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                spannable
            } else {
                val defaultColor = ContextCompat.getColor(requireContext(), R.color.text_secondary)
                SpannableString(displayText).apply {
                    // Colours the whole string, from 0 to its length.
                    setSpan(
                        ForegroundColorSpan(defaultColor),
                        0,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            tvHolidayCountdown?.text = displaySpannable
        } catch (_: Exception) {
        }
    }
    
    /**
     * 刷新展示用时间格式（12/24小时）
     */
    private fun refreshDisplayTimeFormat() {
        // first() takes one value from the settings flow inside the view lifecycle scope; on
        // failure the cached flag is used. The new flag takes effect on the next tick, with no
        // immediate redraw.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                displayIs24Hour = alarmPreferences.alarmSettings.first().is24HourFormat
            } catch (_: Exception) {
                displayIs24Hour = alarmPreferences.getIs24HourFormatCached()
            }
        }
    }

    /**
     * 显示设置变化后即时刷新本 Tab
     */
    fun onDisplaySettingsChanged() {
        // Called from outside the fragment. It rereads the time format, restyles the view tree for
        // the current script, refreshes both components' localized text and redraws the date
        // panel.
        refreshDisplayTimeFormat()
        // 重新应用简繁体样式
        view?.let { rootView ->
            ChineseScriptUtil.applyStyleChange(rootView, requireContext())
        }
        // userInfoCard is lateinit, so this throws if called before onViewCreated; the try
        // swallows that.
        try {
            userInfoCard.refreshLocalizedDisplay()
        } catch (_: Exception) {
        }
        if (::otherSettingsComponent.isInitialized) {
            try {
                otherSettingsComponent.refreshLocalizedDisplay()
            } catch (_: Exception) {
            }
        }
        try {
            updateAllTimeInfo()
        } catch (_: Exception) {
        }
    }
    
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume: 状态恢复完成")
        
        // 确保简繁体转换设置在Fragment恢复时正确应用
        view?.let { rootView ->
            ChineseScriptUtil.applyStyleChange(rootView, requireContext())
        }

        // 刷新个性化预览行
        view?.let { bindRingThemeHubPreviews(it) }

        // 重新读取时间格式
        refreshDisplayTimeFormat()
        
        // 启动定时器更新时间显示（Handler方式）
        try {
            // Starts the ticker at once. Each resume is matched by the removeCallbacks in onPause,
            // so one loop runs while the tab is resumed.
            timeHandler.post(timeTask)
        } catch (e: Exception) {
            // 忽略异常
        }
        
        // 重置焦点状态
        if (::otherSettingsComponent.isInitialized) {
            otherSettingsComponent.resetFocusState()
        }

        // 刷新会员状态
        try {
            // Asks PaymentManager to refresh the membership state shown on screen; errors are
            // ignored.
            PaymentManager.getInstance(requireContext()).refreshUserStatusForUi()
        } catch (_: Exception) {}
    }

    
    override fun onPause() {
        super.onPause()
        
        // 停止定时器
        try {
            // Stops the ticker so no updates run while the tab is paused.
            timeHandler.removeCallbacks(timeTask)
        } catch (e: Exception) {
            // 忽略异常
        }
        
        // 保存当前输入
        if (::otherSettingsComponent.isInitialized) {
            // Saves any unfinished input in the settings component before the tab leaves the
            // foreground.
            otherSettingsComponent.saveCurrentInput()
        }
    }
    
    private fun observeSettings() {
    }
    
    override fun onStart() {
        super.onStart()
    }
    
    /**
     * 打开电池优化设置的兜底方案
     */
    private fun openBatterySettingsFallback() {
        // First tries the direct request for this package. If starting it throws, opens the
        // general battery-optimization list and shows a hint toast. If that also fails, it logs
        // and shows a manual-setup toast.
        val packageName = requireContext().packageName
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:$packageName")
        
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // 如果直接请求权限失败，打开电池优化设置页面
            try {
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(fallbackIntent)
                Toast.makeText(requireContext(), 
                    "请在列表中找到本应用并允许后台运行", Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                LogUtils.e(TAG, "无法打开电池优化设置", e2)
                Toast.makeText(requireContext(), "无法打开电池优化设置，请手动设置", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 打开后台弹窗权限设置页面：依次尝试各厂商候选页面，最后回退到应用详情
     */
    private fun openBackPopupPermissionSettings(): Boolean {
        // Builds an ordered list of settings intents and launches the first one that resolves. It
        // returns true when one starts, or false when none resolve or every start throws.
        val context = requireContext()
        val packageName = context.packageName
        val pm = context.packageManager
        val candidates = mutableListOf<Intent>()

        // Puts the same package name under several extra keys, so whichever key a target screen
        // reads, it finds the package.
        fun Intent.attachPackageExtras(pkg: String): Intent {
            putExtra("packageName", pkg)
            putExtra("pkgName", pkg)
            putExtra("package", pkg)
            putExtra("extra_pkgname", pkg)
            putExtra("extra_package_name", pkg)
            putExtra(Intent.EXTRA_PACKAGE_NAME, pkg)
            putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            return this
        }

        // At most one vendor branch adds candidates, chosen by OemSettingsHelper; other devices
        // get only the app-details fallback.
        if (OemSettingsHelper.isXiaomiDevice()) {
            candidates += Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                attachPackageExtras(packageName)
                putExtra("extra_pkgname", packageName)
                putExtra("perm_group_id", 10021)
            }
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                )
            ).attachPackageExtras(packageName).apply {
                putExtra("extra_pkgname", packageName)
                putExtra("perm_group_id", 10021)
            }
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.SinglePermissionActivity"
                )
            ).attachPackageExtras(packageName).apply {
                putExtra("extra_pkgname", packageName)
                putExtra("extra_permission_group", "android.permission-group.SYSTEM_ALERT_WINDOW")
            }
            candidates += Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                attachPackageExtras(packageName)
            }
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                )
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.ApplicationsDetailsActivity"
                )
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.miui.permcenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                )
            ).attachPackageExtras(packageName)
        } else if (OemSettingsHelper.isHuaweiOrHonorDevice()) {
            candidates += Intent().setComponent(
                ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity")
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"
                )
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName("com.hihonor.systemmanager", "com.hihonor.permissionmanager.ui.MainActivity")
            ).attachPackageExtras(packageName)
        } else if (OemSettingsHelper.isOppoDevice() || OemSettingsHelper.isOnePlusDevice()) {
            candidates += Intent().setComponent(
                ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity"
                )
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity")
            ).attachPackageExtras(packageName)
        } else if (OemSettingsHelper.isVivoDevice()) {
            candidates += Intent().setComponent(
                ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            ).attachPackageExtras(packageName)
            candidates += Intent().setComponent(
                ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                )
            ).attachPackageExtras(packageName)
        }

        // Always appended last, so the list is never empty and the standard app-details page is
        // the final try.
        candidates += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }

        candidates.forEachIndexed { idx, intent ->
            try {
                // Each intent gets NEW_TASK before resolution. A null resolveActivity means no
                // installed activity matches, so the loop moves on to the next candidate.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val resolved = intent.resolveActivity(pm)
                if (resolved != null) {
                    LogUtils.d(TAG, "openBackPopupPermissionSettings: launching candidate#$idx -> ${resolved.flattenToShortString()}")
                    startActivity(intent)
                    // forEachIndexed is inline, so this return exits
                    // openBackPopupPermissionSettings itself at the first launched candidate.
                    return true
                } else {
                    LogUtils.d(TAG, "openBackPopupPermissionSettings: candidate#$idx not resolved")
                }
            } catch (e: Exception) {
                // An exception during resolve or start is logged and the loop continues with the
                // next candidate.
                LogUtils.e(TAG, "openBackPopupPermissionSettings failed for candidate#$idx: ${e.message}", e)
            }
        }
        return false
    }

    /**
     * 个性化设置的预览行：首次创建各行，之后只刷新已有行的内容
     */
    private fun bindRingThemeHubPreviews(root: View) {
        // Returns silently when the layout has no preview container.
        val container = root.findViewById<LinearLayout>(R.id.ring_theme_hub_preview_list) ?: return
        val ctx = requireContext()
        val inflater = LayoutInflater.from(ctx)
        // 10 dp truncated to whole pixels, e.g. 30 at density 3.0.
        val gap = (10 * resources.displayMetrics.density).toInt()

        // Rows are inflated only when the container is empty. Later calls refill existing rows by
        // index in HUB_PREVIEW_ORDER, and themes beyond the current child count are skipped.
        if (container.childCount == 0) {
            RingThemeUi.HUB_PREVIEW_ORDER.forEachIndexed { i, theme ->
                val row = inflater.inflate(R.layout.layout_ring_theme_hub_preview_row, container, false)
                fillRingThemeHubPreviewRow(row, theme)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Only rows after the first get the gap as a top margin.
                if (i > 0) lp.topMargin = gap
                container.addView(row, lp)
            }
        } else {
            RingThemeUi.HUB_PREVIEW_ORDER.forEachIndexed { i, theme ->
                if (i < container.childCount) {
                    fillRingThemeHubPreviewRow(container.getChildAt(i), theme)
                }
            }
        }
    }

    /**
     * Sets the tile background, icon, title and description line for the theme. A row with no
     * status view stops there. Otherwise hasCustomAppearance chooses between the saved text in
     * green and the not-configured text in the muted colour.
     */
    private fun fillRingThemeHubPreviewRow(row: View, theme: RingTheme) {
        val ctx = requireContext()
        row.findViewById<FrameLayout?>(R.id.hub_preview_icon_tile)?.setBackgroundResource(RingThemeUi.iconTileBackground(theme))
        row.findViewById<ImageView?>(R.id.hub_preview_icon)?.setImageResource(RingThemeUi.iconDrawable(theme))
        row.findViewById<TextView?>(R.id.hub_preview_title)?.text = ChineseScriptUtil.convertText(ctx, RingThemeUi.titleText(theme))
        row.findViewById<TextView?>(R.id.hub_preview_desc)?.text = ChineseScriptUtil.convertText(ctx, RingThemeUi.panelDescLine1(theme))
        val status = row.findViewById<TextView?>(R.id.hub_preview_status) ?: return
        if (RingThemePreferences.hasCustomAppearance(ctx, theme)) {
            status.text = ChineseScriptUtil.convertText(ctx, "已保存本套来电信息")
            status.setTextColor(Color.parseColor("#2E7D32"))
        } else {
            status.text = ChineseScriptUtil.convertText(ctx, "尚未配置，将使用系统默认文案与占位头像")
            status.setTextColor(ContextCompat.getColor(ctx, R.color.fruit_muted_foreground))
        }
    }
}
