/*
 * Hosts the app's four bottom tabs over a NavHostFragment and, once the privacy agreement has been
 * stored, records the launch, requests foreground-service permissions and starts
 * UnifiedAlarmService. Tab taps build NavOptions whose slide direction comes from comparing menu
 * positions of the current and target tabs. currentNavId is shared by the tap listener and the
 * destination listener, so back navigation also updates the direction baseline. onResume keeps
 * ToolsTimerSession ticking, reopens the ringing screen if an alarm is sounding, and may switch
 * tabs from the one-shot companion flag or the timer session.
 */
package com.renvoro.alarm.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.R
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.utils.Constants
import com.renvoro.alarm.view.MusicView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var alarmRepository: AlarmRepository
    
    /**
     * Assigned in onCreate; checkBatteryOptimization writes to it, so that path must run only
     * after onCreate.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var bottomNavigationView: BottomNavigationView

    private val viewModel: MainViewModel by viewModels()

    // 当前选中的标签，用于判断移动方向
    private var currentNavId = R.id.homeFragment
    
    /**
     * Process-wide one-shot request: onResume clears it before switching to the timer tab, so
     * setting it once causes exactly one switch.
     */
    companion object {
        @JvmStatic
        var shouldSwitchToTimerOnNextResume: Boolean = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // 关闭所有音频预览，避免返回主页后仍有声音
        try { MusicView.stopGlobalPlayback() } catch (_: Exception) {}
    }
    
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED; the callback ignores the grant results and continues to the
     * service start either way.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { 
        // 权限请求完成后检查是否需要提示电池优化
        checkBatteryOptimization()
    }
    
    private val checkTtsDataLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A passing voice-data check starts the service; any other result code opens the system
        // installer instead.
        if (it.resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // TTS数据检查通过，启动服务
            startAlarmService()
        } else {
            // 需要安装TTS数据
            val installIntent = Intent()
            installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
            startActivity(installIntent)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        prefs = getSharedPreferences("RenvoRoAlarmPrefs", Context.MODE_PRIVATE)

        // 状态栏透明，底部导航栏为白色
        val statusBarColor = ContextCompat.getColor(this, R.color.white)
        // Together with setDecorFitsSystemWindows(false) this draws content edge to edge, and the
        // light-appearance flags give dark icons on the transparent status bar and the white
        // navigation bar.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = statusBarColor
        
        // 设置状态栏文字颜色
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = true
        
        // 如果已同意隐私协议，在主页完成后处理权限
        val fromWelcomeScreen = intent.getBooleanExtra("FROM_WELCOME_SCREEN", false)
        // post waits for the first layout pass, then the extra FIRST_FRAME_DEFER_MS delay pushes
        // the permission request past the home screen's entry; each step swallows exceptions so
        // startup cannot crash here.
        if (RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(this)) {
            // 先让首页动画稍稍完成，再做提示/权限请求
            window.decorView.post {
                try { (application as RenvoRoAlarmApp).paymentManager.recordAppLaunch(fromWelcomeScreen) } catch (_: Exception) {}
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    try { checkPermissions() } catch (_: Exception) {}
                }, Constants.FIRST_FRAME_DEFER_MS)
            }
        }
        
        // 设置Navigation
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        
        bottomNavigationView = findViewById(R.id.bottom_navigation)
        
        // 绑定秒表上下文并保证后台继续
        com.renvoro.alarm.utils.ToolsTimerSession.bindContext(applicationContext)
        // Restarts ticking only when the session wants to return to the tools tab, so a stopwatch
        // keeps counting after the activity is recreated.
        if (com.renvoro.alarm.utils.ToolsTimerSession.shouldAutoReturnToTools()) {
            com.renvoro.alarm.utils.ToolsTimerSession.ensureTickingActive(applicationContext)
        }
        
        // 带动画的自定义导航，移除默认动画
        bottomNavigationView.setOnItemSelectedListener { item ->
            if (currentNavId == item.itemId) return@setOnItemSelectedListener true
            // 根据标签顺序判断方向
            val goingRight = isNavigatingToRight(currentNavId, item.itemId)
            // Going right, the new page enters from the right and the old one leaves left; pop
            // animations mirror this. popUpTo the start destination (not inclusive) plus singleTop
            // keep the back stack at start plus one tab: home, timer, tools leaves home, tools, so
            // back returns to home.
            val options = if (goingRight) {
                NavOptions.Builder()
                    .setEnterAnim(R.anim.nav_slide_in_right)
                    .setExitAnim(R.anim.nav_slide_out_left)
                    .setPopEnterAnim(R.anim.nav_slide_in_left)
                    .setPopExitAnim(R.anim.nav_slide_out_right)
                    .setLaunchSingleTop(true)
                    .setPopUpTo(navController.graph.startDestinationId, false)
                    .build()
            } else {
                NavOptions.Builder()
                    .setEnterAnim(R.anim.nav_slide_in_left)
                    .setExitAnim(R.anim.nav_slide_out_right)
                    .setPopEnterAnim(R.anim.nav_slide_in_right)
                    .setPopExitAnim(R.anim.nav_slide_out_left)
                    .setLaunchSingleTop(true)
                    .setPopUpTo(navController.graph.startDestinationId, false)
                    .build()
            }
            // Only the four menu destinations are handled; returning false for any other item
            // leaves it unchecked and currentNavId unchanged.
            val handled = when (item.itemId) {
                R.id.homeFragment -> { navController.navigate(R.id.homeFragment, null, options); true }
                R.id.timerFragment -> { navController.navigate(R.id.timerFragment, null, options); true }
                R.id.toolsFragment -> { navController.navigate(R.id.toolsFragment, null, options); true }
                R.id.myFragment -> { navController.navigate(R.id.myFragment, null, options); true }
                else -> false
            }
            if (handled) currentNavId = item.itemId
            handled
        }
        
        // 监听到达时更新选中项（前进/返回）。仅同步选中状态，不改变我们统一的离场动画
        navController.addOnDestinationChangedListener { _, destination, _ ->
            currentNavId = destination.id
            // Also fires on back presses; findItem returns null for destinations outside the menu,
            // and the safe call skips checking then, while currentNavId still takes that id.
            bottomNavigationView.menu.findItem(destination.id)?.isChecked = true
        }
        
        // 设置默认选中
        bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    // 菜单顺序：home -> timer -> tools -> my
    private val menuOrder = listOf(R.id.homeFragment, R.id.timerFragment, R.id.toolsFragment, R.id.myFragment)
    /**
     * Example: from timer (index 1) to home (index 0), 0 > 1 is false, so the left-moving
     * animations are chosen; an id missing from menuOrder gives -1 and defaults to rightward.
     */
    private fun isNavigatingToRight(currentId: Int, targetId: Int): Boolean {
        val currentIndex = menuOrder.indexOf(currentId)
        val targetIndex = menuOrder.indexOf(targetId)
        if (currentIndex == -1 || targetIndex == -1) return true // 未知则按右滑处理
        return targetIndex > currentIndex
    }
    
    private fun checkPermissions() {
        val permissions = mutableListOf<String>()
        
        // 只请求前台服务相关权限
        permissions.add(Manifest.permission.FOREGROUND_SERVICE)
        
        // API 34 requires a type-specific foreground-service permission for each declared service
        // type.
        if (Build.VERSION.SDK_INT >= 34) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        }
        
        // Install-time permissions that the manifest declares already pass this check, so the list
        // can be empty and the service starts without any dialog.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        
        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // 权限已授予，检查电池优化
            checkBatteryOptimization()
        }
    }
    
    /**
     * apply writes the flag asynchronously after the service start has been issued.
     */
    private fun checkBatteryOptimization() {
        // 不检查电池优化，直接启动服务
        startAlarmService()
        
        // 保存权限检查完成状态
        prefs.edit().putBoolean("has_checked_permissions", true).apply()
    }
    
    /**
     * The result is handled by checkTtsDataLauncher, which either starts the service or opens the
     * voice-data installer.
     */
    private fun checkTtsData() {
        val intent = Intent()
        intent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
        checkTtsDataLauncher.launch(intent)
    }
    
    private fun startAlarmService() {
        val serviceIntent = Intent(this, UnifiedAlarmService::class.java)
        // From API 26 a service started this way must call startForeground shortly after starting,
        // or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
    
    override fun onResume() {
        super.onResume()
        
        // 调试日志
        com.renvoro.alarm.utils.LogUtils.d("MainActivity", "onResume: 应用恢复到前台")
        // 回到前台：补做累计刷新
        try { com.renvoro.alarm.util.AppDisplaySettings.flushPendingRefresh(this) } catch (_: Exception) {}
        
        // 回到前台时维持秒表后台运行
        if (com.renvoro.alarm.utils.ToolsTimerSession.shouldAutoReturnToTools()) {
            com.renvoro.alarm.utils.ToolsTimerSession.bindContext(applicationContext)
            com.renvoro.alarm.utils.ToolsTimerSession.ensureTickingActive(applicationContext)
        }
        
        // 检查是否需要显示支付对话框
        checkPaymentDialog()

        // 若存在正在响的闹钟但全屏Activity未显示，兜底拉起
        showRingingOverlayIfNeeded()

        // 如果标记应跳转至秒表，则执行跳转
        try {
            // The explicit timer request takes priority over tools auto-return; isInitialized
            // guards against a resume before onCreate assigned the lateinit view.
            if (shouldSwitchToTimerOnNextResume) {
                shouldSwitchToTimerOnNextResume = false
                if (::bottomNavigationView.isInitialized) {
                    bottomNavigationView.selectedItemId = R.id.timerFragment
                }
            } else if (com.renvoro.alarm.utils.ToolsTimerSession.shouldAutoReturnToTools()) {
                // 未禁用自动返回时，前台后自动回到工具页
                if (::bottomNavigationView.isInitialized) {
                    bottomNavigationView.selectedItemId = R.id.toolsFragment
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * currentRingingAlarmId is static state on the service; while it is non-null every resume
     * relaunches AlarmRingActivity with the alarm's theme key.
     */
    private fun showRingingOverlayIfNeeded() {
        val ringingId = com.renvoro.alarm.service.UnifiedAlarmService.currentRingingAlarmId
        if (ringingId != null) {
            com.renvoro.alarm.ui.alarm.AlarmRingActivity.startAlarmRing(
                this,
                ringingId,
                com.renvoro.alarm.service.UnifiedAlarmService.currentRingingAlarmThemeKey
            )
        }
    }
    
    private fun checkPaymentDialog() {
    }
    
    /**
     * Returns true unconditionally, so callers never see the notification permission as missing.
     */
    fun hasNotificationPermission(): Boolean {
        // 通知权限不在应用内检查
        return true
    }

    /**
     * Only writes a debug log and shows no system dialog.
     */
    fun requestNotificationPermission() {
        // 通知权限请求已禁用
        com.renvoro.alarm.utils.LogUtils.d("MainActivity", "通知权限请求已禁用")
    }
}
