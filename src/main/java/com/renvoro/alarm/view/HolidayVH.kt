/*
 * Binds one holiday countdown entry into a list row: a solar or lunar date badge, the weekday, the
 * name with an emoji, and a countdown pill whose look depends on the sign and size of `daysDiff`.
 * Holidays up to 7 days away make the pill's alpha pulse. For today's holiday the pill is hidden
 * and a scrolling gradient shader is painted on the name. Every `bind` and `recycle` first stops
 * both animations, because the holder is reused. A token lets gradient starts that were posted
 * before a stop cancel themselves.
 */
package com.renvoro.alarm.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ChineseDateUtils

import kotlin.math.abs

/** 节日列表 ViewHolder */
internal class HolidayVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val itemRoot: View = itemView.findViewById(R.id.holidayItemRoot)
    private val badgeDate: View = itemView.findViewById(R.id.badgeHolidayDate)
    private val tvDate: TextView = itemView.findViewById(R.id.tvHolidayDate)
    private val tvWeek: TextView = itemView.findViewById(R.id.tvHolidayWeek)
    private val tvName: TextView = itemView.findViewById(R.id.tvHolidayName)
    private val tvTag: TextView = itemView.findViewById(R.id.tvHolidayTag)
    private val tvCountdown: TextView = itemView.findViewById(R.id.tvHolidayCountdown)

    /**
     * Alpha pulse on the countdown pill. It is non-null only while a future entry 1 to 7 days away
     * is bound.
     */
    private var pillAnimator: ObjectAnimator? = null
    private var todayGradientAnimator: ValueAnimator? = null
    private var todayGradientMatrix: Matrix? = null
    private var todayGradient: LinearGradient? = null
    /**
     * `stopTodayGradient` increments this value. A posted gradient start compares it with the
     * value it captured, so a rebind that happens before layout runs leaves no gradient on a row
     * that isn't today's.
     */
    private var todayGradientToken = 0

    /** 回收时停止动画，避免不必要的资源消耗 */
    fun recycle() {
        stopTodayGradient()
        stopPillPulse()
    }

    /**
     * The sign of `daysDiff` picks the branch: positive means upcoming, zero means today, negative
     * means past. `isNextUpcoming` only matters in the upcoming branch.
     */
    fun bind(e: ChineseDateUtils.HolidayCountdownEntry, isNextUpcoming: Boolean) {
        // 按用户设置转换简繁体
        fun cs(text: String): String = ChineseScriptUtil.convertText(itemView.context, text)

        // 日期标签
        val dateLabel = if (!e.isLunar) {
            cs("阳历${e.month}月${e.day}日")
        } else {
            // Lunar month and day are 1-based, so they become indexes. For example, month 8 and
            // day 15 map to indexes 7 and 14. Values out of range fall back to plain numbers.
            val mi = e.month - 1
            val di = e.day - 1
            val mStr = if (mi in ChineseDateUtils.LUNAR_MONTH.indices) ChineseDateUtils.LUNAR_MONTH[mi] else "${e.month}"
            val dStr = if (di in ChineseDateUtils.LUNAR_DAY.indices) ChineseDateUtils.LUNAR_DAY[di] else cs("${e.day}日")
            cs("农历${mStr}月${dStr}")
        }
        tvDate.text = dateLabel
        tvWeek.text = cs(e.weekLabel)
        badgeDate.setBackgroundResource(if (e.isLunar) R.drawable.bg_holiday_badge_lunar else R.drawable.bg_holiday_badge_solar)

        // 重置状态（避免复用残留）
        itemRoot.setBackgroundResource(R.drawable.bg_holiday_item_card)
        // These resets undo what a previous binding may have left on the reused views: a hidden
        // pill, a visible tag, the today background, or running animators.
        tvCountdown.visibility = View.VISIBLE
        tvTag.visibility = View.GONE
        stopTodayGradient()
        stopPillPulse()

        // 名称（带 emoji 点缀）
        tvName.text = cs("${holidayEmoji(e.name)} ${e.name}")

        if (e.daysDiff > 0) {
            // 未来的节日：分三档变色
            val (pillRes, textColorRes) = when {
                // Example tiers: 3 days gives the urgent pill, 15 days the soon pill, and 45 days
                // the far pill.
                e.daysDiff <= 7 -> R.drawable.bg_holiday_pill_urgent to R.color.bottom_nav_item_color   // ≤7 天
                e.daysDiff <= 30 -> R.drawable.bg_holiday_pill_soon to R.color.home_hero_text_primary    // ≤30 天
                else -> R.drawable.bg_holiday_pill_far to R.color.home_hero_text_muted                   // >30 天
            }
            tvCountdown.setBackgroundResource(pillRes)
            tvCountdown.setTextColor(ContextCompat.getColor(itemView.context, textColorRes))

            // 动态 emoji 前缀（紧迫感用火，普通用沙漏）
            val prefix = if (e.daysDiff <= 7) "🔥 " else "⏳ "
            // With the "🔥 " prefix and 5 days, this produces "🔥 还剩5天", with the "5" in bold at
            // 1.2x size.
            tvCountdown.text = buildCountdown(prefix, e.daysDiff, cs("还剩"), cs("天"))

            // 紧迫脉动：≤7 天
            if (e.daysDiff <= 7) startPillPulse()

            // "即将到来" Tag
            if (isNextUpcoming) {
                tvTag.visibility = View.VISIBLE
                tvTag.text = cs("✨ 即将到来")
            }
        } else if (e.daysDiff == 0) {
            // On the day itself the countdown pill is hidden and the name is rewritten in the
            // "今天是" form.
            tvCountdown.visibility = View.GONE
            itemRoot.setBackgroundResource(R.drawable.bg_holiday_item_today)
            tvName.text = cs("${holidayEmoji(e.name)} 今天是${e.name}")
            startTodayGradient()
        } else {
            // 已过去的节日
            tvCountdown.setBackgroundResource(R.drawable.bg_holiday_pill_past)
            tvCountdown.setTextColor(ContextCompat.getColor(itemView.context, R.color.black))
            // `abs` turns a `daysDiff` of -3 into "已过去3天".
            tvCountdown.text = buildCountdown("✓ ", abs(e.daysDiff), cs("已过去"), cs("天"))
        }
    }

    /**
     * Span offsets are counted in UTF-16 chars of the already converted strings. For example, "🔥 "
     * has length 3 and "还剩" has length 2, so the digits "12" span indexes 5 to 7.
     */
    private fun buildCountdown(emojiPrefix: String, days: Int, verb: String, unit: String): CharSequence {
        val numStr = days.toString()
        val full = "$emojiPrefix$verb${numStr}$unit"
        val spannable = SpannableString(full)
        // 加粗并放大数字
        val numStart = emojiPrefix.length + verb.length
        val numEnd = numStart + numStr.length
        spannable.setSpan(StyleSpan(Typeface.BOLD), numStart, numEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(1.2f), numStart, numEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun startPillPulse() {
        // Fades the pill between alpha 1 and 0.62, 900 ms each way, reversing forever.
        pillAnimator = ObjectAnimator.ofFloat(tvCountdown, "alpha", 1f, 0.62f).apply {
            duration = 900
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun stopPillPulse() {
        pillAnimator?.cancel()
        pillAnimator = null
        // `cancel` leaves alpha at whatever value it had reached, so it is reset to fully opaque
        // here.
        tvCountdown.alpha = 1f
    }

    /**
     * The work is posted so that it runs after layout, when `tvName` has a measured width. The
     * token is captured now so that a stop called before the post runs makes it a no-op.
     */
    private fun startTodayGradient() {
        try {
            val token = todayGradientToken
            tvName.post {
                try {
                    if (token != todayGradientToken) return@post
                    val width = tvName.width
                    // An unmeasured view gets no gradient, and nothing retries.
                    if (width <= 0) return@post

                    // 首尾对称的渐变色数组，配合 MIRROR 平铺循环滚动
                    val colors = intArrayOf(
                        0xFFFF5252.toInt(), 0xFF9C27B0.toInt(), 0xFF2196F3.toInt(),
                        0xFF000000.toInt(), 0xFF2196F3.toInt(), 0xFF9C27B0.toInt(), 0xFFFF5252.toInt()
                    )
                    // The gradient spans one view width. The color array is symmetric and the tile
                    // mode is MIRROR, so shifting by exactly one width looks the same as shifting
                    // by zero.
                    todayGradient = LinearGradient(0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR)
                    todayGradientMatrix = Matrix()
                    tvName.paint.shader = todayGradient
                    // Cancels any animator left by an earlier post before replacing it.
                    todayGradientAnimator?.cancel()
                    // Slides the shader linearly from 0 to the view width over 5 s, then restarts.
                    // Thanks to the mirror symmetry, the jump back to 0 doesn't show.
                    todayGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                        duration = 5000
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.RESTART
                        interpolator = LinearInterpolator()
                        addUpdateListener { a ->
                            todayGradientMatrix?.setTranslate(a.animatedValue as Float, 0f)
                            todayGradient?.setLocalMatrix(todayGradientMatrix)
                            tvName.invalidate()
                        }
                        start()
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    private fun stopTodayGradient() {
        try {
            todayGradientAnimator?.cancel()
            todayGradientAnimator = null
            todayGradientToken++
            todayGradientMatrix = null
            todayGradient = null
            // The shader is removed from the `TextView`'s paint, so later non-today bindings draw
            // plain text.
            tvName.paint.shader = null
            tvName.invalidate()
        } catch (_: Exception) {}
    }
}
