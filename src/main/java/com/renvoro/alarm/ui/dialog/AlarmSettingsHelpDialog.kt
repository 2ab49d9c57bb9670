/*
 * Builds a help dialog entirely in code that explains each alarm setting. onCreate stacks a title
 * row, a scroll area capped at 300dp and a dismiss button in one vertical card, then sizes the
 * window to 90% of the screen width. The scroll content comes from a single list of HelpBlock
 * values. Group titles become grey labels, and each item is localized, given keyword highlights by
 * buildHighlightedContent and wrapped in a bordered card by createSectionWithIcon. show then runs
 * the saved script-style pass over the views that onCreate built, because super.show creates the
 * dialog before that pass runs.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.PaymentManager

/**
 * 设置项说明弹窗。
 */
class AlarmSettingsHelpDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {

    private val paymentManager = PaymentManager.getInstance(context)

    /**
     * Every user-visible string goes through this converter before it reaches a view. Keywords are
     * converted the same way, so they can still be found inside the converted content.
     */
    private fun localizeText(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window background leaves the drawable set on the root layout as the only
        // visible backdrop behind the card.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        val displayMetrics = context.resources.displayMetrics
        // The value is converted from dp to pixels by hand. For example, at density 2.75, 24dp
        // becomes 66px, applied on all four sides of the root layout.
        val padding = (24 * displayMetrics.density).toInt()
        
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }
        
        // 标题
        val titleLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val titleIcon = ImageView(context).apply {
            val iconSize = (24 * displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            setImageResource(R.drawable.ic_question)
            setColorFilter(Color.parseColor("#000000"))
        }
        titleLayout.addView(titleIcon)
        val titleText = TextView(context).apply {
            text = localizeText("设置项说明")
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(8.dp, 0, 0, 0)
        }
        titleLayout.addView(titleText)
        layout.addView(titleLayout)
        
        // 内容滚动区（最大高度 300dp，不显示滚动条）
        val scrollView = object : ScrollView(context) {
            // The incoming height spec is replaced, whatever it was, by AT_MOST 300dp. Short
            // content still wraps to its own height, while longer content scrolls. For example, at
            // density 3 the cap is 900px.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
                val constrainedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, constrainedHeightMeasureSpec)
            }
        }.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        val scrollViewParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 20.dp
        }
        scrollView.layoutParams = scrollViewParams
        
        val contentScroll = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        
        // The theme count appears both in the text and in the keyword "$totalThemes 套", so both
        // must use this same value for the highlight to match.
        val totalThemes = RingThemeUi.ORDER.size
        // 分组标题与条目的混合列表，条目附带需高亮的关键词
        val helpBlocks = listOf(
            HelpBlock.GroupTitle("常规设置"),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_preview,
                    "响铃主题",
                    "共 $totalThemes 套全屏响铃主题可选，点选一行即可为当前闹钟指定响铃界面样式。可在选择弹窗中进入「响铃主题面板」预览与编辑各主题外观；非默认主题的铃声请在对应主题编辑页的「铃声设置」中单独配置。",
                    listOf("$totalThemes 套", "响铃主题面板", "铃声设置")
                )
            ),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_time,
                    "提醒时间",
                    "点击可滚轮选择时、分。新建闹钟时默认时间为当前时间加 2 分钟。",
                    listOf("时、分", "2 分钟")
                )
            ),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_cycle,
                    "闹钟周期",
                    "支持每天、只响一次或自定义星期（周一至周日，可全选）。保存后按所选周期参与调度。",
                    listOf("每天", "只响一次", "自定义星期")
                )
            ),
            HelpBlock.GroupTitle("响铃设置"),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_vibration,
                    "响铃振动",
                    "需要设备已开启系统振动功能。打开后，到点响铃时手机会伴随振动；关闭则不振动。",
                    listOf("振动功能", "伴随振动")
                )
            ),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_ringtone,
                    "响铃铃声",
                    "控制到点是否播放铃声。关闭后仅振动（若已开启响铃振动）并显示全屏响铃界面，不播放铃声。开启后，若选用默认主题，可在此页下方「铃声选择」中指定本次闹钟的铃声。",
                    listOf("响铃振动", "全屏响铃界面", "默认主题", "铃声选择")
                )
            ),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_volume_wave,
                    "铃声音量渐变",
                    "开启「响铃铃声」后显示该项，默认关闭。开启后响铃音量会在约 20 秒内逐渐增大，临近结束时逐渐减小；关闭则以设定音量立即响铃，不做淡入淡出。",
                    listOf("响铃铃声", "20 秒", "淡入淡出")
                )
            ),
            HelpBlock.GroupTitle("铃声选择"),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_ring_edit_bell,
                    "铃声选择",
                    "选用「默认主题」且开启「响铃铃声」时显示本组。可点「选择内置铃声」「选择本地音频」，或点「使用默认铃声」（温暖阳光）；铃声仅对当前闹钟生效，时长须为 5 秒～10 分钟。",
                    listOf("默认主题", "响铃铃声", "选择内置铃声", "选择本地音频", "使用默认铃声", "温暖阳光")
                )
            ),
            HelpBlock.GroupTitle("详细设置"),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_y,
                    "贪睡时长",
                    "例如设置 5 分钟，则在全屏响铃界面点击「稍后提醒」后，间隔 5 分钟再次响铃。可调范围 1–30 分钟。",
                    listOf("稍后提醒", "5 分钟")
                )
            ),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_alarm_ring_duration,
                    "响铃时长",
                    "例如设置 5 分钟，则响铃界面在持续 5 分钟后会自动关闭。可调范围 1–30 分钟。",
                    listOf("自动关闭", "5 分钟")
                )
            ),
            HelpBlock.GroupTitle("闹钟名称"),
            HelpBlock.Item(
                HelpSection(
                    R.drawable.ic_edit_vector,
                    "闹钟名称",
                    "选填，最多 10 个字（与输入框提示一致），用于全屏响铃界面展示。不能使用「示例闹钟一」「示例闹钟二」作为名称。",
                    listOf("选填", "10 个字", "全屏响铃界面")
                )
            )
        )
        
        // 布局由同一数据源生成
        helpBlocks.forEach { block ->
            when (block) {
                is HelpBlock.GroupTitle -> {
                    // Group headers use smaller grey bold text. The top padding is 0 only for the
                    // very first child, so the first header sits directly under the scroll area's
                    // 20dp top margin, and later headers get 8dp of extra space above them.
                    contentScroll.addView(TextView(context).apply {
                        text = localizeText(block.title)
                        setTextColor(Color.parseColor("#888888"))
                        textSize = 13f
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        setPadding(4.dp, if (contentScroll.childCount == 0) 0 else 8.dp, 0, 8.dp)
                    })
                }
                is HelpBlock.Item -> {
                    val section = block.section
                    val displayTitle = localizeText(section.title)
                    val displayContent = localizeText(section.content)
                    // If conversion turns a keyword into text that is not a substring of the
                    // converted content, indexOf finds nothing and that keyword simply goes
                    // unhighlighted.
                    val displayKeywords = section.keywords.map { localizeText(it) }
                    // Highlighting is applied to the already-localized content, so the spans'
                    // start and end offsets refer to the converted string.
                    val sectionLayout = createSectionWithIcon(
                        section.iconRes,
                        displayTitle,
                        buildHighlightedContent(displayContent, displayKeywords)
                    )
                    contentScroll.addView(sectionLayout)
                }
            }
        }
        
        // contentScroll is the ScrollView's only direct child, and every card and header is added
        // to it instead.
        scrollView.addView(contentScroll)
        layout.addView(scrollView)
        
        // 按钮
        val button = MaterialButton(context).apply {
            // This is the only control that closes the dialog from inside its own content.
            text = localizeText("知道了")
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            val buttonParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20.dp
            }
            layoutParams = buttonParam
            setPadding(0, 12.dp, 0, 12.dp)
            setOnClickListener { dismiss() }
        }
        layout.addView(button)
        
        // The content view is set before the window attributes are changed. The size override
        // below then applies to the window that holds this layout.
        setContentView(layout)
        
        val params = WindowManager.LayoutParams()
        // The attributes are copied from the current window first, so theme settings other than
        // width, height and gravity are kept.
        params.copyFrom(window?.attributes)
        // For example, a screen 1080px wide gives a window width of 972px, and the height wraps
        // the capped content.
        params.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        window?.attributes = params
    }
    
    /**
     * 一条带图标的说明
     */
    private data class HelpSection(
        val iconRes: Int,
        val title: String,
        val content: String,
        /** 需高亮的关键词，应为 content 的子串 */
        val keywords: List<String> = emptyList()
    )

    /** 弹窗内容块：分组标题或说明条目 */
    private sealed class HelpBlock {
        /**
         * Because HelpBlock is sealed, the when in onCreate can cover GroupTitle and Item without
         * an else branch.
         */
        data class GroupTitle(val title: String) : HelpBlock()
        data class Item(val section: HelpSection) : HelpBlock()
    }

    /** 说明文案中重点词以紫色高亮 */
    private fun buildHighlightedContent(content: String, keywords: List<String>): CharSequence {
        // The builder wraps the original content. Spans are added to it, but the text itself is
        // never changed.
        val spannable = SpannableStringBuilder(content)
        val color = Color.parseColor("#9C27B0")
        keywords.forEach { keyword ->
            var start = content.indexOf(keyword)
            while (start >= 0) {
                val end = start + keyword.length
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The next search starts at the end of the match just found, so occurrences of the
                // same keyword never overlap. Spans from different keywords may cover the same
                // characters, but they all use the same purple.
                start = content.indexOf(keyword, end)
            }
        }
        return spannable
    }
    
    /**
     * 创建带图标的部分布局
     */
    private fun createSectionWithIcon(iconRes: Int, title: String, content: CharSequence): LinearLayout {
        // Each item becomes a rounded card with a light fill and an orange border. The 14dp bottom
        // margin separates it from the next card or header.
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 10.dp.toFloat()
                setColor(Color.parseColor("#FFF9F5"))
                // The stroke width uses the Float extension and is then truncated. For example, at
                // density 2.75, 1.5dp becomes 4.125, which gives 4px.
                setStroke(1.5f.dp.toInt(), Color.parseColor("#f2720e"))
            }
            setPadding(16.dp, 14.dp, 16.dp, 14.dp)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 14.dp
            }
        }
        
        // 标题行（带图标）
        val titleLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        
        val icon = ImageView(context).apply {
            setImageResource(iconRes)
            // The icon is 20dp, smaller than the 24dp title icon, and the 8dp end margin keeps it
            // away from the title text.
            val iconSize = (20 * resources.displayMetrics.density).toInt()
            val iconParam = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                marginEnd = 8.dp
            }
            layoutParams = iconParam
            setColorFilter(Color.parseColor("#333333"))
        }
        titleLayout.addView(icon)
        
        val titleText = TextView(context).apply {
            text = title
            setTextColor(Color.parseColor("#333333"))
            textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        titleLayout.addView(titleText)
        section.addView(titleLayout)
        
        val contentLabel = TextView(context).apply {
            text = content
            textSize = 12.5f
            setTextColor(Color.parseColor("#666666"))
            // Extra line spacing is 2dp plus a 1.1 multiplier, so the small 12.5sp body text stays
            // readable across wrapped lines.
            setLineSpacing(2.dp.toFloat(), 1.1f)
            setPadding(0, 6.dp, 0, 0)
        }
        section.addView(contentLabel)
        
        return section
    }

    override fun show() {
        // super.show creates the dialog if needed, which runs onCreate. Because of that, the views
        // exist before the style pass below runs.
        super.show()
        // 应用当前语言样式到弹窗内所有文本
        try {
            // The style pass runs on both the content root and the decor view. Any exception it
            // throws is swallowed, so a failed pass never stops the dialog from being shown.
            val root = findViewById<View>(android.R.id.content)
            ChineseScriptUtil.applySavedStyleToVisibleText(root, context)
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (e: Exception) {
            // 忽略样式应用失败
        }
    }
    
    /**
     * Values are truncated toward zero instead of rounded. For example, 14dp at density 2.625
     * gives 36.75, which becomes 36px.
     */
    private val Int.dp: Int
        get() = (this * context.resources.displayMetrics.density).toInt()
    
    /**
     * This version keeps the fractional pixels, so callers decide how to round. The stroke width
     * above truncates with toInt.
     */
    private val Float.dp: Float
        get() = this * context.resources.displayMetrics.density
}
