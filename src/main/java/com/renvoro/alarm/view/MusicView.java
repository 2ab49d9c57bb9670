/*
 * A compound view lists ten bundled tracks, which it reads from assets through AssetDecryptor,
 * and, once audio read permission is granted, the device's MediaStore audio. Both lists play
 * through one MediaPlayer held in a static field, so playback continues when the view is rebuilt.
 * A radio group picks which adapter the RecyclerView shows, and the isSystemPlaybackActive and
 * isLocalPlaybackActive flags record which list owns the player. Starting one source goes through
 * stopAnyPlaybackAndClearUI or releaseMediaPlayer to stop the other. Index, playing flag,
 * position, sources, favorites and track durations are saved to SharedPreferences and read back in
 * init and onAttachedToWindow, which also resync the player, rebind completion listeners and
 * scroll the list. A self-reposting main-looper Runnable refreshes the playing row's time text,
 * and completion listeners move to the next track, cycling through favorites when any exist.
 */
package com.renvoro.alarm.view;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.icu.text.Transliterator;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.main.AlarmItemDecoration;
import com.renvoro.alarm.util.ChineseScriptUtil;
import com.renvoro.alarm.utils.AssetDecryptor;
import com.renvoro.alarm.utils.ButtonClickChecker;
import com.renvoro.alarm.utils.LogUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Both adapters share this view's RecyclerView, handler and player fields. Only one adapter is
 * attached to musicList at a time, swapped by the radio listener in init, by switchToSystemAdapter
 * and by applyLocalMusicList.
 */
public class MusicView extends ConstraintLayout {
    private static final String TAG = "MusicView";
    /**
     * A separate preferences file holds the key "loaded" plus "text_i" and "ms_i" for each system
     * track index i. loadSystemDurationsAsync writes it and init reads it back, so durations are
     * decoded only once across launches.
     */
    private static final String PREFS_NAME_DUR = "MusicViewSystemDurations";
    /**
     * This value is both the shortest gap between two time refreshes and the repost delay of
     * updateTimeRunnable when the list is not scrolling. While scrolling, the runnable reposts
     * every 500 ms and skips the refresh.
     */
    private static final long MIN_UPDATE_INTERVAL = 250; // 250ms更新一次播放时间
    /**
     * Wall-clock time of the last time-text refresh. It moves forward only when a payload notify
     * was actually sent, so a skipped pass does not push the next refresh back.
     */
    private long lastUpdateTime = 0;
    /**
     * These two values are stored under both KEY_RINGTONE_SOURCE, which records the list being
     * shown, and KEY_PLAYBACK_SOURCE, which records the list that owns the player.
     */
    private static final String SOURCE_SYSTEM = "system";
    private static final String SOURCE_LOCAL = "local";
    private static final String KEY_RINGTONE_SOURCE = "ringtone_source";
    /**
     * Holds the content URI strings of favorited device tracks, which match the uri.toString() of
     * LocalMusicItem.
     */
    private static final String KEY_LOCAL_FAVORITES_SET = "local_favorites_set";
    /**
     * Written when a local track finishes preparing. It is used to find the playing row again
     * after the local list is reloaded or the view is reattached.
     */
    private static final String KEY_LOCAL_LAST_URI = "local_last_uri";
    private static final String KEY_PLAYBACK_SOURCE = "playback_source";

    /**
     * This stays null until the host calls the setter. While it is null, a missing permission
     * makes loadAndSwitchToLocalAdapter show a toast and fall back to the system list.
     */
    private AudioPermissionHandler audioPermissionHandler;
    /**
     * Replaced in init by a copy loaded from preferences. toggleFavorite adds or removes URIs
     * here, then saves a fresh copy, and queryLocalAudio reads it to set each item's isFavorite.
     */
    private Set<String> localFavoriteUris = new HashSet<>();
    private RecyclerView musicList;
    private TextView noMusicText;
    private MusicAdapter adapter;
    private RadioGroup rgRingtoneSource;
    private android.widget.RadioButton rbSystemRingtone;
    private android.widget.RadioButton rbLocalRingtone;
    private LocalMusicAdapter localAdapter;
    private android.widget.ImageButton refreshButton;
    private TextView tvMusicCardTitle;
    /**
     * These two flags are set as a pair by playCurrentMusic and by the local onPrepared listener,
     * and are both cleared by releaseMediaPlayer. The time runnable, the binders and the attach
     * logic branch on them.
     */
    private boolean isLocalPlaybackActive = false;
    private boolean isSystemPlaybackActive = false;

    /**
     * 权限结果回调接口
     */
    public interface PermissionResultCallback {
        void onPermissionResult(boolean granted);
    }

    /**
     * 音频权限处理接口，由宿主实现并设置到MusicView
     */
    public interface AudioPermissionHandler {
        /**
         * The host runs the permission request and reports the result. On true,
         * loadAndSwitchToLocalAdapter posts a retry to the UI thread; on false it shows a toast
         * and checks the system radio button.
         */
        void requestAudioPermission(PermissionResultCallback callback);
    }

    /**
     * Built once when the class loads. The chain converts Han text to Latin, splits accented
     * letters, removes the nonspacing marks and recomposes, so the first character of the result
     * is a plain letter that getFirstLetterForSort can uppercase.
     */
    private static final Transliterator HAN_TO_LATIN = Transliterator.getInstance("Han-Latin; NFD; [:Nonspacing Mark:] Remove; NFC");

    /**
     * These asset paths are index-aligned with musicTitles, favoriteStatuses, systemDurationsMs
     * and systemDurationTexts. MusicAdapter positions and currentMusicIndex are indices into all
     * five.
     */
    private final List<String> musicAssetPaths = Arrays.asList(
            "sound/bgmusic1.mp3",
            "sound/bgmusic2.mp3",
            "sound/bgmusic3.mp3",
            "sound/bgmusic4.mp3",
            "sound/bgmusic5.mp3",
            "sound/bgmusic6.mp3",
            "sound/bgmusic7.mp3",
            "sound/bgmusic8.mp3",
            "sound/bgmusic9.mp3",
            "sound/bgmusic10.mp3"
    );

    /**
     * getItemCount returns this list's size. fullBind indexes favoriteStatuses, which has a fixed
     * length of 10, by the same position, so this list must not grow beyond that length.
     */
    private final List<String> musicTitles = Arrays.asList(
            "纯音乐一", "纯音乐二", "纯音乐三", 
            "纯音乐四", "纯音乐五", "纯音乐六", 
            "纯音乐七", "纯音乐八", "纯音乐九", 
            "纯音乐十"
    );

    // 静态MediaPlayer，用于在视图重建过程中保持音乐播放
    private static MediaPlayer staticMediaPlayer = null;
    /**
     * Static, so every MusicView instance shares it. It is clamped into range in init, persisted
     * by savePlaybackState and read back by restorePlaybackState.
     */
    private static int currentMusicIndex = 0;
    /**
     * Static and shared by both sources. Several places set it directly, and onAttachedToWindow
     * and restorePlaybackState re-read it from the static player.
     */
    private static boolean isPlaying = false;
    // 延迟异步加载系统铃声总时长缓存
    private static volatile boolean systemDurationsLoaded = false;
    private static volatile boolean systemDurationsLoading = false;
    /**
     * Indexed by system track. A slot stays 0 or "00:00" when its asset cannot be opened or
     * prepared.
     */
    private static int[] systemDurationsMs = new int[10];
    private static String[] systemDurationTexts = new String[10];
    /**
     * Per-instance alias of staticMediaPlayer. playCurrentMusic, the local toggle,
     * restorePlaybackState and onAttachedToWindow point it at the shared player, and
     * releaseMediaPlayer sets it to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Loaded from KEY_CURRENT_POSITION in restorePlaybackState. When a replay is pending, the
     * playback is sought to this position after restarting, if it is above zero.
     */
    private static int lastPlayPosition = 0;  // 记录最后播放位置
    private static final String PREFS_NAME = "MusicViewPrefs";
    private static final String KEY_CURRENT_MUSIC_INDEX = "current_music_index";
    private static final String KEY_IS_PLAYING = "is_playing";
    private static final String KEY_CURRENT_POSITION = "current_position";
    /**
     * Set when saved state says playback was on but no static player exists. The task posted by
     * restorePlaybackState clears it and replays, and onAttachedToWindow checks it as well.
     */
    private static boolean pendingRestore = false;
    // 收藏状态数组
    private boolean[] favoriteStatuses = new boolean[10];
    /**
     * Recomputed by saveFavoriteStatus and getNextMusicIndex. When it is false, fullBind clears
     * the heart's color filter.
     */
    private boolean hasFavorites = false;
    /**
     * The track index is appended to this prefix, so track 3 is stored as "favorites_3" in
     * MusicViewPrefs.
     */
    private static final String KEY_FAVORITES = "favorites_";

    // 全局标记，表示是否正在进行初始化
    private static boolean isInitializing = false;

    /**
     * Bound to the main looper, so the time runnable and every delayed UI change run on the UI
     * thread.
     */
    private Handler handler;

    /**
     * Built in init. Once posted, it keeps reposting itself until removeCallbacks is called.
     */
    private Runnable updateTimeRunnable;

    /**
     * All three constructors delegate to init. A MusicView is therefore fully wired, and may
     * already have selected a source, before any setter can run.
     */
    public MusicView(Context context) {
        super(context);
        init(context);
    }

    public MusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    /**
     * 设置音频权限处理器
     * @param handler 权限处理器
     */
    public void setAudioPermissionHandler(AudioPermissionHandler handler) {
        // init can already check the local radio button from the constructor, before this setter
        // runs. If permission is missing at that moment, the null-handler branch sends the view
        // back to the system list.
        this.audioPermissionHandler = handler;
    }

    /**
     * Static. The first MusicView built in the process skips restoring playback, and later
     * instances call restorePlaybackState.
     */
    private static boolean isFirstInit = true;

    /**
     * Passes text through ChineseScriptUtil with this view's context. Every toast and label string
     * in the view goes through it.
     */
    private String cs(String text) {
        return ChineseScriptUtil.convertText(getContext(), text);
    }

    /**
     * The order of steps matters. Views are inflated and found first. Cached durations and
     * favorites are loaded before the system adapter is created, so its first bind sees them. The
     * radio listener is registered before the saved choice is restored, so restoring fires the
     * listener and swaps the adapter. Saved playback is restored only on later inits.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.music_card_view, this, true);
        musicList = findViewById(R.id.musicList);
        noMusicText = findViewById(R.id.noMusicText);
        tvMusicCardTitle = findViewById(R.id.tvMusicCardTitle);
        rgRingtoneSource = findViewById(R.id.rgRingtoneSource);
        rbSystemRingtone = findViewById(R.id.rbSystemRingtone);
        rbLocalRingtone = findViewById(R.id.rbLocalRingtone);
        refreshButton = findViewById(R.id.refreshButton);
        // A failed GIF load is ignored, and the refresh button keeps whatever image the layout
        // gave it.
        try {
            com.bumptech.glide.Glide.with(this)
                    .asGif()
                    .load(R.drawable.ic_lflower)
                    .into(refreshButton);
        } catch (Exception ignored) {}
        
        handler = new Handler(Looper.getMainLooper());
        // Each pass refreshes only the playing row, by sending the "UPDATE_PLAYING_TIME" payload,
        // which the binders handle by rewriting just the time text. For example, if a pass at
        // t=1000 follows a refresh at t=800, the 200 ms gap is below 250, so nothing is refreshed.
        // The pass at t=1250 sees a 450 ms gap, so it refreshes and records the time.
        updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isMediaPlayerPlayingSafe()) {
                        long now = System.currentTimeMillis();
                        if (isScrolling) {
                        }
                        if (now - lastUpdateTime < MIN_UPDATE_INTERVAL || isScrolling) {
                        } else {
                            // The local source is checked first. Its row is whatever
                            // LocalMusicAdapter marks as playing, and nothing is sent while that
                            // is -1.
                            if (isLocalPlaybackActive && localAdapter != null) {
                                int pos = localAdapter.getCurrentPlayingPosition();
                                if (pos >= 0) {
                                    localAdapter.notifyItemChanged(pos, "UPDATE_PLAYING_TIME");
                                    lastUpdateTime = now;
                                }
                            } else if (isSystemPlaybackActive && adapter != null) {
                                if (currentMusicIndex >= 0) {
                                    adapter.notifyItemChanged(currentMusicIndex, "UPDATE_PLAYING_TIME");
                                    lastUpdateTime = now;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    com.renvoro.alarm.utils.LogUtils.INSTANCE.e(TAG, "updateTimeRunnable出错: " + e.getMessage(), e);
                }
                // The repost sits outside the try block, so an exception in one pass does not end
                // the loop. The loop also keeps reposting while playback is paused; only
                // removeCallbacks stops it.
                handler.postDelayed(this, isScrolling ? 500 : MIN_UPDATE_INTERVAL);
            }
        };

        // 初始化时检查音乐文件是否存在
        checkMusicFiles(context);

        // 读取已缓存的总时长
        try {
            // systemDurationsLoaded is static, so the cache is copied in only once per process.
            // adapter is still null at this point, so the notify is skipped; the adapter created
            // below binds with the copied texts.
            SharedPreferences durPrefs = context.getSharedPreferences(PREFS_NAME_DUR, Context.MODE_PRIVATE);
            boolean cachedAll = durPrefs.getBoolean("loaded", false);
            if (cachedAll && !systemDurationsLoaded) {
                for (int i = 0; i < systemDurationTexts.length; i++) {
                    String txt = durPrefs.getString("text_" + i, null);
                    int ms = durPrefs.getInt("ms_" + i, 0);
                    // A missing text defaults to "00:00" and a missing value to 0 ms.
                    systemDurationTexts[i] = txt != null ? txt : "00:00";
                    systemDurationsMs[i] = ms;
                }
                systemDurationsLoaded = true;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ignored) {}

        // 避免阻塞：延迟执行异步加载（主线程非阻塞）
        {
            // Math.max(600, 1200) gives 1200 ms. The loader is posted on the view, so it runs on
            // the UI thread and hands its work to the executor. It returns at once if the cache
            // above already set the loaded flag.
            long delay = 1200; // 默认延迟
            try {
                postDelayed(this::loadSystemDurationsAsync, Math.max(600, delay));
            } catch (Exception ignored) {
                postDelayed(this::loadSystemDurationsAsync, 1200);
            }
        }
        
        // 加载保存的收藏状态
        loadFavoriteStatuses(context);
        // 加载本地收藏集合
        localFavoriteUris = loadLocalFavoriteUris(context);

        // 检查是否有收藏的音乐
        for (boolean status : favoriteStatuses) {
            if (status) {
                hasFavorites = true;
                break;
            }
        }

        // Stable ids are the row positions, which is consistent because the system list never
        // changes order.
        musicList.setLayoutManager(new LinearLayoutManager(context));
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.alarm_item_divider);
        if (divider != null) {
            musicList.addItemDecoration(new AlarmItemDecoration(divider));
        }
        // Keeps twelve row views cached off screen, so scrolling back over them does not trigger a
        // rebind.
        musicList.setItemViewCacheSize(12); // 优化列表滑动性能
        adapter = new MusicAdapter();
        adapter.setHasStableIds(true);
        musicList.setAdapter(adapter);

        if (rgRingtoneSource != null) {
            // Each branch saves the shown source before swapping adapters. Because setChecked
            // calls elsewhere fire this listener too, those calls also persist the source.
            rgRingtoneSource.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rbSystemRingtone) {
                    saveRingtoneSource(getContext(), SOURCE_SYSTEM);
                    switchToSystemAdapter();
                    if (refreshButton != null) refreshButton.setVisibility(View.GONE);
                    // 切到系统铃声时：系统来源播放中则滚动到正在播放项
                    post(() -> {
                        if (isSystemPlaybackActive) {
                            scrollToCurrentMusic();
                        }
                    });
                } else if (checkedId == R.id.rbLocalRingtone) {
                    saveRingtoneSource(getContext(), SOURCE_LOCAL);
                    if (refreshButton != null) refreshButton.setVisibility(View.VISIBLE);
                    loadAndSwitchToLocalAdapter();
                    // 切换到本地铃声时，如果正在播放本地音乐，则立即定位到正在播放项
                    post(() -> {
                        if (isLocalPlaybackActive && localAdapter != null) {
                            int pos = localAdapter.getCurrentPlayingPosition();
                            if (pos >= 0) {
                                androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                                if (lm instanceof LinearLayoutManager) {
                                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                                } else {
                                    musicList.scrollToPosition(pos);
                                }
                            }
                        }
                    });
                }
            });
        }

        // 手动刷新防抖（3秒内多次点击仅触发一次）
        if (refreshButton != null) {
            // Clicks are measured with elapsedRealtime. With a click accepted at 10000 ms, one at
            // 12000 ms (2000 ms later) is ignored, and one at 13500 ms (3500 ms later) is
            // accepted. The toast appears before the background reload has finished.
            refreshButton.setOnClickListener(v -> {
                long now = android.os.SystemClock.elapsedRealtime();
                if (now - lastRefreshClickMs < REFRESH_DEBOUNCE_MS) {
                    return;
                }
                lastRefreshClickMs = now;
                Toast.makeText(getContext(), cs("已刷新音乐列表"), Toast.LENGTH_SHORT).show();
                forceRefreshLocalMusic();
            });
        }

        // 恢复上次单选源（避免默认又强制选中某个）
        String playbackSrc = null;
        // The playback source takes priority over the shown source. loadRingtoneSource returns
        // "system" when nothing is stored, so a fresh install ends up checking the system button.
        // A stored value other than the two known ones checks neither button.
        try { playbackSrc = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYBACK_SOURCE, null); } catch (Exception ignored) {}
        if (SOURCE_LOCAL.equals(playbackSrc)) {
            if (rbLocalRingtone != null) rbLocalRingtone.setChecked(true);
        } else if (SOURCE_SYSTEM.equals(playbackSrc)) {
            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
        } else {
            String src = loadRingtoneSource(getContext());
            if (SOURCE_LOCAL.equals(src)) {
                if (rbLocalRingtone != null) rbLocalRingtone.setChecked(true);
            } else if (SOURCE_SYSTEM.equals(src)) {
                if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
            }
        }

        // 确保索引有效
        if (currentMusicIndex < 0 || currentMusicIndex >= musicTitles.size()) {
            currentMusicIndex = 0;
        }
        
        // 首次初始化时不自动恢复播放，等待用户主动操作
        if (isFirstInit) {
            isPlaying = false;
            isFirstInit = false;
            pendingRestore = false;
        } else {
            restorePlaybackState(context);
        }

        // The isScrolling flag slows the time runnable down. When scrolling stops, the system row
        // at currentMusicIndex is fully rebound 100 ms later so its time text catches up.
        musicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    LogUtils.INSTANCE.d(TAG, "滚动停止");
                    // 滚动结束后立即更新当前播放项的时间显示
                    handler.postDelayed(() -> {
                        if (isPlaying && mediaPlayer != null) {
                            adapter.notifyItemChanged(currentMusicIndex);
                        }
                    }, 100);
                } else {
                    isScrolling = true;
                    LogUtils.INSTANCE.d(TAG, "开始滚动");
                }
            }
        });
        
        // 延迟设置列表高度
        post(() -> {
            try {
                int itemHeight = getResources().getDimensionPixelSize(R.dimen.recording_item_height);
                int visibleItems = 5;
                int totalHeight = itemHeight * visibleItems;
                
                ViewGroup.LayoutParams params = musicList.getLayoutParams();
                params.height = totalHeight;
                musicList.setLayoutParams(params);
                
                musicList.setVerticalScrollBarEnabled(false);
                musicList.setScrollbarFadingEnabled(true);
                musicList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "设置音乐列表高度失败", e);
            }
        });
    }

    // 停止任何播放并清空高亮/背景，避免不同来源叠加播放
    private void stopAnyPlaybackAndClearUI() {
        // releaseMediaPlayer does nothing when both player fields are null. The flag resets below
        // therefore still run when nothing was playing.
        try { releaseMediaPlayer(); } catch (Exception ignored) {}
        isPlaying = false;
        isLocalPlaybackActive = false;
        isSystemPlaybackActive = false;
        if (adapter != null) try { adapter.notifyDataSetChanged(); } catch (Exception ignored) {}
        // The old position is read before it is cleared, so the row that was highlighted is
        // rebound without its highlight.
        if (localAdapter != null) {
            int pos = localAdapter.getCurrentPlayingPosition();
            localAdapter.setCurrentPlayingPosition(-1);
            if (pos >= 0) try { localAdapter.notifyItemChanged(pos); } catch (Exception ignored) {}
        }
    }

    /**
     * A missing asset is logged and triggers its own toast, so three missing files show three
     * toasts. An exception from exists counts as missing.
     */
    private void checkMusicFiles(Context context) {
        try {
            for (String assetPath : musicAssetPaths) {
                boolean exists = false;
                try { exists = AssetDecryptor.INSTANCE.exists(context, assetPath); } catch (Exception ignored) {}
                if (!exists) {
                    LogUtils.INSTANCE.w(TAG, "警告: 音乐文件不存在: " + assetPath);
                    Toast.makeText(context, "警告: 部分音乐文件缺失", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "检查音乐文件时出错: " + e.getMessage(), e);
        }
    }

    /**
     * When nothing is saved, tracks 1 and 7 default to favorites and all others do not. The file
     * name here equals PREFS_NAME.
     */
    private void loadFavoriteStatuses(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MusicViewPrefs", Context.MODE_PRIVATE);
        for (int i = 0; i < favoriteStatuses.length; i++) {
            if (i == 1 || i == 7) {
                favoriteStatuses[i] = prefs.getBoolean(KEY_FAVORITES + i, true);
            } else {
                favoriteStatuses[i] = prefs.getBoolean(KEY_FAVORITES + i, false);
            }
        }
    }

    /**
     * The caller must flip favoriteStatuses before calling, because hasFavorites is recomputed
     * from the array rather than from the value passed in.
     */
    private void saveFavoriteStatus(Context context, int position, boolean isFavorite) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_FAVORITES + position, isFavorite);
        editor.apply();
        // 更新收藏状态标志
        boolean hasAnyFavorites = false;
        for (boolean status : favoriteStatuses) {
            if (status) {
                hasAnyFavorites = true;
                break;
            }
        }
        hasFavorites = hasAnyFavorites;
    }

    /**
     * There are four cases. If the local source is active, it is stopped and the clicked system
     * track starts. Clicking the current track while it plays pauses it. Clicking the current
     * track while it is stopped resumes it, or starts it if there is no player yet. Clicking any
     * other track starts that track. The clamp keeps the index in range; for example, position 12
     * with ten titles becomes 9.
     */
    private void togglePlay(int position) {
        try {
            LogUtils.INSTANCE.d(TAG, "togglePlay: 点击位置 " + position + " 当前索引 " + currentMusicIndex + " 是否播放 " + isPlaying + " MediaPlayer=" + (mediaPlayer != null));
            
            // 若当前为本地播放，点击系统项时应先切换为系统播放，并播放当前点击的歌曲
            if (isLocalPlaybackActive) {
                LogUtils.INSTANCE.d(TAG, "togglePlay: 当前为本地来源，切换到系统来源并播放所点歌曲");
                // Stops the local player and clears both highlights first, so the two sources
                // never play at the same time.
                stopAnyPlaybackAndClearUI();
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
                savePlaybackSource(getContext(), SOURCE_SYSTEM);
                currentMusicIndex = Math.max(0, Math.min(position, musicTitles.size() - 1));
                playCurrentMusic();
                savePlaybackState(getContext());
                return;
            }
            
            // 如果点击的是当前播放的音乐
            if (currentMusicIndex == position && isPlaying) {
                // 暂停当前音乐
                LogUtils.INSTANCE.d(TAG, "togglePlay: 暂停当前音乐");
                pauseMusic();
            } else if (currentMusicIndex == position && !isPlaying) {
                // 恢复播放当前音乐
                LogUtils.INSTANCE.d(TAG, "togglePlay: 恢复播放当前音乐");
                // 首次点击且MediaPlayer为null时直接播放
                if (mediaPlayer == null) {
                    LogUtils.INSTANCE.d(TAG, "togglePlay: 首次点击，MediaPlayer为null，直接播放新音乐");
                    playCurrentMusic();
                } else {
                    resumeMusic();
                }
            } else {
                // 播放新选择的歌曲
                LogUtils.INSTANCE.d(TAG, "togglePlay: 播放新选择的歌曲，位置: " + position);
                currentMusicIndex = position;
                playCurrentMusic();
            }
            // Runs after every branch except the local-to-system switch, which already saved its
            // state before returning.
            savePlaybackState(getContext());
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "togglePlay异常: " + e.getMessage(), e);
            Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless the player is actually playing. Otherwise it pauses, saves state, stops
     * the time loop and redraws the rows.
     */
    private void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
            savePlaybackState(getContext());
            handler.removeCallbacks(updateTimeRunnable);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the player has been released or reset, getDuration throws IllegalStateException; in that
     * case the track is started again from the beginning instead of resumed.
     */
    private void resumeMusic() {
        LogUtils.INSTANCE.d(TAG, "resumeMusic: 开始恢复播放，mediaPlayer=" + (mediaPlayer != null));
        
        if (mediaPlayer != null) {
            try {
                // 检查MediaPlayer状态
                boolean isValid = true;
                try {
                    // 尝试获取时长，如果状态无效会抛出IllegalStateException
                    mediaPlayer.getDuration();
                } catch (IllegalStateException e) {
                    isValid = false;
                    LogUtils.INSTANCE.e(TAG, "resumeMusic: MediaPlayer状态无效", e);
                }
                
                if (!isValid) {
                    LogUtils.INSTANCE.d(TAG, "resumeMusic: MediaPlayer状态无效，重新播放");
                    playCurrentMusic();
                    return;
                }
                
                // 直接开始播放，不需要prepare
                mediaPlayer.start();
                isPlaying = true;
                
                LogUtils.INSTANCE.d(TAG, "resumeMusic: 恢复播放成功");
                
                // 启动时间更新Runnable
                if (!isScrolling) {
                    handler.post(updateTimeRunnable);
                }
                
                adapter.notifyDataSetChanged();
                savePlaybackState(getContext());
            } catch (Exception e) {
                // 如果播放失败，尝试重新播放整个音乐
                LogUtils.INSTANCE.e(TAG, "resumeMusic失败: " + e.getMessage(), e);
                Toast.makeText(getContext(), cs("恢复播放失败，尝试重新播放"), Toast.LENGTH_SHORT).show();
                playCurrentMusic();
            }
        } else {
            // 如果mediaPlayer为null，尝试重新播放当前音乐
            LogUtils.INSTANCE.w(TAG, "resumeMusic: MediaPlayer为null，改为播放新音乐");
            playCurrentMusic();
        }
    }

    /**
     * The static player is reused after a reset; a new one is created only when resetting fails or
     * none exists. The decrypted asset file is set as the data source and prepared synchronously
     * on the UI thread before starting. The flags are then switched to the system source and any
     * local highlight is cleared. Any failure in that sequence shows a toast and releases the
     * player, which also clears the flags.
     */
    private void playCurrentMusic() {
        // 避免重复初始化
        if (isInitializing) {
            LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 正在初始化中，跳过");
            return;
        }
        
        // 添加整个方法的异常捕获
        try {
            isInitializing = true;
            LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始播放音乐");
            
            // An out-of-range index throws here, and the outer catch logs it and clears
            // isInitializing.
            String musicFilePath = musicAssetPaths.get(currentMusicIndex);
            
            // 如果静态MediaPlayer已经存在且正在播放其他音乐，先停止它
            if (staticMediaPlayer != null) {
                try {
                    if (staticMediaPlayer.isPlaying()) {
                        staticMediaPlayer.stop();
                    }
                    // reset puts the player back in its idle state, which is required before
                    // setDataSource can be called again.
                    staticMediaPlayer.reset();
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 重置静态MediaPlayer失败", e);
                    staticMediaPlayer.release();
                    staticMediaPlayer = null;
                }
            }
            
            // 如果静态MediaPlayer为null或被释放，创建新的
            if (staticMediaPlayer == null) {
                staticMediaPlayer = new MediaPlayer();
            }
            
            // 将实例变量指向静态MediaPlayer
            mediaPlayer = staticMediaPlayer;
            
            try {
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始打开音乐文件: " + musicFilePath);
                File musicFile = AssetDecryptor.INSTANCE.openFile(getContext(), musicFilePath);
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 成功打开音乐文件");
                
                // 设置监听器
                setupMediaPlayerListeners(musicFilePath);
                
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 开始设置数据源");
                mediaPlayer.setDataSource(musicFile.getAbsolutePath());
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 数据源设置成功，开始同步准备");
                mediaPlayer.prepare();
                mediaPlayer.start();
                isPlaying = true;
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
                savePlaybackSource(getContext(), SOURCE_SYSTEM);
                clearLocalPlayingUI();
                LogUtils.INSTANCE.d(TAG, "playCurrentMusic: 播放开始");
                // Posted so the highlight and the scroll run after the current call stack has
                // finished.
                post(() -> {
                    if (adapter != null) {
                        adapter.notifyItemChanged(currentMusicIndex);
                        try { scrollToCurrentMusic(); } catch (Exception ignored) {}
                    }
                });
                // 启动时间更新Runnable
                handler.removeCallbacks(updateTimeRunnable);
                handler.post(updateTimeRunnable);
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 播放失败: " + e.getMessage(), e);
                Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
                releaseMediaPlayer();
            } finally {
                isInitializing = false;
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "playCurrentMusic: 播放过程发生异常: " + e.getMessage(), e);
            isInitializing = false;
        }
    }
    
    /**
     * 设置MediaPlayer的监听器，包括准备完成、完成和错误处理
     * @param musicFilePath 音乐文件的资产路径
     */
    private void setupMediaPlayerListeners(String musicFilePath) {
        // Listeners are attached to the current mediaPlayer and capture the asset path, so the
        // error listener can rebuild the same track.
        if (mediaPlayer == null) return;
        
        // 设置准备完成监听器
        mediaPlayer.setOnPreparedListener(mp -> {
            try {
                LogUtils.INSTANCE.d(TAG, "onPrepared: MediaPlayer准备完成，开始播放");
                mp.seekTo(0);
                mp.start();
                isPlaying = true;
                LogUtils.INSTANCE.d(TAG, "onPrepared: 播放开始，设置isPlaying=true");
                
                // 启动时间更新Runnable
                if (!isScrolling) {
                    handler.post(updateTimeRunnable);
                    LogUtils.INSTANCE.d(TAG, "onPrepared: 启动更新播放时间的Handler");
                }
                
                // 通知适配器更新UI
                adapter.notifyDataSetChanged();
                LogUtils.INSTANCE.d(TAG, "onPrepared: 通知适配器更新UI");
                LogUtils.INSTANCE.d(TAG, "onPrepared: 准备完成，音乐正在播放: " + musicFilePath);
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "onPrepared: 播放准备完成后播放失败: " + e.getMessage(), e);
                Toast.makeText(getContext(), cs("播放失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        
        // The stale check compares the callback's player with the current field. After
        // releaseMediaPlayer has set that field to null or replaced it, late callbacks from the
        // old player return without acting.
        mediaPlayer.setOnCompletionListener(mp -> {
                LogUtils.INSTANCE.d(TAG, "onCompletion: 音乐播放完成");
                
                // 使用传入的MediaPlayer对象而不是实例变量，增加空指针防护
                if (mp == null || !mp.equals(mediaPlayer)) {
                    return; // 避免过时的回调处理
                }
                
                try {
                    // 根据收藏状态选择下一首
                    int nextIndex = getNextMusicIndex();
                    LogUtils.INSTANCE.d(TAG, "播放完成，下一首索引: " + nextIndex + "，当前索引: " + currentMusicIndex);
                    
                    if (nextIndex != currentMusicIndex) {
                        // 避免在回调中引起递归调用：延迟播放新音乐
                        handler.removeCallbacks(updateTimeRunnable);
                        
                        // 保存当前索引，在UI更新完成后再切换
                        final int oldIndex = currentMusicIndex;
                        isPlaying = false;
                        
                        // 延迟切换到新音乐，打破递归调用链
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // 先通知移除当前音乐的选中状态
                            adapter.notifyItemChanged(oldIndex);
                            
                            // 释放当前MediaPlayer资源
                            releaseMediaPlayer();
                            
                            // 更新索引并保存状态
                            currentMusicIndex = nextIndex;
                            savePlaybackState(getContext());
                            
                            // 播放新音乐
                            playCurrentMusic();
                            
                            // 通知新音乐开始播放
                            adapter.notifyItemChanged(currentMusicIndex);
                        });
                    } else {
                        // 如果下一首还是当前歌曲（例如只有一首歌），循环播放
                        try {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                            savePlaybackState(getContext());
                            adapter.notifyItemChanged(currentMusicIndex);
                        } catch (Exception e) {
                            LogUtils.INSTANCE.e(TAG, "重新播放当前歌曲失败: " + e.getMessage(), e);
                            // 如果重新播放失败，则完全重新创建MediaPlayer
                            new Handler(Looper.getMainLooper()).post(() -> {
                                playCurrentMusic();
                                savePlaybackState(getContext());
                            });
                        }
                    }
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "播放完成回调中发生错误: " + e.getMessage(), e);
                    
                    // 紧急恢复：尝试播放下一首，但不要递归
                    int nextIndex = (currentMusicIndex + 1) % musicTitles.size();
                    final int oldIndex = currentMusicIndex;
                    
                    isPlaying = false;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        adapter.notifyItemChanged(oldIndex);
                        currentMusicIndex = nextIndex;
                        savePlaybackState(getContext());
                        playCurrentMusic();
                    });
                }
        });
        
        // 设置错误监听器
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            LogUtils.INSTANCE.w(TAG, "onError: MediaPlayer错误: what=" + what + ", extra=" + extra);
            String errorMessage;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorMessage = "未知媒体错误(" + what + "," + extra + ")";
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    reinitializeMediaPlayer(musicFilePath);
                    return true;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorMessage = "媒体服务器故障(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorMessage = "不支持的媒体格式(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorMessage = "媒体格式错误(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorMessage = "媒体I/O错误(" + what + "," + extra + ")";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorMessage = "媒体操作超时(" + what + "," + extra + ")";
                    break;
                default:
                    errorMessage = "播放错误(" + what + "," + extra + ")";
                    break;
            }
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            releaseMediaPlayer();
            isPlaying = false;
            post(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
            return true;
        });
    }
    
    /**
     * 当MediaPlayer出错时重新初始化
     * @param musicFilePath 音乐文件的资产路径
     */
    private void reinitializeMediaPlayer(String musicFilePath) {
        try {
            LogUtils.INSTANCE.d(TAG, "reinitializeMediaPlayer: 尝试重新初始化MediaPlayer");
            releaseMediaPlayer();
            mediaPlayer = new MediaPlayer();
            staticMediaPlayer = mediaPlayer;
            setupMediaPlayerListeners(musicFilePath);
            
            File musicFile = AssetDecryptor.INSTANCE.openFile(getContext(), musicFilePath);
            mediaPlayer.setDataSource(musicFile.getAbsolutePath());
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mediaPlayer.prepare();
            mediaPlayer.start();
            
            isPlaying = true;
            isSystemPlaybackActive = true;
            adapter.notifyDataSetChanged();
            
            if (!isScrolling) {
                handler.post(updateTimeRunnable);
            }
            
            LogUtils.INSTANCE.d(TAG, "reinitializeMediaPlayer: 重新初始化成功");
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "reinitializeMediaPlayer: 重新初始化失败: " + e.getMessage(), e);
            isPlaying = false;
            releaseMediaPlayer();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both fields are set to null before the objects are torn down, so callbacks that fire during
     * teardown see no current player. Each of stop, reset and release is wrapped on its own, so
     * one failure does not skip the others. The finally block resets the flags and highlights, but
     * only runs when at least one player existed.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null || staticMediaPlayer != null) {
            MediaPlayer temp = mediaPlayer;
            MediaPlayer static_temp = staticMediaPlayer;
            
            try {
                // 首先将实例变量和静态变量都设为null，防止回调循环引用
                mediaPlayer = null;
                staticMediaPlayer = null;
                
                // 防止在回调中再次引发空指针，使用局部变量引用对象
                if (temp != null) {
                    try { if (temp.isPlaying()) temp.stop(); } catch (Exception ignored) {}
                    try { temp.reset(); } catch (Exception ignored) {}
                    try { temp.release(); } catch (Exception ignored) {}
                }
                
                // The static reference is released separately only when it is a different object,
                // which avoids releasing one player twice.
                if (static_temp != null && static_temp != temp) {
                    try { if (static_temp.isPlaying()) static_temp.stop(); } catch (Exception ignored) {}
                    try { static_temp.reset(); } catch (Exception ignored) {}
                    try { static_temp.release(); } catch (Exception ignored) {}
                }
                
                LogUtils.INSTANCE.d(TAG, "releaseMediaPlayer: MediaPlayer资源已释放");
            } catch (Exception e) {
                LogUtils.INSTANCE.e(TAG, "releaseMediaPlayer: 释放MediaPlayer资源失败", e);
            } finally {
                isPlaying = false;
                isLocalPlaybackActive = false;
                isSystemPlaybackActive = false;
                handler.removeCallbacks(updateTimeRunnable);
                if (adapter != null) try { adapter.notifyDataSetChanged(); } catch (Exception ignored) {}
                if (localAdapter != null) try { localAdapter.setCurrentPlayingPosition(-1); } catch (Exception ignored) {}
            }
        }
    }

    // --- Lifecycle control API ---
    public void pauseUpdate() {
        // Pause only UI progress updates without touching audio
        handler.removeCallbacks(updateTimeRunnable);
    }

    /**
     * Removing before posting keeps a single loop running even if this is called several times.
     */
    public void resumeUpdate() {
        // Resume UI updates if audio is currently playing via this view
        if (isPlaying && mediaPlayer != null) {
            handler.removeCallbacks(updateTimeRunnable);
            handler.post(updateTimeRunnable);
        }
    }

    /**
     * Pauses through pauseMusic, so it does nothing when nothing is playing. The player and its
     * static reference are kept so playback can resume.
     */
    public void stopMusic() {
        // Only stop audio; keep static state so we can resume later
        pauseMusic();
    }

    /**
     * Same as release(true).
     */
    public void release() {
        // Full release including audio playback
        release(true);
    }

    /**
     * With false, only the time loop stops. With true, both players are stopped, reset and
     * released, then isPlaying is cleared. Unlike releaseMediaPlayer, the source flags, adapters
     * and saved state are left unchanged.
     */
    public void release(boolean stopPlayback) {
        // Always clear callbacks; release MediaPlayer and global static state only when stopPlayback is true
        handler.removeCallbacks(updateTimeRunnable);
        if (!stopPlayback) return;
        try {
            if (mediaPlayer != null) {
                try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Exception ignored) {}
                try { mediaPlayer.reset(); } catch (Exception ignored) {}
                try { mediaPlayer.release(); } catch (Exception ignored) {}
            }
            if (staticMediaPlayer != null && staticMediaPlayer != mediaPlayer) {
                try { if (staticMediaPlayer.isPlaying()) staticMediaPlayer.stop(); } catch (Exception ignored) {}
                try { staticMediaPlayer.reset(); } catch (Exception ignored) {}
                try { staticMediaPlayer.release(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        mediaPlayer = null;
        staticMediaPlayer = null;
        isPlaying = false;
    }

    // 全局强制停止入口
    public static void stopGlobalPlayback() {
        // Static, so it can be called with no view present. Only the static player and isPlaying
        // are cleared; each view's mediaPlayer field and source flags are left as they are.
        try {
            if (staticMediaPlayer != null) {
                try { if (staticMediaPlayer.isPlaying()) staticMediaPlayer.stop(); } catch (Exception ignored) {}
                try { staticMediaPlayer.reset(); } catch (Exception ignored) {}
                try { staticMediaPlayer.release(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        staticMediaPlayer = null;
        isPlaying = false;
    }

    public static boolean isGlobalMusicPlaying() {
        try {
            // A released or reset player can throw from isPlaying, and any exception is reported
            // as not playing.
            return staticMediaPlayer != null && staticMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resync order: a pending replay runs first, then the flags are restored from the saved
     * playback source, then the field is pointed back at the static player. After that the list is
     * scrolled, completion listeners are rebound to this instance's adapters, finished system
     * tracks are advanced, and the radio button is aligned with the active source.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingRestore) {
            restorePlaybackState(getContext());
        }
        // 根据当前播放来源恢复标志
        try {
            // If no playback source is stored, both flags keep their current values.
            String src = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYBACK_SOURCE, null);
            if (SOURCE_SYSTEM.equals(src)) {
                isSystemPlaybackActive = true;
                isLocalPlaybackActive = false;
            } else if (SOURCE_LOCAL.equals(src)) {
                isLocalPlaybackActive = true;
                isSystemPlaybackActive = false;
            }
            // 若源为本地但 localAdapter 还没准备好，主动加载，便于后续滚动定位
            if (SOURCE_LOCAL.equals(src)) {
                // If the local list has not been loaded yet, this loads it, and the scroll and
                // highlight happen after the load. If it is loaded and audio is playing, the row
                // is found directly from the last saved URI.
                if (localAdapter == null || cachedLocalMusic == null) {
                    loadAndSwitchToLocalAdapter();
                } else {
                    if (isPlaying) {
                        ensureLocalPlayingPositionFromPrefs();
                    }
                }
            }
        } catch (Exception ignored) {}
        // restore sync of UI with static player
        if (staticMediaPlayer != null) {
            // Reattaching the shared player lets this view show and control audio that started in
            // an earlier instance.
            mediaPlayer = staticMediaPlayer;
            try { isPlaying = mediaPlayer.isPlaying(); } catch (Exception ignored) {}
            if (isPlaying && !isScrolling) handler.post(updateTimeRunnable);
            if (isSystemPlaybackActive && adapter != null) {
                adapter.notifyDataSetChanged();
            } else if (isLocalPlaybackActive && localAdapter != null) {
                ensureLocalPlayingPositionFromPrefs();
                localAdapter.notifyDataSetChanged();
            }
        }
        // 立即执行一次滚动定位：播放中->定位到播放项；未播放->定位到第一个红心项
        post(() -> {
            try {
                if (isSystemPlaybackActive && adapter != null) {
                    if (isPlaying) {
                        scrollToCurrentMusic();
                    } else {
                        int first = getFirstSystemFavoriteIndex();
                        if (first >= 0) {
                            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(first, 0);
                            } else {
                                musicList.scrollToPosition(first);
                            }
                        }
                    }
                } else if (isLocalPlaybackActive && localAdapter != null) {
                    if (isPlaying) {
                        int pos = localAdapter.getCurrentPlayingPosition();
                        if (pos >= 0) {
                            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                            } else {
                                musicList.scrollToPosition(pos);
                            }
                        } else {
                            ensureLocalPlayingPositionFromPrefs();
                        }
                    } else {
                        // 非播放状态：本地适配器应定位到第一个红心项
                        if (cachedLocalMusic != null) {
                            int targetPos = -1;
                            for (int i = 0; i < cachedLocalMusic.size(); i++) {
                                LocalMusicItem it = cachedLocalMusic.get(i);
                                if (it != null && it.isFavorite) { targetPos = i; break; }
                            }
                            if (targetPos >= 0) {
                                androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                                if (lm instanceof LinearLayoutManager) {
                                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(targetPos, 0);
                                } else {
                                    musicList.scrollToPosition(targetPos);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        });

        // 切回/重开页面时，确保本地播放的完成回调重新绑定到最新的 localAdapter
        rebindLocalCompletionListenerIfNeeded();
        // 切回/重开页面时，确保系统播放的完成回调重新绑定到最新的 adapter
        rebindSystemCompletionListenerIfNeeded();
        // 校正系统播放状态：已播放完毕则播放下一首，否则刷新UI
        ensureSystemPlaybackStateAfterResume();
        // 若当前正在播放，确保单选按钮对应到当前来源
        try {
            // setChecked fires the radio listener, which saves the shown source and swaps the
            // adapter to match the active playback source.
            if (rbLocalRingtone != null && rbSystemRingtone != null) {
                if (isLocalPlaybackActive && !rbLocalRingtone.isChecked()) {
                    rbLocalRingtone.setChecked(true);
                } else if (isSystemPlaybackActive && !rbSystemRingtone.isChecked()) {
                    rbSystemRingtone.setChecked(true);
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDetachedFromWindow() {
        // State is saved and the time loop stopped, but audio keeps playing, so a later view can
        // pick it up from the static player.
        savePlaybackState(getContext());
        // Only remove callbacks; DO NOT release audio during view detach
        super.onDetachedFromWindow();
        handler.removeCallbacks(updateTimeRunnable);
    }

    // 获取下一首索引（循环）
    private int getNextMusicIndex() {
        // Returns -1 only when the title list is empty. It also refreshes hasFavorites as a side
        // effect. When favorites exist, only favorites are chosen: from a favorite it moves to the
        // next favorite with wraparound, and from any other track it goes to the first favorite.
        if (musicTitles.isEmpty()) return -1;
        
        // 收集系统列表中被收藏的索引
        List<Integer> favIdx = new ArrayList<>();
        for (int i = 0; i < favoriteStatuses.length && i < musicTitles.size(); i++) {
            if (favoriteStatuses[i]) favIdx.add(i);
        }
        // For example, favorites at {1, 7}: from 1 it returns 7, from 7 it returns 1, and from 4
        // it returns 1. With no favorites, from 4 it returns 5.
        hasFavorites = !favIdx.isEmpty();
        
        // 始终使用收藏音乐循环播放，即使当前音乐不在收藏列表中
        if (hasFavorites) {
            int n = favIdx.size();
            
            // 如果当前索引有效且在收藏列表中，找到下一首
            if (currentMusicIndex >= 0 && currentMusicIndex < musicTitles.size() && favoriteStatuses[currentMusicIndex]) {
                int pos = -1;
                for (int i = 0; i < n; i++) {
                    if (favIdx.get(i) == currentMusicIndex) { 
                        pos = i; 
                        break; 
                    }
                }
                
                if (pos == -1) {
                    // 当前索引不在收藏列表中，从第一首开始
                    return favIdx.get(0);
                } else {
                    // 在收藏列表中，找到下一首
                    int nextPos = (pos + 1) % n;
                    return favIdx.get(nextPos);
                }
            } else {
                // 当前音乐不在收藏列表或无效，始终从收藏列表第一首开始播放
                // 这确保了如果有收藏音乐，只播放收藏的音乐
                return favIdx.get(0);
            }
        } else {
            // 无收藏音乐：顺序播放
            return (currentMusicIndex + 1) % musicTitles.size();
        }
    }

    /**
     * The position is saved only while playing. After a pause, the previously saved position stays
     * in preferences.
     */
    private void savePlaybackState(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_CURRENT_MUSIC_INDEX, currentMusicIndex);
            editor.putBoolean(KEY_IS_PLAYING, isPlaying);
            
            if (mediaPlayer != null && isPlaying) {
                editor.putInt(KEY_CURRENT_POSITION, mediaPlayer.getCurrentPosition());
            }
            
            editor.apply();
            LogUtils.INSTANCE.d(TAG, "保存播放状态: index=" + currentMusicIndex + ", isPlaying=" + isPlaying);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "保存播放状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * For example, a saved index of 3, a playing flag of true, a position of 45000 and no static
     * player leads to a posted task that plays track 3 and seeks to 45 s. If a static player
     * exists, the view attaches to it and the saved position is not applied.
     */
    private void restorePlaybackState(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            currentMusicIndex = prefs.getInt(KEY_CURRENT_MUSIC_INDEX, 0);
            boolean wasPlaying = prefs.getBoolean(KEY_IS_PLAYING, false);
            lastPlayPosition = prefs.getInt(KEY_CURRENT_POSITION, 0);
            
            // 页面恢复时滚动到正在播放的歌曲（即使页面不可见）
            post(() -> {
                // The cast relies on init having installed a LinearLayoutManager.
                if (musicList != null && musicList.getLayoutManager() != null) {
                    ((androidx.recyclerview.widget.LinearLayoutManager) musicList.getLayoutManager())
                        .scrollToPositionWithOffset(Math.max(0, currentMusicIndex), 0);
                }
            });
            
            // 如果有静态MediaPlayer在播放，直接使用
            if (staticMediaPlayer != null) {
                mediaPlayer = staticMediaPlayer;
                // The live player state replaces the saved flag, so a paused player is shown as
                // paused.
                isPlaying = mediaPlayer.isPlaying();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (isPlaying && !isScrolling) {
                    handler.post(updateTimeRunnable);
                }
                return;
            }
            
            // 否则，如果之前正在播放，则标记需要恢复
            if (wasPlaying) {
                pendingRestore = true;
                post(() -> {
                    if (pendingRestore) {
                        pendingRestore = false;
                        playCurrentMusic();
                        if (mediaPlayer != null && lastPlayPosition > 0) {
                            mediaPlayer.seekTo(lastPlayPosition);
                        }
                    }
                });
            } else {
                // 即使不播放也更新UI以正确显示播放状态
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            LogUtils.INSTANCE.d(TAG, "恢复播放状态: index=" + currentMusicIndex + ", wasPlaying=" + wasPlaying + ", position=" + lastPlayPosition);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "恢复播放状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * Posted, so it scrolls to the value of currentMusicIndex at the time the post runs, not at
     * the time of the call.
     */
    private void scrollToCurrentMusic() {
        if (musicList != null && musicList.getLayoutManager() != null) {
            post(() -> {
                ((androidx.recyclerview.widget.LinearLayoutManager) musicList.getLayoutManager())
                    .scrollToPositionWithOffset(Math.max(0, currentMusicIndex), 0);
            });
        }
    }

    /**
     * Public wrappers that let the host save and restore the system playback state outside the
     * attach/detach cycle.
     */
    public void saveState() {
        savePlaybackState(getContext());
    }

    public void restoreState() {
        restorePlaybackState(getContext());
    }

    /**
     * Rows map one to one to musicTitles, and the item id is the position. Row state comes from
     * the view's static index and flags, so any change to them needs a notify.
     */
    private class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music, parent, false);
            return new MusicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MusicViewHolder holder, int position) {
            onBindViewHolder(holder, position, null);
        }

        @Override
        public void onBindViewHolder(@NonNull MusicViewHolder holder, int position, List<Object> payloads) {
            if (payloads != null && !payloads.isEmpty()) {
                for (Object p : payloads) {
                    // A payload update applies only to the system row that is playing. Any other
                    // payload falls through to a full bind.
                    if ("UPDATE_PLAYING_TIME".equals(p) && position == currentMusicIndex && isPlaying && isSystemPlaybackActive) {
                        updatePlayingTime(holder);
                        return;
                    }
                }
            }
            // payload不存在或条件不足时进行完整绑定
            try { holder.musicName.setSelected(true); } catch (Exception ignored) {}
            fullBind(holder, position);
        }

        /**
         * Formats the current position and duration as mm:ss/mm:ss. For example, 75300 ms of
         * 200000 ms gives 01:15/03:20. A player in an invalid state throws, and the error is
         * logged.
         */
        private void updatePlayingTime(MusicViewHolder holder) {
            if (mediaPlayer != null && isPlaying && isSystemPlaybackActive) {
                try {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();
                    int minutes = currentPosition / (60 * 1000);
                    int seconds = (currentPosition % (60 * 1000)) / 1000;
                    int totalMinutes = duration / (60 * 1000);
                    int totalSeconds = (duration % (60 * 1000)) / 1000;
                    holder.durationText.setText(String.format("%02d:%02d/%02d:%02d", minutes, seconds, totalMinutes, totalSeconds));
                } catch (Exception e) {
                    LogUtils.INSTANCE.e(TAG, "更新播放时间异常: " + e.getMessage(), e);
                }
            }
        }

        /**
         * There are three row states: playing (pause icon, playing background, live time), current
         * but paused, and any other row. The last two use the favorite or plain background and
         * show the cached total duration, or a placeholder until durations load.
         */
        private void fullBind(MusicViewHolder holder, int position) {
            // 设置音乐标题（风格化）
            com.renvoro.alarm.util.ChineseScriptUtil.setStyledText(holder.musicName, getContext(), musicTitles.get(position));
            // 更新收藏按钮状态
            holder.updateLikeButtonState(position);
            boolean isCurrentPlaying = (position == currentMusicIndex);
            if (isCurrentPlaying) {
                if (isPlaying && isSystemPlaybackActive) {
                    holder.playButton.setImageResource(R.drawable.ic_pause);
                    holder.itemView.setBackgroundResource(R.drawable.playing_music_background);
                    holder.durationText.setVisibility(View.VISIBLE);
                    // 播放中图标颜色
                    holder.musicIcon.setColorFilter(0xFFDC18B8);
                    updatePlayingTime(holder);
                } else {
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    // 若为收藏项，恢复收藏背景和颜色
                    if (favoriteStatuses[position]) {
                        holder.itemView.setBackgroundResource(R.drawable.favorite_music_background);
                        holder.musicIcon.setColorFilter(0xFFFFD700); // 金色
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.list_item_background);
                        holder.musicIcon.clearColorFilter(); // 恢复默认颜色
                    }
                    holder.durationText.setVisibility(View.VISIBLE);
                    // The length check keeps a row index beyond the duration arrays from throwing.
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--"));
                    }
                }
            } else {
                if (favoriteStatuses[position]) {
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    holder.itemView.setBackgroundResource(R.drawable.favorite_music_background);
                    holder.durationText.setVisibility(View.VISIBLE);
                    // 为收藏项设置金色图标
                    holder.musicIcon.setColorFilter(0xFFFFD700); // 金色
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--"));
                    }
                } else {
                    holder.playButton.setImageResource(R.drawable.ic_play);
                    holder.itemView.setBackgroundResource(R.drawable.list_item_background);
                    holder.durationText.setVisibility(View.VISIBLE);
                    // 清除特殊颜色，恢复默认
                    holder.musicIcon.clearColorFilter();
                    if (systemDurationsLoaded && position < systemDurationTexts.length) {
                        holder.durationText.setText(systemDurationTexts[position]);
                    } else {
                        holder.durationText.setText(cs("总时长--:--"));
                    }
                }
            }
            // Repeats the heart setup from updateLikeButtonState. When hasFavorites is false, the
            // heart's tint is cleared.
            if (hasFavorites && favoriteStatuses[position]) {
                holder.likeButton.setImageResource(R.drawable.ic_heart_filled);
                holder.likeButton.setColorFilter(0xFFFF4D4D);
            } else {
                holder.likeButton.clearColorFilter();
            }
        }

        @Override
        public int getItemCount() {
            return musicTitles.size();
        }

        /**
         * Click positions come from getBindingAdapterPosition. NO_POSITION, which occurs while a
         * row is being removed or rebound, is ignored.
         */
        class MusicViewHolder extends RecyclerView.ViewHolder {
            final TextView musicName;
            final ImageView musicIcon;
            final ImageButton playButton;
            final ImageButton likeButton;
            final TextView durationText;

            MusicViewHolder(View itemView) {
                super(itemView);
                musicName = itemView.findViewById(R.id.tvMusicName);
                try { musicName.setSelected(true); } catch (Exception ignored) {}
                musicIcon = itemView.findViewById(R.id.ivMusicIcon);
                playButton = itemView.findViewById(R.id.ibPlayMusic);
                likeButton = itemView.findViewById(R.id.ibLikeMusic);
                durationText = itemView.findViewById(R.id.tvMusicDuration);

                playButton.setOnClickListener(v -> {
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        togglePlay(position);
                    }
                });

                // Flips the array before saving, so saveFavoriteStatus computes hasFavorites from
                // the new value. Only this row's heart and background are redrawn, not the whole
                // list.
                likeButton.setOnClickListener(v -> {
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        favoriteStatuses[position] = !favoriteStatuses[position];
                        saveFavoriteStatus(getContext(), position, favoriteStatuses[position]);
                        updateLikeButtonState(position);
                        updateItemBackgroundColor(position);

                        String raw = favoriteStatuses[position]
                                ? "已将《" + musicTitles.get(position) + "》加入收藏"
                                : "已将《" + musicTitles.get(position) + "》移出收藏";
                        String toast = cs(raw);
                        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            void updateLikeButtonState(int position) {
                likeButton.setImageResource(favoriteStatuses[position] ?
                        R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
                if (favoriteStatuses[position]) {
                    likeButton.setColorFilter(0xFFFF4D4D);
                } else {
                    likeButton.clearColorFilter();
                }
            }

            /**
             * The playing state takes priority over the favorite state. A favorite row that is
             * playing keeps the playing background.
             */
            void updateItemBackgroundColor(int position) {
                boolean isCurrentPlaying = (position == currentMusicIndex);
                
                // 更新背景和图标颜色
                if (isCurrentPlaying && isPlaying && isSystemPlaybackActive) {
                    // 当前正在播放
                    itemView.setBackgroundResource(R.drawable.playing_music_background);
                    musicIcon.setColorFilter(0xFFDC18B8);
                } else if (favoriteStatuses[position]) {
                    // 收藏状态
                    itemView.setBackgroundResource(R.drawable.favorite_music_background);
                    musicIcon.setColorFilter(0xFFFFD700); // 金色
                } else {
                    // 默认状态
                    itemView.setBackgroundResource(R.drawable.list_item_background);
                    musicIcon.clearColorFilter(); // 恢复默认颜色
                }
            }
        }
    }

    // 检查读取音频的权限（Android 13 及以上）
    private boolean hasAudioReadPermission(Context ctx) {
        // Below API level 33 the storage read permission is checked instead.
        if (Build.VERSION.SDK_INT >= 33) {
            // READ_MEDIA_AUDIO exists only from API 33 onward, which is why the SDK check decides
            // which permission is tested.
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The adapter is created only when missing. When not playing, the list scrolls to the first
     * system favorite; if there is none, the list stays where it was.
     */
    private void switchToSystemAdapter() {
        try {
            if (adapter == null) {
                adapter = new MusicAdapter();
                adapter.setHasStableIds(true);
            }
            musicList.setAdapter(adapter);
            noMusicText.setVisibility(View.GONE);
            // 未播放时滚动到第一个系统红心项
            if (!isPlaying) {
                int firstSys = getFirstSystemFavoriteIndex();
                if (firstSys >= 0) {
                    try {
                        androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                        if (lm instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) lm).scrollToPositionWithOffset(firstSys, 0);
                        } else {
                            musicList.scrollToPosition(firstSys);
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "切换系统铃声适配器失败", e);
        }
    }

    private void saveRingtoneSource(Context ctx, String source) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_RINGTONE_SOURCE, source).apply();
        } catch (Exception ignored) {}
    }

    private String loadRingtoneSource(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to the system source when nothing is stored or preferences cannot be read.
            return prefs.getString(KEY_RINGTONE_SOURCE, SOURCE_SYSTEM);
        } catch (Exception e) {
            return SOURCE_SYSTEM;
        }
    }

    /**
     * Without permission, it asks the host or falls back to the system source. A cached list is
     * applied at once. Otherwise the list is queried on the executor and applied on the UI thread,
     * with isLoadingLocalMusic blocking a second load while one is running.
     */
    private void loadAndSwitchToLocalAdapter() {
        try {
            if (!hasAudioReadPermission(getContext())) {
                // 若未授予，使用授权接口
                if (audioPermissionHandler != null) {
                    // A granted result posts the retry, so it runs on the UI thread. Re-checking
                    // the local button fires the listener, which calls this method again along
                    // with the direct call.
                    audioPermissionHandler.requestAudioPermission(granted -> {
                        if (granted) {
                            post(() -> {
                                if (rbLocalRingtone != null) rbLocalRingtone.setChecked(true);
                                loadAndSwitchToLocalAdapter();
                            });
                        } else {
                            Toast.makeText(getContext(), cs("需要读取音频权限才能访问本地铃声"), Toast.LENGTH_SHORT).show();
                            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
                            saveRingtoneSource(getContext(), SOURCE_SYSTEM);
                        }
                    });
                } else {
                    // 后备方案：提示并回退到系统
                    Toast.makeText(getContext(), cs("需要读取音频权限才能访问本地铃声"), Toast.LENGTH_SHORT).show();
                    if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
                    saveRingtoneSource(getContext(), SOURCE_SYSTEM);
                }
                return;
            }
            // 已有已加载数据则直接应用
            if (cachedLocalMusic != null) {
                applyLocalMusicList(cachedLocalMusic);
                return;
            }
            // 首次加载
            if (isLoadingLocalMusic) return; // 防重入
            isLoadingLocalMusic = true;
            // The single-thread executor runs this after any pending duration load, because both
            // share it.
            backgroundExecutor.execute(() -> {
                List<LocalMusicItem> list = queryLocalAudio();
                cachedLocalMusic = list;
                lastLocalMusicLoadMs = System.currentTimeMillis();
                hasEverLoadedLocalMusic = true;
                post(() -> {
                    isLoadingLocalMusic = false;
                    applyLocalMusicList(list);
                });
            });
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "加载本地铃声失败", e);
            Toast.makeText(getContext(), cs("加载本地铃声失败"), Toast.LENGTH_SHORT).show();
            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
            saveRingtoneSource(getContext(), SOURCE_SYSTEM);
        }
    }

    // 背景执行器与本地缓存
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the executor thread assigns it and the UI thread reads it. The same list
     * object is passed to the adapter.
     */
    private volatile List<LocalMusicItem> cachedLocalMusic = null;
    private volatile long lastLocalMusicLoadMs = 0L;
    private static final long LOCAL_MUSIC_CACHE_TTL_MS = 5 * 60 * 1000L; // 5分钟缓存
    private volatile boolean isLoadingLocalMusic = false;
    private boolean hasEverLoadedLocalMusic = false;
    private long lastRefreshClickMs = 0L;
    private static final long REFRESH_DEBOUNCE_MS = 3000L;

    // 强制刷新本地音乐（受3秒防抖控制）
    private void forceRefreshLocalMusic() {
        // Unlike loadAndSwitchToLocalAdapter, it does not ask for permission and it ignores the
        // cached list, always querying again. A refresh already running makes it return without
        // effect.
        if (!hasAudioReadPermission(getContext())) {
            Toast.makeText(getContext(), cs("需要读取音频权限才能访问本地铃声"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isLoadingLocalMusic) return;
        isLoadingLocalMusic = true;
        backgroundExecutor.execute(() -> {
            List<LocalMusicItem> list = queryLocalAudio();
            cachedLocalMusic = list;
            lastLocalMusicLoadMs = System.currentTimeMillis();
            hasEverLoadedLocalMusic = true;
            post(() -> {
                isLoadingLocalMusic = false;
                applyLocalMusicList(list);
            });
        });
    }

    /**
     * Returns a copy, because a set returned by getStringSet must not be modified in place.
     */
    private Set<String> loadLocalFavoriteUris(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> set = prefs.getStringSet(KEY_LOCAL_FAVORITES_SET, null);
            if (set == null) return new HashSet<>();
            return new HashSet<>(set);
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    /**
     * A new set is stored each time, so the preferences store never holds the same object that
     * localFavoriteUris keeps changing.
     */
    private void saveLocalFavoriteUris(Context ctx, Set<String> set) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putStringSet(KEY_LOCAL_FAVORITES_SET, new HashSet<>(set)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * An empty or null list shows the empty message and a toast, then checks the system button,
     * which fires the listener and swaps to the system adapter. Otherwise the local adapter is
     * created or given the new data and attached. The list then scrolls to the playing row or to
     * the first favorite.
     */
    private void applyLocalMusicList(List<LocalMusicItem> list) {
        if (list == null || list.isEmpty()) {
            noMusicText.setVisibility(View.VISIBLE);
            noMusicText.setText(cs("该设备上无任何歌曲"));
            Toast.makeText(getContext(), cs("该设备上无任何歌曲"), Toast.LENGTH_SHORT).show();
            if (rbSystemRingtone != null) rbSystemRingtone.setChecked(true);
            return;
        }
        noMusicText.setVisibility(View.GONE);
        if (localAdapter == null) {
            localAdapter = new LocalMusicAdapter(list);
            musicList.setAdapter(localAdapter);
        } else {
            localAdapter.setData(list);
            if (musicList.getAdapter() != localAdapter) {
                musicList.setAdapter(localAdapter);
            }
        }

        // 根据上次播放记录滚动到当前播放项；若未播放/无记录，则滚动到第一个红心项
        try {
            SharedPreferences p = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastUri = p.getString(KEY_LOCAL_LAST_URI, null);
            int pos = -1;
            // The playing row is looked up only while local playback is on. Its saved URI is
            // matched against the new list, since the row index can change after a refresh.
            if (isLocalPlaybackActive && isPlaying && lastUri != null) {
                for (int i = 0; i < list.size(); i++) {
                    LocalMusicItem it = list.get(i);
                    if (lastUri.equals(it.uri.toString())) { pos = i; break; }
                }
            }
            if (pos >= 0) {
                final int targetPos = pos;
                post(() -> {
                    try {
                        androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                        if (lm instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) lm).scrollToPositionWithOffset(targetPos, 0);
                        } else {
                            musicList.scrollToPosition(targetPos);
                        }
                        localAdapter.setCurrentPlayingPosition(targetPos);
                    } catch (Exception ignored) {}
                });
            } else if (!isPlaying || isSystemPlaybackActive) {
                // 未播放或不是本地来源：滚动到第一个红心项
                int first = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) != null && list.get(i).isFavorite) { first = i; break; }
                }
                if (first >= 0) {
                    final int firstPos = first;
                    post(() -> {
                        try {
                            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) lm).scrollToPositionWithOffset(firstPos, 0);
                            } else {
                                musicList.scrollToPosition(firstPos);
                            }
                            localAdapter.setCurrentPlayingPosition(-1);
                        } catch (Exception ignored) {}
                    });
                }
            }
        } catch (Exception ignored) {}

        // 适配器刷新后，重新绑定完成回调，确保本地音乐播放完成触发 playNextFromCurrent
        rebindLocalCompletionListenerIfNeeded();
    }

    /**
     * Replaces the completion listener with one that posts playNextFromCurrent to the main looper,
     * so a finished local track advances this view's current local adapter.
     */
    private void rebindLocalCompletionListenerIfNeeded() {
        try {
            if (isLocalPlaybackActive && mediaPlayer != null && localAdapter != null) {
                mediaPlayer.setOnCompletionListener(mp -> new Handler(Looper.getMainLooper()).post(() -> {
                    try { if (localAdapter != null) localAdapter.playNextFromCurrent(); } catch (Exception ignored) {}
                }));
            }
        } catch (Exception ignored) {}
    }

    // 仅在处于系统播放会话时重绑系统适配器的完成回调，确保下一首自动播放
    private void rebindSystemCompletionListenerIfNeeded() {
        // The listener installed here behaves like the system completion listener in
        // setupMediaPlayerListeners, except that the next track is always played through a posted
        // release and replay, never by looping in place.
        try {
            if (isSystemPlaybackActive && mediaPlayer != null && adapter != null) {
                mediaPlayer.setOnCompletionListener(mp -> {
                    LogUtils.INSTANCE.d(TAG, "onCompletion(rebind): 系统音乐播放完成");
                    // 忽略过时的回调
                    if (mp == null || !mp.equals(mediaPlayer)) {
                        return;
                    }
                    try {
                        // 计算下一首索引
                        int nextIndex = getNextMusicIndex();
                        final int oldIndex = currentMusicIndex;
                        // 停止计时
                        handler.removeCallbacks(updateTimeRunnable);
                        isPlaying = false;
                        // 延迟切歌避免递归
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try { adapter.notifyItemChanged(oldIndex); } catch (Exception ignored) {}
                            releaseMediaPlayer();
                            currentMusicIndex = nextIndex;
                            savePlaybackState(getContext());
                            playCurrentMusic();
                            try { adapter.notifyItemChanged(currentMusicIndex); } catch (Exception ignored) {}
                        });
                    } catch (Exception e) {
                        LogUtils.INSTANCE.e(TAG, "系统音乐完成回调处理失败", e);
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    // 在页面重新附着时，确保系统播放的状态一致：若已播放完毕则立即播放下一首，否则刷新UI
    private void ensureSystemPlaybackStateAfterResume() {
        // If the player is not playing and its position is within 400 ms of the end, the track
        // counts as finished. For example, with a duration of 180000 ms, any position of at least
        // 179600 ms counts as finished and advances to the next track; a zero duration never does.
        try {
            if (!isSystemPlaybackActive) return;
            if (staticMediaPlayer == null && mediaPlayer == null) return;
            // 若实例变量为空，尝试指向 staticMediaPlayer
            if (mediaPlayer == null) mediaPlayer = staticMediaPlayer;
            boolean actuallyPlaying = isMediaPlayerPlayingSafe();
            int pos = 0, dur = 0;
            try { pos = mediaPlayer.getCurrentPosition(); dur = mediaPlayer.getDuration(); } catch (Exception ignored) {}
            // 若不是播放中且已接近/达到总时长，则视为播放完成，立即播放下一首
            if (!actuallyPlaying && dur > 0 && pos >= Math.max(0, dur - 400)) {
                int nextIndex = getNextMusicIndex();
                final int oldIndex = currentMusicIndex;
                isPlaying = false;
                handler.removeCallbacks(updateTimeRunnable);
                post(() -> {
                    try { if (adapter != null) adapter.notifyItemChanged(oldIndex); } catch (Exception ignored) {}
                    releaseMediaPlayer();
                    currentMusicIndex = nextIndex;
                    savePlaybackState(getContext());
                    playCurrentMusic();
                    try { if (adapter != null) adapter.notifyItemChanged(currentMusicIndex); } catch (Exception ignored) {}
                });
            } else {
                // 状态有效：刷新UI与计时器
                try { if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception ignored) {}
                if (actuallyPlaying && !isScrolling) {
                    handler.removeCallbacks(updateTimeRunnable);
                    handler.post(updateTimeRunnable);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Queries external MediaStore audio filtered by duration and MIME type, then builds display
     * strings. Sizes use integer division: 2048 bytes gives "2 KB" and 3500000 bytes gives "3 MB".
     * A failure is logged and returns whatever rows were read so far.
     */
    private List<LocalMusicItem> queryLocalAudio() {
        List<LocalMusicItem> result = new ArrayList<>();
        try {
            String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE
            };
            // 仅选择时长在范围内且为指定格式的音频
            String selection = MediaStore.Audio.Media.DURATION + ">=? AND " +
                    MediaStore.Audio.Media.DURATION + "<=? AND (" +
                    MediaStore.Audio.Media.MIME_TYPE + " LIKE ? OR " +
                    MediaStore.Audio.Media.MIME_TYPE + " LIKE ? OR " +
                    MediaStore.Audio.Media.MIME_TYPE + " LIKE ?)";
            // The duration bounds are 5000 ms and 600000 ms, both inclusive. LIKE matches the
            // whole MIME type string; only the WAV pattern has a wildcard, so audio/mpeg,
            // audio/midi and WAV types such as audio/wav and audio/x-wav are returned.
            String[] selectionArgs = new String[]{
                    String.valueOf(5_000),       // 至少5秒
                    String.valueOf(10 * 60_000), // 至多10分钟
                    "audio/mpeg",
                    "audio/%wav",
                    "audio/midi"
            };
            String sortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";

            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            );
            if (cursor != null) {
                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idCol);
                    String name = cursor.getString(nameCol);
                    int durationMs = cursor.getInt(durCol);
                    int sizeBytes = cursor.getInt(sizeCol);
                    String mime = cursor.getString(mimeCol);
                    // The row's content URI is the external audio collection URI with the row id
                    // appended. This string is the key for favorites and for KEY_LOCAL_LAST_URI.
                    Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                    // A duration of 200000 ms becomes "03:20", with minutes and seconds both
                    // truncated.
                    String durationText = String.format(java.util.Locale.getDefault(), "%02d:%02d",
                            durationMs / 60000,
                            (durationMs % 60000) / 1000);
                    String sizeText;
                    if (sizeBytes < 1024) sizeText = sizeBytes + " B";
                    else if (sizeBytes < 1024 * 1024) sizeText = (sizeBytes / 1024) + " KB";
                    else sizeText = (sizeBytes / (1024 * 1024)) + " MB";

                    String sortKey = getFirstLetterForSort(name);
                    boolean fav = localFavoriteUris.contains(uri.toString());
                    result.add(new LocalMusicItem(uri, name, durationText, sizeText, mime, sortKey, fav));
                }
                cursor.close();
            }

            // 中文排序：优先按拼音首字母（A-Z），再按汉字名称（中文规则）
            java.text.Collator cn = java.text.Collator.getInstance(java.util.Locale.CHINA);
            // 先按名称，再按拼音分组
            result.sort((a, b) -> cn.compare(a.name, b.name));
            // The final order is by first letter and then by Chinese collation of the name. String
            // comparison puts "#" before "A" because '#' has a lower char value than 'A'.
            result.sort((a, b) -> {
                int c = a.firstLetter.compareTo(b.firstLetter);
                if (c != 0) return c;
                return cn.compare(a.name, b.name);
            });
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "查询本地音频失败", e);
        }
        return result;
    }

    // 中文拼音首字母（A-Z）
    private String getFirstLetterForSort(String filename) {
        // Strips the last extension only when the dot is not the first character, so ".mp3" stays
        // ".mp3" and gives "#". A character in U+4E00..U+9FA5 is transliterated and its first
        // letter uppercased, so "你" gives "ni" and then "N". Any other letter is uppercased
        // directly, so "song.mp3" gives "S". Digits and symbols give "#".
        if (filename == null || filename.isEmpty()) return "#";
        // 去扩展名
        String name = filename;
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        if (name.isEmpty()) return "#";
        char ch = name.charAt(0);
        if (ch >= '\u4e00' && ch <= '\u9fa5') {
            try {
                String fullPinyin = HAN_TO_LATIN.transliterate(String.valueOf(ch));
                if (fullPinyin != null && !fullPinyin.isEmpty()) {
                    char letter = fullPinyin.charAt(0);
                    if (Character.isLetter(letter)) {
                        return String.valueOf(Character.toUpperCase(letter));
                    }
                }
            } catch (Throwable ignored) {}
            return "#";
        } else if (Character.isLetter(ch)) {
            return String.valueOf(Character.toUpperCase(ch));
        }
        return "#";
    }

    // 清除本地音频的播放状态
    private void clearLocalPlayingUI() {
        // Only clears the highlight; the audio player is left untouched.
        try {
            if (localAdapter != null) {
                int pos = localAdapter.getCurrentPlayingPosition();
                if (pos >= 0) localAdapter.setCurrentPlayingPosition(-1);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Set by the scroll listener in init. The time runnable, the resume paths and the attach logic
     * check it to hold back refreshes during scrolling.
     */
    private boolean isScrolling = false;
    /**
     * A released or invalid player can throw from isPlaying, and any exception is reported as not
     * playing.
     */
    private boolean isMediaPlayerPlayingSafe() { try { return mediaPlayer != null && mediaPlayer.isPlaying(); } catch (IllegalStateException e) { return false; } catch (Exception e) { return false; } }
    private boolean isMediaPlayerValid() { try { return mediaPlayer != null && mediaPlayer.getDuration() >= 0; } catch (IllegalStateException e) { return false; } catch (Exception e) { return false; } }

    // 异步加载系统铃声总时长，避免首次进入播放音乐时临时显示 00:00
    private void loadSystemDurationsAsync() {
        // Each asset is decrypted and prepared in a temporary player that is always released. A
        // failure records 0 ms and "00:00", so 200000 ms gives "03:20" while a broken asset shows
        // "00:00". The results are saved under PREFS_NAME_DUR and then the system rows are redrawn
        // on the UI thread.
        if (systemDurationsLoading || systemDurationsLoaded) return;
        systemDurationsLoading = true;
        backgroundExecutor.execute(() -> {
            try {
                for (int i = 0; i < musicAssetPaths.size(); i++) {
                    String asset = musicAssetPaths.get(i);
                    int durationMs = 0;
                    MediaPlayer tmp = null;
                    try {
                        File f = AssetDecryptor.INSTANCE.openFile(getContext(), asset);
                        tmp = new MediaPlayer();
                        tmp.setDataSource(f.getAbsolutePath());
                        tmp.prepare();
                        durationMs = tmp.getDuration();
                    } catch (Exception ignored) {
                        durationMs = 0;
                    } finally {
                        if (tmp != null) { try { tmp.release(); } catch (Exception ignored) {} }
                    }
                    systemDurationsMs[i] = durationMs;
                    int minutes = durationMs / (60 * 1000);
                    int seconds = (durationMs % (60 * 1000)) / 1000;
                    systemDurationTexts[i] = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                }
                systemDurationsLoaded = true;
                // 持久化结果（避免下次进入音乐页仍显示临时总时长）
                try {
                    SharedPreferences durPrefs = getContext().getSharedPreferences(PREFS_NAME_DUR, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = durPrefs.edit();
                    ed.putBoolean("loaded", true);
                    for (int i = 0; i < systemDurationTexts.length; i++) {
                        ed.putString("text_" + i, systemDurationTexts[i] != null ? systemDurationTexts[i] : "00:00");
                        ed.putInt("ms_" + i, systemDurationsMs[i]);
                    }
                    ed.apply();
                } catch (Exception ignored) {}
                post(() -> {
                    if (adapter != null) adapter.notifyDataSetChanged();
                });
            } finally {
                // Cleared in the finally block, so an unexpected exception does not leave the
                // loader locked for the rest of the process.
                systemDurationsLoading = false;
            }
        });
    }

    // 刷新所有本地化文案
    public void refreshLocalizedDisplay() {
        // Re-applies the styled labels and redraws both adapters, so row text goes through cs
        // again. The empty-list text is chosen by whether that label is currently shown.
        try {
            Context ctx = getContext();
            if (ctx == null) return;
            if (tvMusicCardTitle != null) { com.renvoro.alarm.util.ChineseScriptUtil.setStyledText(tvMusicCardTitle, ctx, "音乐播放器"); }
            if (rbSystemRingtone != null) { com.renvoro.alarm.util.ChineseScriptUtil.setStyledText(rbSystemRingtone, ctx, "系统音乐"); }
            if (rbLocalRingtone != null) { com.renvoro.alarm.util.ChineseScriptUtil.setStyledText(rbLocalRingtone, ctx, "本地音乐"); }
            if (refreshButton != null) { refreshButton.setContentDescription(cs("刷新本地音乐")); }
            if (noMusicText != null) {
                if (noMusicText.getVisibility() == View.VISIBLE) {
                    noMusicText.setText(cs("该设备上无任何歌曲"));
                } else {
                    com.renvoro.alarm.util.ChineseScriptUtil.setStyledText(noMusicText, ctx, "暂无可用音乐");
                }
            }
            if (adapter != null) adapter.notifyDataSetChanged();
            if (localAdapter != null) localAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {}
    }

    // 保存当前播放来源（系统/本地）
    private void savePlaybackSource(Context ctx, String source) {
        // Records the source that owns the player. init and onAttachedToWindow read it to choose
        // the radio button and restore the flags.
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_PLAYBACK_SOURCE, source).apply();
        } catch (Exception ignored) {}
    }

    // 根据最后保存的 URI 在当前列表中定位正在播放项，避免切页后丢失高亮
    private void ensureLocalPlayingPositionFromPrefs() {
        try {
            if (localAdapter == null) return;
            List<LocalMusicItem> list = localAdapter.musicList;
        } catch (Exception ignored) {}
        // The saved URI is looked up in cachedLocalMusic, limited by the adapter's item count. A
        // match sets the highlight and scrolls to it; no match leaves both unchanged.
        try {
            if (localAdapter == null) return;
            int count = localAdapter.getItemCount();
            SharedPreferences p = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastUri = p.getString(KEY_LOCAL_LAST_URI, null);
            if (lastUri == null) return;
            int pos = -1;
            for (int i = 0; i < count; i++) {
                // 在缓存数据源中查找上次播放的URI
                if (cachedLocalMusic != null && i < cachedLocalMusic.size()) {
                    if (lastUri.equals(cachedLocalMusic.get(i).uri.toString())) { pos = i; break; }
                }
            }
            if (pos >= 0) {
                localAdapter.setCurrentPlayingPosition(pos);
                androidx.recyclerview.widget.RecyclerView.LayoutManager lm = musicList.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                } else {
                    musicList.scrollToPosition(pos);
                }
            }
        } catch (Exception ignored) {}
    }

    // 获取第一个收藏项的位置
    private int getFirstSystemFavoriteIndex() {
        // Returns -1 when no system track is a favorite, and callers skip the scroll in that case.
        try {
            for (int i = 0; i < favoriteStatuses.length && i < musicTitles.size(); i++) {
                if (favoriteStatuses[i]) return i;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    // 本地音乐适配器和数据类实现
    private static class LocalMusicItem {
        final Uri uri;
        final String name;
        final String duration;
        final String size;
        final String mimeType;
        final String firstLetter;
        /**
         * The only mutable field. toggleFavorite flips it, and queryLocalAudio sets it from
         * localFavoriteUris when the list is built.
         */
        boolean isFavorite;

        LocalMusicItem(Uri uri, String name, String duration, String size, String mimeType, String firstLetter, boolean isFavorite) {
            this.uri = uri;
            this.name = name;
            this.duration = duration;
            this.size = size;
            this.mimeType = mimeType;
            this.firstLetter = firstLetter;
            this.isFavorite = isFavorite;
        }
    }

    /**
     * Holds the row list and the playing row index, where -1 means no row. It plays through the
     * outer view's shared player fields and flags.
     */
    private class LocalMusicAdapter extends RecyclerView.Adapter<LocalMusicAdapter.ViewHolder> {
        private List<LocalMusicItem> musicList;
        private int currentPlayingPosition = -1;

        LocalMusicAdapter(List<LocalMusicItem> initial) {
            this.musicList = initial;
        }

        /**
         * A null argument becomes an empty list, so getItemCount and binding never see null.
         */
        void setData(List<LocalMusicItem> data) {
            this.musicList = data != null ? data : new ArrayList<>();
            notifyDataSetChanged();
        }

        /**
         * Rebinds both the previous row and the new row, so the old highlight is cleared and the
         * new one drawn.
         */
        void setCurrentPlayingPosition(int position) {
            int old = currentPlayingPosition;
            currentPlayingPosition = position;
            if (old != -1) notifyItemChanged(old);
            if (position != -1) notifyItemChanged(position);
        }

        int getCurrentPlayingPosition() { return currentPlayingPosition; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder h, int position) {
            onBindViewHolder(h, position, null);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder h, int position, List<Object> payloads) {
            LocalMusicItem item = musicList.get(position);
            try { h.nameTextView.setSelected(true); } catch (Exception ignored) {}
            if (payloads != null && !payloads.isEmpty()) {
                for (Object p : payloads) {
                    // The payload path rewrites only the time text, and only for the playing row
                    // while the player is really playing. Otherwise the row gets a full bind.
                    if ("UPDATE_PLAYING_TIME".equals(p) && isLocalPlaybackActive && position == currentPlayingPosition && isMediaPlayerPlayingSafe()) {
                        int pos = 0, dur = 0;
                        try { pos = mediaPlayer.getCurrentPosition(); dur = mediaPlayer.getDuration(); } catch (Exception ignored) {}
                        h.durationTextView.setText(String.format(Locale.getDefault(), "%02d:%02d/%02d:%02d", pos / 60000, (pos % 60000) / 1000, dur / 60000, (dur % 60000) / 1000));
                        return;
                    }
                }
                // 降级为完整绑定
            }
            h.nameTextView.setText(item.name);
            h.durationTextView.setVisibility(View.VISIBLE);
            // nameTextView样式由布局统一控制
            boolean isPlayingThis = isLocalPlaybackActive && position == currentPlayingPosition && mediaPlayer != null;
            boolean actuallyPlaying = isPlayingThis && isMediaPlayerPlayingSafe();
            if (actuallyPlaying) {
                int pos = 0, dur = 0;
                try { pos = mediaPlayer.getCurrentPosition(); dur = mediaPlayer.getDuration(); } catch (Exception ignored) {}
                h.durationTextView.setText(String.format(Locale.getDefault(), "%02d:%02d/%02d:%02d", pos / 60000, (pos % 60000) / 1000, dur / 60000, (dur % 60000) / 1000));
                h.playButton.setImageResource(R.drawable.ic_pause);
                // 当前播放项使用播放背景色
                h.itemView.setBackgroundResource(R.drawable.playing_music_background);
            } else {
                h.durationTextView.setText(item.duration);
                h.playButton.setImageResource(R.drawable.ic_play);
                // 未播放状态：收藏使用收藏背景，非收藏保持默认
                if (item.isFavorite) {
                    h.itemView.setBackgroundResource(R.drawable.favorite_music_background);
                } else {
                    h.itemView.setBackgroundResource(R.drawable.list_item_background);
                }
            }

            if (item.isFavorite) {
                h.favoriteButton.setImageResource(R.drawable.ic_heart_filled);
                h.favoriteButton.setColorFilter(0xFFFF4D4D);
            } else {
                h.favoriteButton.setImageResource(R.drawable.ic_heart_outline);
                h.favoriteButton.clearColorFilter();
            }
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        private void select(int position) {
            if (position == -1) return;
            int old = currentPlayingPosition;
            currentPlayingPosition = position;
            if (old != -1) notifyItemChanged(old);
            notifyItemChanged(position);
        }

        /**
         * Flips the item, updates and saves the URI set, redraws the row and shows a toast naming
         * the track.
         */
        private void toggleFavorite(int position) {
            if (position == -1) return;
            LocalMusicItem item = musicList.get(position);
            item.isFavorite = !item.isFavorite;
            String uri = item.uri.toString();
            if (item.isFavorite) {
                localFavoriteUris.add(uri);
            } else {
                localFavoriteUris.remove(uri);
            }
            saveLocalFavoriteUris(getContext(), localFavoriteUris);
            // 同步缓存，保证滚动定位与未播放来源时滚动到红心项能正确生效
            try {
                // When the adapter holds the same list object as cachedLocalMusic, which the load
                // paths arrange, the flip above has already changed the cached item. This step
                // covers a list that differs, matching by URI.
                if (cachedLocalMusic != null && position >= 0 && position < cachedLocalMusic.size()) {
                    LocalMusicItem cachedItem = cachedLocalMusic.get(position);
                    if (cachedItem != null && uri.equals(cachedItem.uri.toString())) {
                        cachedItem.isFavorite = item.isFavorite;
                    }
                }
            } catch (Exception ignored) {}
            notifyItemChanged(position);
            String raw = item.isFavorite ? ("已将《" + item.name + "》加入收藏") : ("已将《" + item.name + "》移出收藏");
            String msg = cs(raw);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows nothing and plays nothing when the ButtonClickChecker check returns true.
         * Otherwise, tapping the playing local row pauses or resumes it. Any other row, or any tap
         * while the system source is active, stops current playback and prepares a new player for
         * the tapped URI asynchronously.
         */
        private void toggle(int position) {
            if (position == -1) return;
            try {
                boolean denied = ButtonClickChecker.checkAndShowPaymentDialog(getContext(), ButtonClickChecker.ButtonType.MUSIC_PLAYER);
                if (denied) return;
                // 本地来源为独立播放：如果当前是系统播放，先停止系统
                if (isSystemPlaybackActive) {
                    LogUtils.INSTANCE.d(TAG, "Local toggle: 当前为系统来源，切换到本地来源并播放所点歌曲");
                    stopAnyPlaybackAndClearUI();
                    int oldLocal = currentPlayingPosition;
                    currentPlayingPosition = -1;
                    if (oldLocal >= 0) try { notifyItemChanged(oldLocal); } catch (Exception ignored) {}
                }
                // After a switch from the system source, mediaPlayer is null at this point, so
                // this check fails and a new player is built.
                if (position == currentPlayingPosition && mediaPlayer != null && isLocalPlaybackActive) {
                    // 读取当前实际播放状态
                    boolean wasPlaying = isMediaPlayerPlayingSafe();
                    if (wasPlaying) {
                        mediaPlayer.pause();
                        isPlaying = false;
                    } else {
                        mediaPlayer.start();
                        isPlaying = true;
                    }
                    notifyItemChanged(position);
                } else {
                    // 切歌：停止系统或旧本地并清空UI
                    stopAnyPlaybackAndClearUI();
                    LocalMusicItem item = musicList.get(position);
                    // A new player replaces the static one. The old one was already released by
                    // stopAnyPlaybackAndClearUI.
                    mediaPlayer = new MediaPlayer();
                    staticMediaPlayer = mediaPlayer;
                    mediaPlayer.setDataSource(getContext(), item.uri);
                    // The highlight, flags, saved source, last URI and scroll are all set only
                    // once preparation succeeds. Until then the tapped row looks idle.
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mp.start();
                        int old = currentPlayingPosition;
                        setCurrentPlayingPosition(position);
                        isPlaying = true;
                        isLocalPlaybackActive = true;
                        isSystemPlaybackActive = false;
                        savePlaybackSource(getContext(), SOURCE_LOCAL);
                        if (!isScrolling) handler.post(updateTimeRunnable);
                        try {
                            SharedPreferences p = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            p.edit().putString(KEY_LOCAL_LAST_URI, item.uri.toString()).apply();
                        } catch (Exception ignored) {}
                        if (adapter != null) adapter.notifyDataSetChanged();
                        // 打开音乐时立即滚动到播放项
                        try {
                            post(() -> {
                                try {
                                    androidx.recyclerview.widget.RecyclerView.LayoutManager lm = MusicView.this.musicList.getLayoutManager();
                                    if (lm instanceof LinearLayoutManager) {
                                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
                                    } else {
                                        MusicView.this.musicList.scrollToPosition(position);
                                    }
                                } catch (Exception ignored) {}
                            });
                        } catch (Exception ignored) {}
                    });
                    mediaPlayer.setOnCompletionListener(mp -> playNextFromCurrent());
                    // Preparation runs off the UI thread, unlike the synchronous prepare used for
                    // system tracks. A bad URI is reported through the toast in the catch block.
                    mediaPlayer.prepareAsync();
                }
            } catch (Exception e) {
                String msgRaw = e.getMessage();
                if (msgRaw == null || msgRaw.trim().isEmpty()) msgRaw = e.getClass().getSimpleName();
                Toast.makeText(getContext(), cs("播放失败: ") + msgRaw, Toast.LENGTH_SHORT).show();
            }
        }

        // 计算本地播放的下一首索引，受收藏影响
        private int getNextLocalIndex(int fromIndex) {
            // For example, with favorites at rows [2, 5, 9]: from 9 it returns 2, from 5 it
            // returns 9, and from 4 it returns 2. With no favorites in six rows, from 5 it returns
            // 0. It returns -1 only when the list is empty.
            if (musicList.isEmpty()) return -1;
            // 收集收藏索引
            List<Integer> fav = new ArrayList<>();
            for (int i = 0; i < musicList.size(); i++) {
                if (musicList.get(i).isFavorite) fav.add(i);
            }
            if (!fav.isEmpty()) {
                int n = fav.size();
                // 若当前已在收藏中，则按循环取下一个
                if (musicList.get(fromIndex).isFavorite) {
                    int pos = -1;
                    for (int i = 0; i < n; i++) {
                        if (fav.get(i) == fromIndex) { pos = i; break; }
                    }
                    if (pos == -1) return fav.get(0);
                    int next = (pos + 1) % n;
                    return fav.get(next);
                } else {
                    return fav.get(0); // 当前不是收藏，则从第一首收藏播放
                }
            }
            // 无收藏：顺序循环
            return (fromIndex + 1) % musicList.size();
        }

        private void stop() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Exception ignored) {}
                mediaPlayer = null;
                staticMediaPlayer = null;
                isPlaying = false;
            }
            int old = currentPlayingPosition;
            currentPlayingPosition = -1;
            if (old != -1) notifyItemChanged(old);
        }

        /**
         * With no marked row it computes the next track as if starting from row 0. The marked row
         * is cleared before calling toggle, so toggle takes its new-track path rather than its
         * pause/resume path. The scroll then runs straight after toggle returns.
         */
        void playNextFromCurrent() {
            int current = currentPlayingPosition;
            int next = getNextLocalIndex(current >= 0 ? current : 0);
            if (next == -1) {
                // 无下一首，统一停止并清理所有高亮
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { stopAnyPlaybackAndClearUI(); } catch (Exception ignored) {}
                    try { if (current >= 0) notifyItemChanged(current); } catch (Exception ignored) {}
                });
                return;
            }
            final int old = currentPlayingPosition;
            isPlaying = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (old >= 0) try { notifyItemChanged(old); } catch (Exception ignored) {}
                // 清除旧的高亮并开始播放下一首
                currentPlayingPosition = -1;
                toggle(next);
                // 确保滚动到新播放项
                try {
                    androidx.recyclerview.widget.RecyclerView.LayoutManager lm = MusicView.this.musicList.getLayoutManager();
                    if (lm instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(next, 0);
                    } else {
                        MusicView.this.musicList.scrollToPosition(next);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Both buttons resolve their row with getBindingAdapterPosition and ignore NO_POSITION, so
         * a tap on a row being rebound does nothing.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView nameTextView;
            final TextView durationTextView;
            final ImageButton playButton;
            final ImageButton favoriteButton;

            ViewHolder(View itemView) {
                super(itemView);
                nameTextView = itemView.findViewById(R.id.tvMusicName);
                try { nameTextView.setSelected(true); } catch (Exception ignored) {}
                durationTextView = itemView.findViewById(R.id.tvMusicDuration);
                playButton = itemView.findViewById(R.id.ibPlayMusic);
                favoriteButton = itemView.findViewById(R.id.ibLikeMusic);

                favoriteButton.setOnClickListener(v -> {
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) toggleFavorite(pos);
                });

                playButton.setOnClickListener(v -> {
                    int pos = getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) toggle(pos);
                });
            }
        }
    }
}
