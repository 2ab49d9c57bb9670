/*
 * Builds the settings card for a scrolling text banner: text entry, a colour scheme, scroll
 * direction, speed, font size and letter spacing, with a live preview and a button that opens a
 * full-screen player. All editing goes through one BarrageConfig held by the view. Each control's
 * listener writes its field, refreshes the preview and saves the whole config as JSON in shared
 * preferences, so the next instance restores the last state. The full-screen screen gets the same
 * config, serialized into an Intent extra. Visible labels are set in code via ChineseScriptUtil
 * rather than taken from the layout.
 */
package com.renvoro.alarm.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.BarrageActivity;
import com.renvoro.alarm.util.ChineseScriptUtil;
import com.renvoro.alarm.utils.ButtonClickChecker;

import java.util.Locale;
import java.util.function.Consumer;

public class BarrageView extends LinearLayout {

    private static final String PREFS = "BarragePrefs";
    private static final String KEY_CONFIG = "barrage_config";
    private static final String DEFAULT_TEXT = "请输入弹幕文案🥰";

    /**
     * Routes literal text through ChineseScriptUtil.convertText with this view's context; every
     * literal shown to the user, including the " / 100" counter suffix, goes through it.
     */
    private String cs(String s) {
        return ChineseScriptUtil.convertText(getContext(), s);
    }

    // 配色方案: 背景色, 字体颜色
    private static final int[] SCHEME_BG = {
        0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFF000000,
        0xFF000000, 0xFF000000, 0xFF8B0000, 0xFF001F3F, 0xFF2E004F
    };
    /**
     * Parallel to SCHEME_BG: index i of both arrays gives the background and text colour of scheme
     * i, and both are indexed by the radio button's position. Index 6, for example, gives
     * background 0xFF8B0000 with text 0xFFFFD700.
     */
    private static final int[] SCHEME_TEXT = {
        0xFFFFFFFF, 0xFF000000, 0xFF39FF14, 0xFFFF10F0,
        0xFF00F0FF, 0xFFFFFF00, 0xFFFFD700, 0xFF7FDBFF, 0xFFE040FB
    };

    private BarragePreviewView previewView;
    private FrameLayout previewContainer;
    private EditText etText;
    private TextView tvCharCount;
    /**
     * Nine slots, one per scheme, filled by findViews; the scheme listener loop reads SCHEME_BG
     * and SCHEME_TEXT at the same index, so all three lengths have to match.
     */
    private RadioButton[] schemeRadios = new RadioButton[9];
    private RadioButton rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed;
    private SeekBar sbSpeed, sbFontSize, sbLetterSpacing;
    private TextView tvSpeed, tvFontSize, tvLetterSpacing;
    private MaterialButton btnFullscreen;

    // 动态文字引用
    private TextView tvTitle, tvPreviewLabel, tvBarrageTextLabel;
    private TextView tvSpeedLabel, tvFontSizeLabel, tvLetterSpacingLabel;
    private TextView tvSchemeHeaderTitle, tvDirectionHeaderTitle, tvOtherHeaderTitle;
    private View schemeHeader, schemeContent, directionHeader, directionContent, otherHeader, otherContent;
    private ImageView schemeArrow, directionArrow, otherArrow;

    /**
     * The only editable state; loadConfig may replace this instance, so nothing should keep a
     * reference to it across init.
     */
    private BarrageConfig config = new BarrageConfig();

    public BarrageView(Context context) { super(context); init(context); }
    public BarrageView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public BarrageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context); }

    /**
     * Order matters: config is loaded before the listeners exist, listeners are attached before
     * values are bound, and labels are set last so they override layout text. Because binding
     * happens after the listeners are in place, the text and slider updates in bindConfigToViews
     * go back through those listeners.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_barrage_card, this, true);
        findViews();
        loadConfig();
        setupListeners();
        bindConfigToViews();
        updatePreview();
        refreshLocalizedDisplay();
    }

    private void findViews() {
        etText = findViewById(R.id.etBarrageText);
        tvCharCount = findViewById(R.id.tvBarrageCharCount);

        schemeRadios[0] = findViewById(R.id.rbScheme0);
        schemeRadios[1] = findViewById(R.id.rbScheme1);
        schemeRadios[2] = findViewById(R.id.rbScheme2);
        schemeRadios[3] = findViewById(R.id.rbScheme3);
        schemeRadios[4] = findViewById(R.id.rbScheme4);
        schemeRadios[5] = findViewById(R.id.rbScheme5);
        schemeRadios[6] = findViewById(R.id.rbScheme6);
        schemeRadios[7] = findViewById(R.id.rbScheme7);
        schemeRadios[8] = findViewById(R.id.rbScheme8);

        rbDirLeft = findViewById(R.id.rbDirLeft);
        rbDirRight = findViewById(R.id.rbDirRight);
        rbDirReciprocal = findViewById(R.id.rbDirReciprocal);
        rbDirFixed = findViewById(R.id.rbDirFixed);

        sbSpeed = findViewById(R.id.sbSpeed);
        tvSpeed = findViewById(R.id.tvSpeedValue);
        sbFontSize = findViewById(R.id.sbFontSize);
        tvFontSize = findViewById(R.id.tvFontSizeValue);
        sbLetterSpacing = findViewById(R.id.sbLetterSpacing);
        tvLetterSpacing = findViewById(R.id.tvLetterSpacingValue);
        btnFullscreen = findViewById(R.id.btnFullscreenPlay);
        previewView = findViewById(R.id.barragePreview);
        previewContainer = findViewById(R.id.previewContainer);

        // 动态文字引用
        tvTitle = findViewById(R.id.tvBarrageTitle);
        tvPreviewLabel = findViewById(R.id.tvBarragePreviewLabel);
        tvBarrageTextLabel = findViewById(R.id.tvBarrageTextLabel);
        tvSpeedLabel = findViewById(R.id.tvSpeedLabel);
        tvFontSizeLabel = findViewById(R.id.tvFontSizeLabel);
        tvLetterSpacingLabel = findViewById(R.id.tvLetterSpacingLabel);
        tvSchemeHeaderTitle = findViewById(R.id.tvSchemeHeaderTitle);
        tvDirectionHeaderTitle = findViewById(R.id.tvDirectionHeaderTitle);
        tvOtherHeaderTitle = findViewById(R.id.tvOtherHeaderTitle);
        schemeHeader = findViewById(R.id.schemeHeader);
        schemeContent = findViewById(R.id.schemeContent);
        schemeArrow = findViewById(R.id.schemeExpandArrow);
        directionHeader = findViewById(R.id.directionHeader);
        directionContent = findViewById(R.id.directionContent);
        directionArrow = findViewById(R.id.directionExpandArrow);
        otherHeader = findViewById(R.id.otherHeader);
        otherContent = findViewById(R.id.otherContent);
        otherArrow = findViewById(R.id.otherExpandArrow);

        // 清空按钮
        findViewById(R.id.btnBarrageClear).setOnClickListener(v -> {
            // Setting the text fires the TextWatcher, so config.text is updated, the preview
            // redrawn and the config saved without further code here.
            etText.setText(cs(DEFAULT_TEXT));
        });
    }

    private void setupListeners() {
        etText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Text is stored unchanged, even when empty; updatePreview is what substitutes
                // placeholder text for display.
                config.text = s.toString();
                tvCharCount.setText(s.length() + cs(" / 100"));
                updatePreview();
                saveConfig();
            }
        });

        // 配色方案
        for (int i = 0; i < schemeRadios.length; i++) {
            // Copied into a final local so each lambda keeps its own scheme index instead of the
            // loop variable.
            final int idx = i;
            schemeRadios[i].setOnClickListener(v -> {
                // Checks only the clicked button and clears all others, so exclusivity among the
                // nine radios is enforced here in code.
                for (RadioButton rb : schemeRadios) rb.setChecked(rb == v);
                config.backgroundColor = SCHEME_BG[idx];
                config.textColor = SCHEME_TEXT[idx];
                config.selectedScheme = idx;
                updatePreview();
                saveConfig();
            });
        }

        // 滚动方向
        int[][] dirMap = {{R.id.rbDirFixed, 0}, {R.id.rbDirLeft, 1}, {R.id.rbDirRight, 2}, {R.id.rbDirReciprocal, 3}};
        RadioButton[] dirRadios = {rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed};
        for (RadioButton rb : dirRadios) {
            rb.setOnClickListener(v -> {
                for (RadioButton r : dirRadios) r.setChecked(r == v);
                // Maps the clicked view's id to a direction code via dirMap: fixed is 0, left 1,
                // right 2, reciprocal 3. An id with no entry leaves scrollDirection as it was.
                for (int[] m : dirMap) {
                    if (v.getId() == m[0]) { config.scrollDirection = m[1]; break; }
                }
                updatePreview();
                saveConfig();
            });
        }

        // Speed SeekBar
        sbSpeed.setOnSeekBarChangeListener(seekListener(progress -> {
            // Progress is shifted by one so the slowest speed is not zero: progress 0 gives 0.1
            // and progress 14 gives 1.5, the default.
            config.speed = (progress + 1) / 10f;
            tvSpeed.setText(String.format(Locale.getDefault(), "%.1f", config.speed));
            updatePreview();
            saveConfig();
        }));

        // Font Size SeekBar
        sbFontSize.setOnSeekBarChangeListener(seekListener(progress -> {
            // Font size is offset by 20 from the slider, so progress 30 gives the default 50.
            config.fontSize = progress + 20;
            tvFontSize.setText(String.valueOf(config.fontSize));
            updatePreview();
            saveConfig();
        }));

        // Letter Spacing SeekBar
        sbLetterSpacing.setOnSeekBarChangeListener(seekListener(progress -> {
            // Spacing is the slider value divided by 100, so progress 25 gives 0.25 and progress 0
            // gives no extra spacing.
            config.letterSpacing = progress / 100f;
            tvLetterSpacing.setText(String.format(Locale.getDefault(), "%.2f", config.letterSpacing));
            updatePreview();
            saveConfig();
        }));

        // 全屏播放
        btnFullscreen.setOnClickListener(v -> openFullscreenPreview());
        // The container may be absent from the layout; when present, tapping the preview does the
        // same as the full-screen button.
        if (previewContainer != null) {
            previewContainer.setOnClickListener(v -> openFullscreenPreview());
        }

        // 折叠展开
        if (schemeHeader != null) schemeHeader.setOnClickListener(v -> {
            // Each collapsible section toggles between VISIBLE and GONE; its arrow turns to 180
            // degrees when opening and back to 0 when closing, over 200 ms.
            boolean visible = schemeContent.getVisibility() == VISIBLE;
            schemeContent.setVisibility(visible ? GONE : VISIBLE);
            schemeArrow.animate().rotation(visible ? 0 : 180).setDuration(200).start();
        });
        if (directionHeader != null) directionHeader.setOnClickListener(v -> {
            boolean visible = directionContent.getVisibility() == VISIBLE;
            directionContent.setVisibility(visible ? GONE : VISIBLE);
            directionArrow.animate().rotation(visible ? 0 : 180).setDuration(200).start();
        });
        if (otherHeader != null) otherHeader.setOnClickListener(v -> {
            boolean visible = otherContent.getVisibility() == VISIBLE;
            otherContent.setVisibility(visible ? GONE : VISIBLE);
            otherArrow.animate().rotation(visible ? 0 : 180).setDuration(200).start();
        });
    }

    private void openFullscreenPreview() {
        // If ButtonClickChecker reports that it handled the click by showing its payment dialog,
        // the activity is not started.
        if (ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.BARRAGE_FULLSCREEN)) return;
        Intent intent = new Intent(getContext(), BarrageActivity.class);
        // The config travels as JSON under the extra name "barrage_config", the same string used
        // as the preferences key.
        intent.putExtra("barrage_config", config.toJson());
        getContext().startActivity(intent);
    }

    private SeekBar.OnSeekBarChangeListener seekListener(Consumer<Integer> onChange) {
        return new SeekBar.OnSeekBarChangeListener() {
            // Forwards every progress change, including programmatic setProgress calls, because
            // fromUser is ignored.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { onChange.accept(progress); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
    }

    private void bindConfigToViews() {
        // Goes through the TextWatcher, which also updates the counter, refreshes the preview and
        // saves; the counter line below repeats that result directly.
        etText.setText(config.text);
        tvCharCount.setText(config.text.length() + cs(" / 100"));

        // 配色方案选中
        for (RadioButton rb : schemeRadios) rb.setChecked(false);
        // Caps a stored index above the last radio, so a saved 12 selects index 8.
        int schemeIdx = Math.min(config.selectedScheme, schemeRadios.length - 1);
        schemeRadios[schemeIdx].setChecked(true);

        // 滚动方向
        RadioButton[] dirRadios = {rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed};
        for (RadioButton rb : dirRadios) rb.setChecked(false);
        // Inverse of dirMap; any code other than 0, 1 or 3, including 2, checks the right-scroll
        // button.
        if (config.scrollDirection == 1) rbDirLeft.setChecked(true);
        else if (config.scrollDirection == 3) rbDirReciprocal.setChecked(true);
        else if (config.scrollDirection == 0) rbDirFixed.setChecked(true);
        else rbDirRight.setChecked(true);

        // SeekBars
        sbSpeed.setProgress((int)(config.speed * 10 - 1));
        tvSpeed.setText(String.format("%.1f", config.speed));
        // These invert the listener formulas: speed 1.5 gives progress 14 on the line above, font
        // size 50 gives progress 30, and spacing 0.25 gives progress 25.
        sbFontSize.setProgress((int) config.fontSize - 20);
        tvFontSize.setText(String.valueOf((int) config.fontSize));
        sbLetterSpacing.setProgress((int)(config.letterSpacing * 100));
        tvLetterSpacing.setText(String.format("%.2f", config.letterSpacing));
    }

    // ========== 语言刷新 ==========

    public void refreshLocalizedDisplay() {
        // Public and null-guarded so it can be rerun after init to relabel every control through
        // ChineseScriptUtil without touching config.
        ChineseScriptUtil.setStyledText(tvTitle, getContext(), "手持弹幕");
        ChineseScriptUtil.setStyledText(tvPreviewLabel, getContext(), "预览");
        ChineseScriptUtil.setStyledText(btnFullscreen, getContext(), "全屏播放");
        ChineseScriptUtil.setStyledText(tvBarrageTextLabel, getContext(), "弹幕文字");
        ChineseScriptUtil.setStyledText(tvSpeedLabel, getContext(), "滚动速度");
        ChineseScriptUtil.setStyledText(tvFontSizeLabel, getContext(), "字体大小");
        ChineseScriptUtil.setStyledText(tvLetterSpacingLabel, getContext(), "字体间距");
        ChineseScriptUtil.setStyledText(tvSchemeHeaderTitle, getContext(), "配色方案");
        ChineseScriptUtil.setStyledText(tvDirectionHeaderTitle, getContext(), "滚动方向");
        ChineseScriptUtil.setStyledText(tvOtherHeaderTitle, getContext(), "其它设置");

        if (etText != null) {
            etText.setHint(cs("请输入弹幕文字，支持 Emoji"));
        }
        View clearBtn = findViewById(R.id.btnBarrageClear);
        // The clear button is looked up again here and relabelled only if it is a TextView, since
        // it is not kept in a field.
        if (clearBtn instanceof TextView) {
            ChineseScriptUtil.setStyledText((TextView) clearBtn, getContext(), "清空");
        }

        // 配色方案 Radio 名称
        String[] schemes = {"经典", "反白", "荧绿", "霓粉", "冰蓝", "亮黄", "红金", "海蓝", "紫魅"};
        // Names follow the radio order, so they line up with SCHEME_BG and SCHEME_TEXT by index;
        // the double bound stops the loop at the shorter array.
        for (int i = 0; i < schemeRadios.length && i < schemes.length; i++) {
            if (schemeRadios[i] != null) {
                schemeRadios[i].setText(cs(schemes[i]));
            }
        }

        // 滚动方向 Radio 名称
        String[] directions = {"左滚", "右滚", "往复", "固定"};
        RadioButton[] dirBtns = {rbDirLeft, rbDirRight, rbDirReciprocal, rbDirFixed};
        for (int i = 0; i < dirBtns.length && i < directions.length; i++) {
            if (dirBtns[i] != null) dirBtns[i].setText(cs(directions[i]));
        }

        // 更新字数统计
        if (tvCharCount != null && config.text != null) {
            // Recomputes the counter so its suffix follows the current conversion.
            tvCharCount.setText(config.text.length() + cs(" / 100"));
        }
    }

    private void updatePreview() {
        if (previewView != null) {
            // For empty text a copy is previewed with the converted default text, so the stored
            // config keeps its empty text.
            if (config.text.isEmpty()) {
                BarrageConfig previewConfig = new BarrageConfig();
                previewConfig.copyFrom(config);
                previewConfig.text = cs(DEFAULT_TEXT);
                previewView.setConfig(previewConfig);
            } else {
                previewView.setConfig(config);
            }
        }
        updatePreviewBorder();
    }

    private void updatePreviewBorder() {
        if (previewContainer == null) return;
        // Only scheme 1 has an opaque white background (0xFFFFFFFF); it alone gets a border
        // drawable as the container foreground, and all other schemes clear it.
        if (config.selectedScheme == 1) {
            previewContainer.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.preview_border, null));
        } else {
            previewContainer.setForeground(null);
        }
    }

    private void loadConfig() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_CONFIG, null);
        // With no saved entry, the defaults from the field initializer stay; if parsing throws, a
        // fresh default config replaces whatever was read.
        if (json != null) {
            try {
                config = BarrageConfig.fromJson(json);
            } catch (Exception e) {
                config = new BarrageConfig();
            }
        }
    }

    private void saveConfig() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The whole config is rewritten on every change; apply() writes asynchronously and returns
        // at once.
        prefs.edit().putString(KEY_CONFIG, config.toJson()).apply();
    }

    // ========== 配置数据类 ==========

    public static class BarrageConfig {
        /**
         * Default scrollDirection 1 is left scroll in the view's mapping, and default fontSize 50
         * with speed 1.5 both sit on exact slider steps. Several fields, such as effectType,
         * mirrorType and the gradient colours, are not edited in this view but are kept through
         * copyFrom and the JSON round trip.
         */
        public String text = DEFAULT_TEXT;
        public int scrollDirection = 1;
        public float speed = 1.5f;
        public boolean singlePlay = false;
        public float fontSize = 50f;
        public float letterSpacing = 0f;
        public float strokeWidth = 0f;
        public int effectType = 0;
        public int textColor = 0xFFFFFFFF;
        public int backgroundColor = 0xFF000000;
        public int selectedScheme = 0;
        public int gradientStartColor = 0xFFFF5252;
        public int gradientEndColor = 0xFFFFFFFF;
        public int textAlpha = 255;
        public float neonIntensity = 20f;
        public int beatSpeed = 500;
        public int mirrorType = 0;
        public boolean screenAlwaysOn = true;
        public boolean orientationLocked = false;

        /**
         * Copies every field one by one; a field added to the class must be added here as well, or
         * the empty-text preview copy will fall back to that field's default.
         */
        public void copyFrom(BarrageConfig other) {
            this.text = other.text;
            this.scrollDirection = other.scrollDirection;
            this.speed = other.speed;
            this.singlePlay = other.singlePlay;
            this.fontSize = other.fontSize;
            this.letterSpacing = other.letterSpacing;
            this.strokeWidth = other.strokeWidth;
            this.effectType = other.effectType;
            this.textColor = other.textColor;
            this.backgroundColor = other.backgroundColor;
            this.selectedScheme = other.selectedScheme;
            this.gradientStartColor = other.gradientStartColor;
            this.gradientEndColor = other.gradientEndColor;
            this.textAlpha = other.textAlpha;
            this.neonIntensity = other.neonIntensity;
            this.beatSpeed = other.beatSpeed;
            this.mirrorType = other.mirrorType;
            this.screenAlwaysOn = other.screenAlwaysOn;
            this.orientationLocked = other.orientationLocked;
        }

        /**
         * Gson serializes the public fields by name, so renaming a field orphans its value in
         * previously saved JSON.
         */
        public String toJson() { return new Gson().toJson(this); }
        public static BarrageConfig fromJson(String json) { return new Gson().fromJson(json, BarrageConfig.class); }
    }
}
