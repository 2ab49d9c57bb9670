/*
 * Chooses and displays the avatar for a ring theme. `resolveAvatarUri` prefers the theme's own
 * stored image. For the themes in the fallback set, it falls back to the profile avatar.
 * `loadInto` loads that URI with Glide, without memory or disk caching, and shapes it per theme.
 * If starting that load throws, it tries the profile avatar once, and ends with a built-in
 * drawable.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.signature.ObjectKey
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import java.io.File

/**
 * 各铃声主题有独立头像（[RingThemePreferences]）；部分主题可回退到「我的」头像（[UserInfoPreferences]）。
 */
object RingThemeAvatarHelper {

    private const val TAG = "RingThemeAvatarHelper"

    /**
     * Only these themes may borrow the profile avatar. Every other theme goes straight from its
     * own image to the placeholder.
     */
    private val PROFILE_FALLBACK_THEMES = setOf(
        RingTheme.QQ_VOICE,
        RingTheme.TENCENT_MEETING,
        RingTheme.WECHAT_VOICE,
        RingTheme.WECHAT_VIDEO,
        RingTheme.PHONE_CALL
    )

    /**
     * For a fallback theme with no stored image, this returns the profile URI, which may itself be
     * null.
     */
    fun resolveAvatarUri(context: Context, theme: RingTheme): String? {
        val themeUri = RingThemePreferences.getAvatarUri(context, theme)
        LogUtils.d(TAG, "resolveAvatarUri theme=${theme.storageKey} stored=$themeUri")
        if (themeUri != null) return themeUri
        if (theme in PROFILE_FALLBACK_THEMES) {
            return UserInfoPreferences.getProfileAvatarUri(context)
        }
        return null
    }

    fun loadInto(imageView: ImageView, theme: RingTheme) {
        val ctx = imageView.context
        val uri = resolveAvatarUri(ctx, theme)
        LogUtils.d(TAG, "loadInto theme=${theme.storageKey} uri=${uri ?: "null"}")
        // The corner radius is 14 dp in pixels; at density 3.0 that is 42 px.
        val cornerPx = (14 * ctx.resources.displayMetrics.density).toInt()
        if (!uri.isNullOrEmpty()) {
            try {
                // signature 绑定文件修改时间，换图后缓存自动失效
                val file = runCatching { File(Uri.parse(uri).path ?: "") }.getOrNull()
                // The file's modification time is used as the key, so replacing the image at the
                // same path gives a new key. If the File cannot be built, the URI string is used
                // as the key instead.
                val sig = if (file != null) ObjectKey(file.lastModified()) else ObjectKey(uri)
                // Skipping both caches means each bind reads the image again, so a newly saved
                // avatar shows at once.
                val req = Glide.with(ctx)
                    .load(Uri.parse(uri))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(sig)
                // WeChat themes get rounded corners, QQ and phone get a circle, and all other
                // themes get a plain center crop.
                when (theme) {
                    RingTheme.WECHAT_VOICE, RingTheme.WECHAT_VIDEO ->
                        req.transform(CenterCrop(), RoundedCorners(cornerPx))
                            .into(imageView)
                    RingTheme.QQ_VOICE, RingTheme.PHONE_CALL ->
                        req.circleCrop().into(imageView)
                    else ->
                        req.centerCrop().into(imageView)
                }
                // The catch only covers exceptions thrown while building or starting the request.
                // Load failures that Glide reports later do not reach the fallback.
                return
            } catch (e: Exception) {
                // 加载失败时继续尝试回退头像
            }
        }
        if (theme in PROFILE_FALLBACK_THEMES) {
            val pUri = UserInfoPreferences.getProfileAvatarUri(ctx)
            // The profile URI is skipped if it equals the one just tried. That happens when
            // `resolveAvatarUri` already fell back to it.
            if (!pUri.isNullOrEmpty() && pUri != uri) {
                try {
                    val file = runCatching { File(Uri.parse(pUri).path ?: "") }.getOrNull()
                    val sig = if (file != null) ObjectKey(file.lastModified()) else ObjectKey(pUri)
                    val req = Glide.with(ctx)
                        .load(Uri.parse(pUri))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(sig)
                    when (theme) {
                        RingTheme.WECHAT_VOICE, RingTheme.WECHAT_VIDEO ->
                            req.transform(CenterCrop(), RoundedCorners(cornerPx))
                                .into(imageView)
                        RingTheme.QQ_VOICE, RingTheme.PHONE_CALL ->
                            req.circleCrop().into(imageView)
                        else ->
                            req.centerCrop().into(imageView)
                    }
                    return
                } catch (e: Exception) {
                    // 加载失败时使用默认占位图
                }
            }
        }
        // Reached when no URI exists, or when both attempts threw, or when the theme cannot fall
        // back.
        imageView.setImageResource(defaultPlaceholder(theme))
    }

    /**
     * The five call-style themes share one avatar drawable; all other themes use the profile icon.
     */
    private fun defaultPlaceholder(theme: RingTheme): Int {
        return when (theme) {
            RingTheme.WECHAT_VOICE,
            RingTheme.WECHAT_VIDEO,
            RingTheme.QQ_VOICE,
            RingTheme.PHONE_CALL,
            RingTheme.TENCENT_MEETING -> R.drawable.avatar
            else -> R.drawable.ic_my_profile
        }
    }
}
