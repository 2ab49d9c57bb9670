/*
 * Shows a full-screen barrage view driven by a config parsed from a JSON intent extra, with close
 * and rotate buttons overlaid on a touch layer. onCreate reads the config, hands it to the render
 * view, starts in sensor landscape and hides the system bars. The rotate button switches between
 * sensor landscape and sensor portrait, with isLandscape tracking the choice, and
 * onConfigurationChanged resyncs that flag to the real orientation. One main-thread handler and
 * one runnable drive button hiding, and every show reposts that runnable so only the latest timer
 * fires.
 */
package com.renvoro.alarm.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.renvoro.alarm.R;
import com.renvoro.alarm.view.BarrageRenderView;
import com.renvoro.alarm.view.BarrageView;

/**
 * 弹幕全屏Activity
 * - 支持横竖屏选择
 * - 带关闭和旋转按钮，2秒无操作自动隐藏
 * - config 仅在 onCreate 设置一次，onResume/onPause 只控制渲染的启停
 */
public class BarrageActivity extends AppCompatActivity {

    /**
     * The extra must be a JSON string accepted by BarrageConfig.fromJson. A missing or unparseable
     * value falls back to a default config.
     */
    public static final String EXTRA_CONFIG = "barrage_config";

    private BarrageRenderView renderView;
    private ImageButton btnClose;
    private ImageButton btnRotate;
    private View touchLayer;
    private boolean isLandscape = false;

    /**
     * Bound to the main looper so the hide runnable runs on the UI thread, where views may be
     * changed.
     */
    private final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance is kept so that removeCallbacks cancels exactly the hide that was
     * posted earlier.
     */
    private final Runnable autoHideRunnable = this::hideButtons;

    private BarrageView.BarrageConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barrage);

        // 获取配置
        String configJson = getIntent().getStringExtra(EXTRA_CONFIG);
        // Any exception from parsing, not only a JSON error, yields a default config, so a bad
        // extra still lets the activity open.
        if (configJson != null) {
            try {
                config = BarrageView.BarrageConfig.fromJson(configJson);
            } catch (Exception e) {
                config = new BarrageView.BarrageConfig();
            }
        } else {
            config = new BarrageView.BarrageConfig();
        }

        renderView = findViewById(R.id.barrageRenderView);
        btnClose = findViewById(R.id.btnBarrageClose);
        btnRotate = findViewById(R.id.btnBarrageRotate);
        touchLayer = findViewById(R.id.touchLayer);

        // 设置配置（只设置一次）
        renderView.setConfig(config);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 默认横屏
        isLandscape = true;
        // isLandscape is set to true before this request, so the first rotate tap goes to
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setupFullscreen();
        setupButtons();
        showButtons();
    }

    private void setupFullscreen() {
        // From API 30 the insets controller hides both bars and lets a swipe show them briefly.
        // Older versions use the system UI flags for the same immersive sticky effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void setupButtons() {
        btnClose.setOnClickListener(v -> finish());

        // Example: starting in landscape, the first tap requests sensor portrait and sets
        // isLandscape to false, and a second tap returns to sensor landscape. Each tap also
        // restarts the two-second hide timer.
        btnRotate.setOnClickListener(v -> {
            if (isLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            isLandscape = !isLandscape;
            showButtons();
        });

        touchLayer.setOnClickListener(v -> {
            // A button stays VISIBLE until its 300 ms fade ends. A tap during the fade therefore
            // calls hideButtons again, which restarts the fade from the current alpha instead of
            // showing the buttons.
            if (btnClose.getVisibility() == View.VISIBLE || btnRotate.getVisibility() == View.VISIBLE) {
                hideButtons();
                autoHideHandler.removeCallbacks(autoHideRunnable);
            } else {
                showButtons();
            }
        });
    }

    private void showButtons() {
        // Raises each button to the top of its parent's child order so it draws above sibling
        // views.
        btnClose.bringToFront();
        btnRotate.bringToFront();

        btnClose.setVisibility(View.VISIBLE);
        btnRotate.setVisibility(View.VISIBLE);
        // Cancelling a running fade drops its end action; otherwise that action would set the
        // button to GONE just after it was shown again.
        btnClose.animate().cancel();
        btnRotate.animate().cancel();
        btnClose.setAlpha(1f);
        btnRotate.setAlpha(1f);

        autoHideHandler.removeCallbacks(autoHideRunnable);
        // Example: a show at t=0 posts the hide for 2000 ms. Another show at 1500 ms removes it
        // and reposts, so the hide fires at 3500 ms.
        autoHideHandler.postDelayed(autoHideRunnable, 2000);
    }

    private void hideButtons() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
        btnClose.animate().cancel();
        btnRotate.animate().cancel();
        // Visibility switches to GONE only in the end action, so a faded button no longer takes
        // touches.
        btnClose.animate().alpha(0f).setDuration(300)
                .withEndAction(() -> btnClose.setVisibility(View.GONE));
        btnRotate.animate().alpha(0f).setDuration(300)
                .withEndAction(() -> btnRotate.setVisibility(View.GONE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the buttons reappear with a fresh timer each time the
        // activity comes back to the front.
        renderView.start();
        showButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderView.stop();
        // A hide must not fire while paused; onResume posts a new one through showButtons.
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is taken from the actual new orientation, so the next rotate tap picks the
        // opposite one even if the system rotated the screen itself.
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // The full-screen setup is applied again so the bars stay hidden after the change.
        setupFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, for example after the notification shade closes, full screen is
        // reapplied and the buttons are raised above the other views again.
        if (hasFocus) {
            setupFullscreen();
            btnClose.bringToFront();
            btnRotate.bringToFront();
        }
    }
}
