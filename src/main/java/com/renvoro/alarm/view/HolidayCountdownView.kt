/*
 * Home card showing this year's festivals with day counts, with every text passed through
 * ChineseScriptUtil for the current script. refreshLocalizedDisplay runs from init and is public
 * so it can be called again. It starts a build on a shared background thread only when the
 * calendar day differs from the last build. The result is posted to the main thread, where
 * entries, the adapter, the summary and the scroll position are updated together. Calls on the
 * same day just re-submit the cached list so rows rebind.
 */
package com.renvoro.alarm.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvoro.alarm.databinding.LayoutHolidayCountdownCardBinding
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.LogUtils
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Home card listing this year's festivals with their countdowns (rows: [HolidayCountdownAdapter],
 * [HolidayVH]). The year's list is built off the main thread and rebuilt when the date changes.
 */
class HolidayCountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Inflated with attachToParent true, so the card layout becomes this LinearLayout's child.
     */
    private val binding = LayoutHolidayCountdownCardBinding.inflate(LayoutInflater.from(context), this, true)
    private val adapter = HolidayCountdownAdapter()
    /**
     * Worker results come back through this handler because views and entries are only touched on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Last list received from a build; read by showSummary and re-submitted on same-day refreshes,
     * written only inside the main-thread post.
     */
    private var entries: List<ChineseDateUtils.HolidayCountdownEntry> = emptyList()
    /** Day (yyyyDDD) the list was built for; -1 before the first build. */
    private var loadedDayKey = -1

    init {
        orientation = VERTICAL
        binding.rvHolidayCountdown.layoutManager = LinearLayoutManager(context)
        binding.rvHolidayCountdown.adapter = adapter
        // First build always starts here, since no real day key equals -1.
        refreshLocalizedDisplay()
    }

    /**
     * Converts a literal into the script chosen for this view's context.
     */
    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Redraws the texts in the current script. A new day (or the first call) rebuilds the list so
     * the countdowns stay current.
     */
    fun refreshLocalizedDisplay() {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        // Example: day 60 of 2024 gives 2024060; keys never collide because DAY_OF_YEAR stays
        // below 1000.
        val dayKey = year * 1000 + now.get(Calendar.DAY_OF_YEAR)
        // Literals are converted on every call so a script change shows up without a rebuild.
        binding.tvHolidayCountdownTitle.text = cs("节日倒计时")
        binding.tvHolidayYear.text = cs("${year}年")
        // Runs before any load finishes; on the first call entries is still empty, so the summary
        // is blanked.
        showSummary()
        if (dayKey != loadedDayKey) {
            // Set before the build completes, so a same-day call during loading re-submits the old
            // entries instead of starting a second build.
            loadedDayKey = dayKey
            // The executor has one thread, so builds run in order and their posts reach the main
            // thread in the same order.
            loader.execute {
                // A failing build yields an empty list, leaving no rows and a blank summary.
                val list = try {
                    ChineseDateUtils.getHolidayCountdownEntries(year)
                } catch (e: Exception) {
                    LogUtils.e("HolidayCountdownView", "节日列表生成失败", e)
                    emptyList()
                }
                mainHandler.post {
                    entries = list
                    adapter.submit(list)
                    showSummary()
                    // Includes daysDiff 0, unlike the adapter's marker: with diffs [-3, 0, 5] the
                    // list scrolls to index 1 while index 2 is marked.
                    val next = list.indexOfFirst { it.daysDiff >= 0 }
                    // When every festival has passed, the scroll position is left unchanged.
                    if (next >= 0) binding.rvHolidayCountdown.scrollToPosition(next)
                }
            }
        } else {
            // Rows re-bind, which converts their texts again.
            adapter.submit(entries)
        }
    }

    private fun showSummary() {
        // An empty list shows no summary text rather than zero counts.
        if (entries.isEmpty()) {
            binding.tvHolidaySummary.text = ""
            return
        }
        // Today's festival (daysDiff 0) counts as left; diffs [-3, 0, 5] give 3 total, 1 past and
        // 2 left.
        val past = entries.count { it.daysDiff < 0 }
        val left = entries.size - past
        binding.tvHolidaySummary.text = cs("今年共${entries.size}个节日，已过${past}个，还剩${left}个")
    }

    private companion object {
        /**
         * One daemon thread is shared by every card instance and does not keep the process alive.
         */
        val loader = Executors.newSingleThreadExecutor { r ->
            Thread(r, "HolidayCountdownLoader").apply { isDaemon = true }
        }
    }
}

/** 根据节假日名称返回对应 emoji（包含阴历节日及特殊节日） */
internal fun holidayEmoji(name: String): String = when {
    // Branches are tested top to bottom and the first substring match wins; any other name gets
    // the 🎉 default.
    name.contains("元旦") -> "\uD83C\uDF86"          // 🎆
    name.contains("除夕") -> "\uD83E\uDDE7"           // 🧧
    name.contains("春节") -> "\uD83C\uDFEE"           // 🏮
    name.contains("元宵") -> "\uD83C\uDFEE"           // 🏮
    name.contains("龙抬头") -> "\uD83D\uDC09"         // 🐉
    name.contains("寒食") -> "\uD83C\uDF43"           // 🍃
    name.contains("清明") -> "\uD83C\uDF3F"           // 🌿
    name.contains("端午") -> "\uD83C\uDF59"           // 🍙
    name.contains("七夕") -> "\uD83D\uDC95"           // 💕
    name.contains("中元") -> "\uD83D\uDD6F"           // 🕯️
    name.contains("中秋") -> "\uD83C\uDF15"           // 🌕
    name.contains("重阳") -> "\uD83C\uDF42"           // 🍂
    name.contains("寒衣") -> "\uD83E\uDDE3"           // 🧣
    name.contains("下元") -> "\uD83D\uDD6F"           // 🕯️
    name.contains("腊八") -> "\uD83E\uDD63"           // 🥣
    name.contains("冬至") -> "\uD83E\uDD5F"           // 🥟
    // Regional 小年 names are tested before the bare 小年 so they get 🏮 rather than 🧹.
    name.contains("北方小年") -> "\uD83C\uDFEE"       // 🏮
    name.contains("南方小年") -> "\uD83C\uDFEE"       // 🏮
    name.contains("小年") -> "\uD83E\uDDF9"           // 🧹
    name.contains("情人节") -> "\uD83D\uDC9D"         // 💝
    name.contains("妇女节") -> "\uD83C\uDF37"         // 🌷
    name.contains("植树节") -> "\uD83C\uDF33"         // 🌳
    name.contains("消费者权益") -> "\uD83D\uDED2"      // 🛒
    name.contains("愚人节") -> "\uD83E\uDD21"         // 🤡
    name.contains("地球日") -> "\uD83C\uDF0D"         // 🌍
    name.contains("读书日") -> "\uD83D\uDCDA"         // 📚
    name.contains("劳动节") -> "\uD83D\uDD27"         // 🔧
    name.contains("青年节") -> "\uD83C\uDF1F"         // 🌟
    name.contains("母亲节") -> "\uD83D\uDC90"         // 💐
    name.contains("护士节") -> "\uD83D\uDC89"         // 💉
    name.contains("助残日") -> "\uD83E\uDD1D"         // 🤝
    name.contains("儿童节") -> "\uD83E\uDDF8"         // 🧸
    name.contains("环境日") -> "\uD83C\uDF31"         // 🌱
    name.contains("爱眼日") -> "\uD83D\uDC40"         // 👀
    name.contains("父亲节") -> "\uD83D\uDC54"         // 👔
    name.contains("教师节") -> "\uD83C\uDF4E"         // 🍎
    name.contains("国庆") -> "\uD83C\uDF8A"           // 🎊
    name.contains("记者节") -> "\uD83D\uDCF0"         // 📰
    name.contains("消防") -> "\uD83D\uDE92"           // 🚒
    name.contains("宪法") -> "\uD83D\uDCDC"           // 📜
    name.contains("万圣") -> "\uD83C\uDF83"           // 🎃
    name.contains("光棍") -> "\uD83C\uDF1F"           // 🌟
    name.contains("感恩") -> "\uD83E\uDD83"           // 🦃
    name.contains("平安夜") -> "\u2B50"               // ⭐
    name.contains("圣诞") -> "\uD83C\uDF84"           // 🎄
    name.contains("复活") -> "\uD83D\uDC30"           // 🐰
    else -> "\uD83C\uDF89"                            // 🎉 默认
}
