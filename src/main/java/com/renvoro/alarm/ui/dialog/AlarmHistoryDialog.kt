/*
 * Shows a dialog listing recent alarm history, or a boxed hint when there is none. onCreate builds
 * every view in code: a header, a scroll area no taller than 300dp, and a close button. The rows
 * come from AlarmHistoryManager.getRecent7DaysForDisplay. Each row shows its date, its ring count
 * and its list of times. On the empty path, startHintGradient animates a moving colour gradient
 * across the hint text. The hint fields hold the state that the animator's update listener uses,
 * and dismiss clears that state through stopHintGradient.
 */
package com.renvoro.alarm.ui.dialog

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AlarmHistoryManager
import com.renvoro.alarm.utils.PaymentManager

class AlarmHistoryDialog(context: Context) : PaymentAwareDialog(context, R.style.DialogTheme) {
    private val paymentManager = PaymentManager.getInstance(context)
    /**
     * Set only on the empty-history path, so the gradient helpers do nothing when rows exist.
     */
    private var hintTextView: TextView? = null
    /**
     * Runs forever once started, so it stays alive until stopHintGradient cancels it.
     */
    private var hintGradientAnimator: ValueAnimator? = null
    private var hintGradient: LinearGradient? = null
    private var hintGradientMatrix: Matrix? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Converts 24dp to pixels and truncates; at density 2.0 this gives 48px on every side.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.payment_dialog_background)
        }

        // Header (icon + title)
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val icon = ImageView(context).apply {
            val size = (24 * context.resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageResource(R.drawable.ic_history)
            setColorFilter(Color.parseColor("#000000"))
        }
        val title = TextView(context).apply {
            text = "闹钟记录"
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
            setPadding(getDp(8), 0, 0, 0)
        }
        header.addView(icon)
        header.addView(title)
        mainLayout.addView(header)

        val rows = AlarmHistoryManager.getRecent7DaysForDisplay(context)
        // With any row present, the hint and its animation are never created.
        val showHint = rows.isEmpty()
        // Scrollable container, capped at 300dp height
        val maxHeight = (300 * context.resources.displayMetrics.density).toInt()
        // onMeasure swaps the parent's height spec for AT_MOST maxHeight, so the view wraps short
        // content but stops at 300dp and scrolls past that; at density 3.0 the cap is 900px.
        val scrollView = object : ScrollView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val hSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, hSpec)
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = getDp(20) }
        }

        if (showHint) {
            // Empty state
            hintTextView = TextView(context).apply {
                text = "这里会记录近三天的自动语音闹钟情况\n请让本软件持续在后台运行\n当前闹钟记录为空"
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                setLineSpacing(getDp(8).toFloat(), 1f)
                val bg = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    setStroke((1.5 * resources.displayMetrics.density).toInt(), Color.parseColor("#f2720e"))
                    cornerRadius = getDp(8).toFloat()
                    setColor(Color.TRANSPARENT)
                }
                background = bg
                setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            // startHintGradient runs after the view is attached here, and it defers its work with
            // post until layout has given the text a width.
            scrollView.addView(hintTextView)
            startHintGradient()
        } else {
            val itemsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Each history row becomes a bordered block: a styled summary line, a 1dp divider,
            // then the list of times.
            rows.forEachIndexed { index, r ->
                val itemLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.alarm_table_border)
                    setPadding(0, getDp(8), 0, getDp(8))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The last block gets no bottom margin, so the gap above the close button
                        // is only that button's 20dp top margin.
                        bottomMargin = if (index == rows.size - 1) 0 else getDp(20)
                        topMargin = 0
                    }
                }

                // Builds date + fixed label + count + fixed label. The date span is bold purple
                // and the count span is pink, and each span's start is taken from builder.length
                // just before its append. For date "D" and count 3, the date span covers 0..1 and
                // the count span covers the single character "3".
                val line1 = TextView(context).apply {
                    val builder = SpannableStringBuilder()
                    val datePart = r.date
                    val start1 = builder.length
                    builder.append(datePart)
                    builder.setSpan(StyleSpan(Typeface.BOLD), start1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.setSpan(ForegroundColorSpan(Color.parseColor("#7B1FA2")), start1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.append("闹钟响铃")
                    val countStart = builder.length
                    builder.append(r.count.toString())
                    builder.setSpan(ForegroundColorSpan(Color.parseColor("#FF4081")), countStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    builder.append("次,时间点:")
                    text = builder
                    setTextColor(Color.parseColor("#000000"))
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = getDp(8); rightMargin = getDp(8) }
                }

                val divider = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getDp(1)
                    ).apply {
                        topMargin = getDp(4)
                        bottomMargin = getDp(4)
                    }
                    setBackgroundColor(Color.parseColor("#3F51B5"))
                }

                val timesView = TextView(context).apply {
                    // add spaces after Chinese punctuation comma
                    text = r.timesText.replace("、", "、 ")
                    setTextColor(Color.parseColor("#F44336"))
                    textSize = 12f
                    isSingleLine = false
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = getDp(8); rightMargin = getDp(8) }
                }

                itemLayout.addView(line1)
                itemLayout.addView(divider)
                itemLayout.addView(timesView)
                itemsLayout.addView(itemLayout)
            }
            scrollView.addView(itemsLayout)
        }
        mainLayout.addView(scrollView)

        // Close button
        val closeButton = MaterialButton(context).apply {
            text = "关闭"
            setTextColor(Color.parseColor("#FFFFFF"))
            setBackgroundColor(Color.parseColor("#3F51B5"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = getDp(20) }
            setPadding(0, getDp(12), 0, getDp(12))
            setOnClickListener { dismiss() }
        }
        mainLayout.addView(closeButton)

        // The window attributes are copied and changed after setContentView, so the width applies
        // to the window that now holds the content.
        setContentView(mainLayout)
        val params = WindowManager.LayoutParams().apply {
            copyFrom(window?.attributes)
            // The dialog is 90% of the screen width; on a 1080px-wide screen it is 972px.
            width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }
        window?.attributes = params
    }

    /**
     * Truncates toward zero; at density 2.75, getDp(1) is 2 and getDp(8) is 22.
     */
    private fun getDp(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Uses post so that width is read after layout. If the width is still 0, it returns without
     * installing a shader and does not try again.
     */
    private fun startHintGradient() {
        hintTextView?.post {
            try {
                val width = hintTextView?.width ?: 0
                if (width <= 0) return@post
                val colors = intArrayOf(
                    Color.parseColor("#FF5252"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#000000"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#FF5252")
                )
                // The gradient spans exactly one text width and MIRROR tiles it beyond that. The
                // colour list reads the same backwards, so the mirrored tile looks identical to
                // the original.
                hintGradient = LinearGradient(
                    0f, 0f, width.toFloat(), 0f,
                    colors,
                    null,
                    Shader.TileMode.MIRROR
                )
                hintGradientMatrix = Matrix()
                // A shader on the paint replaces the plain text colour when the text is drawn.
                hintTextView?.paint?.shader = hintGradient
                // Cancels any earlier animator so that two listeners never fight over the same
                // matrix.
                hintGradientAnimator?.cancel()
                // Slides the gradient from 0 to one width every 5 seconds. Because of the
                // symmetric palette and MIRROR tiling, the restart from width back to 0 shows no
                // visible jump.
                hintGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                    duration = 5000L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    repeatMode = ValueAnimator.RESTART
                    addUpdateListener { animator ->
                        val value = animator.animatedValue as Float
                        hintGradientMatrix?.setTranslate(value, 0f)
                        hintGradient?.setLocalMatrix(hintGradientMatrix)
                        hintTextView?.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Cancels the animator, drops the gradient objects and removes the shader, then redraws so the
     * text falls back to its plain colour.
     */
    private fun stopHintGradient() {
        try {
            hintGradientAnimator?.cancel()
            hintGradientAnimator = null
            hintGradientMatrix = null
            hintGradient = null
            hintTextView?.paint?.shader = null
            hintTextView?.invalidate()
        } catch (_: Exception) {}
    }

    override fun dismiss() {
        // The gradient must stop before the dialog goes away, because an INFINITE animator would
        // otherwise keep calling invalidate on a detached view.
        stopHintGradient()
        super.dismiss()
    }
}
