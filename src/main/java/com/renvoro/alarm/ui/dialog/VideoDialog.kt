/*
 * Shows a dialog that plays the app's bundled alarm video at 70% of the screen width, with heights
 * scaled to the video's aspect ratio. On creation it sizes the window, points the VideoView at the
 * raw resource, and shows the first frame in a cover image while the player prepares. The prepared
 * callback stores the MediaPlayer, resizes the VideoView, and either lets a tap made before
 * preparation play on or leaves the play icon showing. Taps on the overlay or the video toggle
 * play and pause through the shared isPlaying flag, and watchFirstFrame fades the cover out once
 * rendering starts. Completion and the close button both end in dismiss, which stops playback and
 * drops the player and view references.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.VideoView
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.PaymentManager

/**
 * 视频播放弹窗
 */
class VideoDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {
    private var videoView: VideoView? = null
    private var closeBtn: ImageView? = null
    private var playOverlay: ImageView? = null
    private var coverView: ImageView? = null
    /**
     * Set by toggle and cleared on error, on pause and on prepare. The prepared listener reads it
     * to detect a tap made before the first prepare.
     */
    private var isPlaying: Boolean = false
    /**
     * Stays null until the first prepare. Once set, it lets toggle attach the first-frame watcher
     * and lets dismiss detach completion before stopping.
     */
    private var preparedPlayer: MediaPlayer? = null

    private val paymentManager = PaymentManager.getInstance(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_video_player)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        window?.let { win ->
            win.setGravity(Gravity.CENTER)
            // 固定弹框宽度为屏幕 70%，高度自适应（wrap_content）
            val lp = WindowManager.LayoutParams()
            // Copying the current attributes keeps the theme's other window settings, and only the
            // width and height are overridden. For example, a 1080-pixel-wide screen gives a
            // 756-pixel dialog.
            lp.copyFrom(win.attributes)
            lp.width = (context.resources.displayMetrics.widthPixels * 0.7).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            win.attributes = lp
            win.setBackgroundDrawableResource(android.R.color.transparent)
        }

        videoView = findViewById(R.id.video_view)
        playOverlay = findViewById(R.id.iv_play_overlay)
        closeBtn = findViewById(R.id.iv_close)
        coverView = findViewById(R.id.iv_cover)

        // 预先将 VideoView 宽度设置为屏幕宽度的 70%，准备播放时根据实际宽高比计算高度
        try {
            // Only the width is set here, because the height waits until the video size is known.
            // If this fails, the layout keeps its own size.
            val params = videoView?.layoutParams
            if (params != null) {
                val screenWidth = context.resources.displayMetrics.widthPixels
                params.width = (screenWidth * 0.7).toInt()
                videoView?.layoutParams = params
            }
        } catch (_: Exception) { }

        // The one URI built from the package name and raw resource id serves both VideoView and
        // MediaMetadataRetriever.
        val uri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alarm)
        videoView?.setVideoURI(uri)

        // 在 Dialog 刚打开时显示视频首帧作为默认封面（与窗口宽度同步调整高度）
        try {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(context, uri)
            val firstFrame = mmr.getFrameAtTime(0)
            // Metadata sizes are preferred. If either is missing or not a number, the bitmap's own
            // size is used.
            val metaW = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val metaH = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            mmr.release()

            if (firstFrame != null) {
                coverView?.setImageBitmap(firstFrame)

                val screenWidth = context.resources.displayMetrics.widthPixels
                val targetWidth = (screenWidth * 0.7f).toInt()
                val vw = metaW ?: firstFrame.width
                val vh = metaH ?: firstFrame.height
                if (vw > 0 && vh > 0) {
                    // For a 1920×1080 video on a 1080-pixel screen, targetWidth is 756 and
                    // targetHeight is 756 × 1080 / 1920 = 425.25, truncated to 425.
                    val targetHeight = (targetWidth * vh.toFloat() / vw).toInt()
                    coverView?.layoutParams?.let { clp ->
                        clp.width = targetWidth
                        clp.height = targetHeight
                        coverView?.layoutParams = clp
                    }
                }

                // The cover is shown only when a frame was obtained; otherwise it keeps the
                // layout's visibility.
                coverView?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // 提取帧失败时忽略错误，保留原有布局
        }

        // 在首次 prepared 时，根据视频原始宽高按弹框宽度等比缩放容器（不循环播放）
        videoView?.setOnPreparedListener { mp ->
            // Only a tap made before the first prepare has already asked VideoView to start.
            val startsOnItsOwn = isPlaying && preparedPlayer == null
            // preparedPlayer being null just before this assignment is what marks the first
            // prepare. Storing the player now lets later toggles hook watchFirstFrame.
            preparedPlayer = mp
            // Without looping, playback ends and the completion listener dismisses the dialog.
            mp.isLooping = false

            try {
                val screenWidth = context.resources.displayMetrics.widthPixels
                val targetWidth = (screenWidth * 0.7f).toInt()

                val videoW = mp.videoWidth
                val videoH = mp.videoHeight
                if (videoW > 0 && videoH > 0) {
                    // This uses the same width and truncation as the cover, so the video and its
                    // cover come out the same size.
                    val targetHeight = (targetWidth * videoH.toFloat() / videoW).toInt()
                    val lp = videoView?.layoutParams
                    if (lp != null) {
                        lp.width = targetWidth
                        lp.height = targetHeight
                        videoView?.layoutParams = lp
                        videoView?.requestLayout()
                    }
                }
            } catch (_: Exception) { }

            // Preparing does not start playback, so the play icon stays visible until the user
            // taps. A tap made while first preparing has already asked VideoView to start, so it
            // plays on.
            if (startsOnItsOwn) {
                // The early tap started playback before a player existed, so toggle could not
                // register the watcher; it is registered here instead.
                watchFirstFrame(mp)
            } else {
                isPlaying = false
                playOverlay?.setImageResource(R.drawable.ic_play_circle)
                playOverlay?.visibility = View.VISIBLE
            }
        }

        // 播放结束后自动关闭
        videoView?.setOnCompletionListener {
            dismiss()
        }

        // 如果遇到视频错误，确保 UI 状态恢复
        videoView?.setOnErrorListener { _, _, _ ->
            isPlaying = false
            playOverlay?.setImageResource(R.drawable.ic_play_circle)
            playOverlay?.visibility = View.VISIBLE
            // Returning true tells VideoView the error is handled, so it skips its own fallback.
            // The dialog stays open with the play icon.
            true
        }

        // 通用点击处理：在播放 -> 暂停；在暂停 -> 播放
        val toggle = {
            try {
                if (isPlaying) {
                    videoView?.pause()
                    isPlaying = false
                    playOverlay?.setImageResource(R.drawable.ic_play_circle)
                    playOverlay?.visibility = View.VISIBLE
                } else {
                    // 开始或继续播放
                    videoView?.start()
                    isPlaying = true
                    playOverlay?.visibility = View.GONE

                    // 在开始播放后监听首帧渲染信息，若有则淡出封面
                    preparedPlayer?.let { watchFirstFrame(it) }
                }
            } catch (_: Exception) { }
        }

        playOverlay?.setOnClickListener { toggle() }
        videoView?.setOnClickListener { toggle() }

        closeBtn?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Listens for the rendering-start event and fades the cover out over 150 ms. It then hides the
     * cover and restores its alpha to 1, and the listener removes itself. Returning false leaves
     * the info event unhandled.
     */
    private fun watchFirstFrame(mp: MediaPlayer) {
        mp.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                coverView?.animate()?.alpha(0f)?.setDuration(150)?.withEndAction {
                    coverView?.visibility = View.GONE
                    coverView?.alpha = 1f
                }?.start()
                try { mp.setOnInfoListener(null) } catch (_: Exception) {}
            }
            false
        }
    }

    override fun dismiss() {
        // 停止并释放资源
        try {
            videoView?.pause()
            // Replacing the player's completion listener cuts VideoView's completion path, which
            // would otherwise call dismiss again.
            preparedPlayer?.setOnCompletionListener(null)
            videoView?.stopPlayback()
            preparedPlayer = null
            // After this, toggle and the listeners find null references and do nothing. The try
            // block ensures super.dismiss still runs if teardown throws.
            videoView = null
        } catch (_: Exception) { }
        super.dismiss()
    }
}
