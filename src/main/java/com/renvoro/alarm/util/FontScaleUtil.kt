/*
 * Holds the app-wide font scale, clamped to 0.8–1.3, saving it in a private preferences file and
 * allowing an in-memory preview to override it. A preview records the value and pushes it into the
 * given context's configuration. setDefaultFontScale reapplies the preview if one is set, or the
 * saved value otherwise. persistScale saves the value and drops the preview.
 * applyFontScaleToVisibleText walks the visible view tree and resizes each TextView from a base sp
 * size remembered in a view tag.
 */
package com.renvoro.alarm.util

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.LogUtils
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 字体大小统一管理工具类
 * 管理应用字体大小的全局应用和持久化
 */
object FontScaleUtil {
    private const val PREFS = "font_scale_prefs"
    private const val KEY_SCALE = "font_scale"
    private const val TAG = "FontScaleUtil"

    // 运行时预览值（不落盘）
    @Volatile
    private var runtimePreviewScale: Float? = null

    /**
     * 获取保存的字体大小比例
     */
    fun getSavedScale(context: Context): Float {
        return try {
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Stored values outside the range are clamped on read, and any failure while reading
            // gives 1.0.
            sp.getFloat(KEY_SCALE, 1.0f).coerceIn(0.8f, 1.3f)
        } catch (e: Exception) {
            1.0f
        }
    }

    /**
     * 内部方法：将指定比例应用到传入的Context实例
     */
    private fun applyFontScaleInternal(context: Context, scale: Float) {
        val configuration: Configuration = context.resources.configuration
        configuration.fontScale = scale
        
        // 同时更新 metrics 的 scaledDensity 以确保 TextView 能正确读取到新的密度
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // Example: density 3.0 and scale 1.2 give a scaledDensity of 3.6 pixels per sp.
        metrics.scaledDensity = metrics.density * configuration.fontScale
        
        context.resources.updateConfiguration(configuration, metrics)
    }

    /**
     * 在当前页面应用预览（不落盘）。
     * - 将 scale 记录到运行时预览值；
     * - 将该比例应用到传入的Context。
     */
    fun applyFontScalePreview(context: Context, scale: Float) {
        try {
            val target = scale.coerceIn(0.8f, 1.3f)
            runtimePreviewScale = target
            applyFontScaleInternal(context, target)
        } catch (e: Exception) {
            LogUtils.e(TAG, "预览应用字体大小失败", e)
        }
    }

    /**
     * 清除运行时预览值。
     */
    fun clearRuntimePreview() {
        runtimePreviewScale = null
    }

    /**
     * 设置默认字体大小。
     * 从持久化读取，若存在运行时预览值则优先使用。
     */
    fun setDefaultFontScale(context: Context) {
        try {
            val saved = getSavedScale(context)
            // A pending preview wins over the saved value, so calling this during a preview keeps
            // the previewed size.
            val target = runtimePreviewScale ?: saved
            applyFontScaleInternal(context, target.coerceIn(0.8f, 1.3f))
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置应用字体大小失败", e)
        }
    }

    /**
     * 持久化字体大小到偏好。
     * - 写入持久化；
     * - 清除运行时预览值。
     */
    fun persistScale(context: Context, scale: Float) {
        try {
            val target = scale.coerceIn(0.8f, 1.3f)
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            sp.edit().putFloat(KEY_SCALE, target).apply()
            // With the preview cleared, the next setDefaultFontScale uses the value just saved.
            runtimePreviewScale = null
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存字体大小失败", e)
        }
    }

    /**
     * 对可见的文字视图应用字体大小预览。
     * 首次处理时缓存每个 TextView 的原始 sp 值，跳过不可见的子树。
     */
    fun applyFontScaleToVisibleText(root: View?, scale: Float, drawnScale: Float? = null) {
        if (root == null) return
        val minScale = 0.8f
        val maxScale = 1.3f
        val target = scale.coerceIn(minScale, maxScale)
        val density = root.resources.displayMetrics.density          // px per dp
        // When drawnScale is given, it replaces the configuration's scale as the scale the current
        // text is taken to be drawn at; the 0.1 floor keeps the sp division from using zero or a
        // negative value.
        val fontScale = (drawnScale ?: root.resources.configuration.fontScale).coerceAtLeast(0.1f)
        val pxPerSp = density * fontScale                            // sp -> px 换算系数

        traverseViews(density, target, pxPerSp, root)
    }

    /**
     * 递归遍历所有视图并应用字体大小
     * 跳过隐藏的视图
     */
    private fun traverseViews(density: Float, targetScale: Float, pxPerSp: Float, view: View) {
        // Returning here also skips the whole subtree, so hidden text keeps its size and gets no
        // base tag yet.
        if (view.visibility != View.VISIBLE) return

        if (view is TextView) {
            // 读取或记录原始sp值
            val storedSp = view.getTag(R.id.tag_font_preview_base_sp) as? Float
                ?: (view.textSize / pxPerSp).also {
                    view.setTag(R.id.tag_font_preview_base_sp, it)
                }

            val newSizePx = storedSp * density * targetScale
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSizePx)
        }
        
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                traverseViews(density, targetScale, pxPerSp, view.getChildAt(i))
            }
        }
    }
}
