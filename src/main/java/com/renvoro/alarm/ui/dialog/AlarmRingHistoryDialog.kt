/*
 * Builds an alarm ring history dialog entirely in code, with no layout file. onCreate reads the
 * rows from AlarmRingHistoryManager once. With no rows it shows a bordered hint with an animated
 * gradient; otherwise it shows one bordered card per row, inside a scroll view whose height is
 * capped. The copy icon in the header fetches the rows again and puts the same text on the
 * clipboard. The gradient's animator, shader and matrix are kept in fields so that dismiss can
 * cancel and clear them.
 */
package com.renvoro.alarm.ui.dialog

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AlarmRingHistoryManager
import com.renvoro.alarm.utils.PaymentManager

class AlarmRingHistoryDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {

    private val paymentManager = PaymentManager.getInstance(context)
    /**
     * Set only in the empty branch of onCreate. When rows exist it stays null, and the safe calls
     * in startHintGradient and stopHintGradient then do nothing.
     */
    private var hintTextView: TextView? = null
    /**
     * These three fields share one lifetime. startHintGradient creates them together,
     * stopHintGradient nulls them together, and the update listener reads all three on every
     * frame.
     */
    private var hintGradientAnimator: ValueAnimator? = null
    private var hintGradient: LinearGradient? = null
    private var hintGradientMatrix: Matrix? = null

    /**
     * Every user-facing string goes through this, including toasts and clipboard text, so the
     * copied wording matches the wording on screen.
     */
    private fun convertChineseScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent window background leaves the drawable on rootLayout as the dialog's only
        // visible frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 24dp converted to pixels with the same formula as getDp. For example, density 2.75 gives
        // 66px.
        val padding = (24 * context.resources.displayMetrics.density).toInt()

        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // Header
        val headerLayout = RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The icon and title are grouped so the RelativeLayout positions them as one child at the
        // start, while the copy icon is pinned to the end.
        val titleContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val historyIcon = ImageView(context).apply {
            val iconSize = (24 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            setImageResource(R.drawable.ic_history)
            setColorFilter(android.graphics.Color.parseColor("#000000"))
        }

        val tvTitle = TextView(context).apply {
            text = convertChineseScript("响铃记录")
            setTextColor(android.graphics.Color.parseColor("#000000"))
            textSize = 20f
            setPadding(getDp(8), 0, 0, 0)
        }

        titleContainer.addView(historyIcon)
        titleContainer.addView(tvTitle)
        headerLayout.addView(titleContainer)

        // Copy Button (Icon)
        val btnCopyIcon = ImageView(context).apply {
            val size = (24 * resources.displayMetrics.density).toInt()
            val params = RelativeLayout.LayoutParams(size, size)
            // ALIGN_PARENT_END places the icon on the right in left-to-right layouts and on the
            // left in right-to-left layouts.
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams = params
            setImageResource(R.drawable.ic_copy)
            background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
            isClickable = true
            isFocusable = true
            // 2dp of padding inside the 24dp box draws the icon at 20dp while the whole 24dp box
            // still takes touches.
            setPadding(getDp(2), getDp(2), getDp(2), getDp(2))
            contentDescription = convertChineseScript("复制响铃记录")
            imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#000000"))
            // copyAllRecords asks the manager again instead of reusing displayRows, so the copied
            // text reflects what the manager returns at click time.
            setOnClickListener {
                copyAllRecords()
            }
        }
        headerLayout.addView(btnCopyIcon)

        rootLayout.addView(headerLayout)

        // Content
        val scrollView = LimitedHeightScrollView(context)

        // The WRAP_CONTENT height works with the AT_MOST cap in LimitedHeightScrollView. Short
        // content shrinks the dialog, and longer content scrolls inside at most 300dp.
        scrollView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = getDp(20)
        }
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isHorizontalScrollBarEnabled = false

        // Queried once. The choice between the empty hint and the record cards is made here and is
        // not refreshed while the dialog stays open.
        val displayRows = AlarmRingHistoryManager.getRecentDisplayRows(context)
        if (displayRows.isEmpty()) {
            val noHistoryText = TextView(context).apply {
                text = convertChineseScript("这里会记录近三天的闹钟响铃情况\n请让本软件持续在后台运行\n当前响铃记录为空")
                textSize = 14f
                gravity = Gravity.CENTER
                // Adds 8dp on top of the normal line spacing, which is kept as is by the
                // multiplier of 1.0.
                setLineSpacing(getDp(8).toFloat(), 1.0f)

                // An outline-only box with transparent fill and 8dp corners. The stroke is 1.5dp
                // truncated to whole pixels: density 2 gives 3px, and density 2.75 gives 4px.
                val borderDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    val strokeWidth = (1.5f * resources.displayMetrics.density).toInt()
                    setStroke(strokeWidth, android.graphics.Color.parseColor("#f2720e"))
                    cornerRadius = getDp(8).toFloat()
                    setColor(android.graphics.Color.TRANSPARENT)
                }
                background = borderDrawable

                setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            // Must be assigned before startHintGradient runs, because that method reaches the view
            // only through this field.
            hintTextView = noHistoryText
            scrollView.addView(noHistoryText)
            // The view has no width yet at this point, so startHintGradient defers its work with
            // post. If the width is still 0 when that runs, the text keeps its plain color.
            startHintGradient()
        } else {
            val recordsContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }

            // 添加提示信息
            val hintMessage = TextView(context).apply {
                text = convertChineseScript("📌 近三天有效响铃（不含贪睡闹钟）")
                setTextColor(android.graphics.Color.parseColor("#FF0000"))
                textSize = 12f
                setPadding(0, 0, 0, getDp(8))
            }
            recordsContainer.addView(hintMessage)

            // One bordered card per row. Each card holds a styled header line, a 1dp divider and
            // the row's list of times.
            displayRows.forEachIndexed { index, row ->
                val recordLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ContextCompat.getDrawable(context, R.drawable.alarm_table_border)
                    setPadding(0, getDp(8), 0, getDp(8))

                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The last card gets no bottom margin, so the gap before the close button
                        // comes only from that button's 20dp topMargin. With 3 rows, indices 0 and
                        // 1 get 20dp and index 2 gets 0.
                        bottomMargin = if (index == displayRows.size - 1) 0 else getDp(20)
                    }
                }

                val headerText = TextView(context).apply {
                    // The header is built by appending pieces and recording each start offset
                    // first, so every span covers exactly the piece just appended.
                    val spannable = android.text.SpannableStringBuilder()

                    // 日期部分：彩色粗体
                    val dateStart = spannable.length
                    spannable.append(row.date)
                    // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from spreading onto the text
                    // appended after it.
                    spannable.setSpan(
                        android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        dateStart,
                        spannable.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#7B1FA2")), // 紫色
                        dateStart,
                        spannable.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // 中间用文字部分
                    spannable.append(convertChineseScript("闹钟响铃"))

                    // 闹铃次数：彩色
                    val countStart = spannable.length
                    spannable.append(row.count.toString())
                    spannable.setSpan(
                        android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#FF4081")), // 粉红色
                        countStart,
                        spannable.length,
                        android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // 结尾文字部分
                    spannable.append(convertChineseScript("次,时间点:"))

                    // setTextColor affects only the parts without a ForegroundColorSpan. The date
                    // and the count keep their span colors.
                    text = spannable
                    setTextColor(android.graphics.Color.parseColor("#000000"))
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = getDp(8)
                        rightMargin = getDp(8)
                    }
                }
                recordLayout.addView(headerText)

                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getDp(1)
                    ).apply {
                        topMargin = getDp(4)
                        bottomMargin = getDp(4)
                    }
                    setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
                }
                recordLayout.addView(divider)

                val timesText = TextView(context).apply {
                    // Adding a space after each 、 separator gives line breaking a place to wrap
                    // between times. copyAllRecords makes the same replacement, so the copied text
                    // matches the screen.
                    text = row.timesText.replace("、", "、 ")
                    setTextColor(android.graphics.Color.parseColor("#F44336"))
                    textSize = 12f
                    isSingleLine = false
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = getDp(8)
                        rightMargin = getDp(8)
                    }
                }
                recordLayout.addView(timesText)

                recordsContainer.addView(recordLayout)
            }
            scrollView.addView(recordsContainer)
        }

        rootLayout.addView(scrollView)

        // Buttons
        val btnCloseBottom = MaterialButton(context).apply {
            text = convertChineseScript("关闭")
            setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
            setBackgroundColor(android.graphics.Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getDp(20)
            }
            setPadding(0, getDp(12), 0, getDp(12))

            setOnClickListener {
                dismiss()
            }
        }
        rootLayout.addView(btnCloseBottom)

        setContentView(rootLayout)

        // Copies the current window attributes so that only width, height and gravity change. The
        // width is 90% of the screen width: 1080px gives 972px.
        val params = WindowManager.LayoutParams()
        params.copyFrom(window?.attributes)
        params.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        window?.attributes = params
    }

    /**
     * Formats each row as its header, a separator line, then its times, with an extra separator
     * before every row after the first. Any exception shows a failure toast instead of
     * propagating, including a failed cast of the clipboard service.
     */
    private fun copyAllRecords() {
        try {
            val rows = AlarmRingHistoryManager.getRecentDisplayRows(context)
            // With no rows the clipboard is left untouched and only a toast is shown.
            if (rows.isEmpty()) {
                android.widget.Toast.makeText(context, convertChineseScript("暂无可复制的记录"), android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            val sb = StringBuilder()
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    sb.append("────────────────\n")
                }
                sb.append(row.date + convertChineseScript("闹钟响铃") + row.count + convertChineseScript("次,时间点:") + "\n")
                sb.append("────────────────\n")
                sb.append(row.timesText.replace("、", "、 ") + "\n")
            }

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText(convertChineseScript("响铃记录"), sb.toString())
            clipboard.setPrimaryClip(clip)

            android.widget.Toast.makeText(context, convertChineseScript("已复制到剪贴板"), android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, convertChineseScript("复制失败"), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Truncates toward zero. For example, getDp(8) at density 1.5 gives 12, and getDp(1) at
     * density 0.75 gives 0.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Draws the hint text with a horizontal gradient shader and slides it by animating the
     * shader's x translation from 0 to the view width. Each pass takes 5 seconds and repeats
     * without end.
     */
    private fun startHintGradient() {
        hintTextView?.post {
            try {
                val w = hintTextView?.width ?: 0
                // Width is 0 until the view has been laid out. In that case no shader or animator
                // is created.
                if (w <= 0) return@post
                // The palette reads the same forwards and backwards. Under MIRROR tiling, shifting
                // by the full width w maps x to the color at w−x, which equals the color at x, so
                // the frame at w matches the frame at 0 and RESTART loops without a visible jump.
                val colors = intArrayOf(
                    android.graphics.Color.parseColor("#FF5252"),
                    android.graphics.Color.parseColor("#9C27B0"),
                    android.graphics.Color.parseColor("#2196F3"),
                    android.graphics.Color.parseColor("#000000"),
                    android.graphics.Color.parseColor("#2196F3"),
                    android.graphics.Color.parseColor("#9C27B0"),
                    android.graphics.Color.parseColor("#FF5252")
                )
                hintGradient = android.graphics.LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, android.graphics.Shader.TileMode.MIRROR)
                hintGradientMatrix = android.graphics.Matrix()
                hintTextView?.paint?.shader = hintGradient
                // Cancels any earlier animator, so a repeated call does not leave two animators
                // writing to the same matrix.
                hintGradientAnimator?.cancel()
                hintGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                    duration = 5000
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatMode = android.animation.ValueAnimator.RESTART
                    // Each frame moves the matrix, reattaches it to the shader and redraws the
                    // text.
                    addUpdateListener { animator ->
                        hintGradientMatrix?.setTranslate(animator.animatedValue as Float, 0f)
                        hintGradient?.setLocalMatrix(hintGradientMatrix)
                        hintTextView?.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Removing the shader makes the text draw with its normal paint color again. When no gradient
     * was ever started, the null-safe calls do nothing.
     */
    private fun stopHintGradient() {
        try {
            hintGradientAnimator?.cancel()
            hintGradientAnimator = null
            hintGradient = null
            hintGradientMatrix = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
        } catch (_: Exception) {}
    }

    override fun show() {
        super.show()
        // 控制文本显示（对话框显示时应用简体/繁体设置）
        try {
            // Runs after super.show so the window's decor view and all its child views already
            // exist when the saved style is applied.
            ChineseScriptUtil.applySavedStyleToVisibleText(this.window?.decorView, context)
        } catch (_: Exception) {}
    }

    override fun dismiss() {
        // Stops the endless animator first, so it does not keep invalidating the hint view after
        // the dialog is gone.
        stopHintGradient()
        super.dismiss()
    }
}
