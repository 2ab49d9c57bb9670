package com.renvoro.alarm.utils

import android.os.SystemClock
import android.view.View

/**
 * 防抖工具类
 * 防止快速连续点击导致多次触发点击事件
 */
object DebounceUtils {
    
    // 防抖时间间隔（毫秒）- 800毫秒
    private const val DEFAULT_DEBOUNCE_INTERVAL = 800L
    
    // 记录每个view的最后点击时间的Map
    private val lastClickTimeMap = mutableMapOf<Int, Long>()
    
    /**
     * 检查点击是否允许（防抖检查）
     *
     * @param view 要检查的view
     * @param debounceTime 防抖时间间隔（毫秒），默认800毫秒
     * @return true表示允许点击，false表示在防抖时间内
     */
    private fun isClickAllowed(view: View, debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        // Entries are keyed by view id, so views sharing an id, including views with no id, share
        // one timer. A view with no entry counts as last clicked at 0.
        val lastClickTime = lastClickTimeMap[view.id] ?: 0L
        
        // The comparison is strict, so a click exactly debounceTime after the last accepted one is
        // still rejected.
        return if (currentTime - lastClickTime > debounceTime) {
            // Only accepted clicks update the time, so repeated rejected taps do not extend the
            // window.
            lastClickTimeMap[view.id] = currentTime
            true
        } else {
            false
        }
    }
    
    /**
     * 设置带防抖的点击监听器
     *
     * @param view 要设置点击监听器的view
     * @param debounceTime 防抖时间间隔（毫秒），默认800毫秒
     * @param action 点击事件回调
     */
    fun setOnClickListener(
        view: View,
        debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL,
        action: (View) -> Unit
    ) {
        view.setOnClickListener { clickedView ->
            if (isClickAllowed(clickedView, debounceTime)) {
                action(clickedView)
            }
        }
    }
    
    /**
     * View的扩展函数，用于设置带防抖的点击监听器
     *
     * 使用示例：
     * ```
     * button.setOnDebounceClickListener {
     *     // 点击事件处理
     * }
     * 
     * // 自定义防抖时间
     * button.setOnDebounceClickListener(debounceTime = 5000) {
     *     // 点击事件处理，5秒防抖
     * }
     * ```
     *
     * @param debounceTime 防抖时间间隔（毫秒），默认800毫秒
     * @param action 点击事件回调
     */
    fun View.setOnDebounceClickListener(
        debounceTime: Long = DEFAULT_DEBOUNCE_INTERVAL,
        action: (View) -> Unit
    ) {
        // This is a member extension, so callers need DebounceUtils in scope (e.g.
        // with(DebounceUtils)) to use it.
        this.setOnClickListener { view ->
            if (isClickAllowed(view, debounceTime)) {
                action(view)
            }
        }
    }
}
