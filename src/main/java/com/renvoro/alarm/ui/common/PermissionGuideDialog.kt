/*
 * Builds and shows a guide dialog from a shell layout whose title, hint and button texts pass
 * through ChineseScriptUtil, with body text coming either from a caller's content layout or from a
 * plain message. show() fills the shell, creates the AlertDialog and wires the close and go
 * buttons. Before showing it, show() calls setupDialogHeight, which registers a show listener;
 * after the dialog appears, that listener posts applyHeightLimits to cap the height at 66% of the
 * screen. applyDialogWidth runs only after show(), setting the window to 90% of the screen width.
 */
package com.renvoro.alarm.ui.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.widget.NestedScrollView

import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil

/**
 * “权限/OEM 自启动引导”对话框。
 * 说明：
 * - 使用自定义布局 `R.layout.dialog_permission_guide`，显示指引标题；
 * - 内容：可通过 `contentLayoutRes` 嵌入具体内容布局，或由 `message` 直接展示；
 * - 提供“前往设置”按钮，点击执行回调后关闭对话框。
 */
object PermissionGuideDialog {

    /**
     * 显示引导对话框。
     * @param context 上下文
     * @param layoutInflater 布局填充器（通常来自 Activity/Fragment）
     * @param title 标题
     * @param contentLayoutRes 内容布局资源 ID（可选）
     * @param message 若不使用 contentLayoutRes，可直接提供正文消息
     * @param onBindContent 内容布局填充后的绑定回调（可选）
     * @param onGo 点击“前往设置”的回调
     */
    fun show(
        context: Context,
        layoutInflater: LayoutInflater,
        title: String,
        @LayoutRes contentLayoutRes: Int = 0,
        message: CharSequence? = null,
        onBindContent: ((View) -> Unit)? = null,
        onGo: () -> Unit
    ) {
        // Local shorthand that runs convertText with this dialog's context, used for the mirrored
        // or direct message text.
        fun cs(s: String) = ChineseScriptUtil.convertText(context, s)
        // 载入统一的对话框壳布局
        val view = layoutInflater.inflate(R.layout.dialog_permission_guide, null)
        view.findViewById<TextView?>(R.id.tvGuideTitle)?.let { tv ->
            ChineseScriptUtil.setStyledText(tv, context, title)
        }
        
        // 设置“请按上方指引完成系统设置”提示文本
        view.findViewById<TextView?>(R.id.tvGuideActionHint)?.let { tv ->
            ChineseScriptUtil.setStyledText(tv, context, "请按上方指引完成系统设置")
        }
        view.findViewById<TextView?>(R.id.tvGuideGoText)?.let { tv ->
            ChineseScriptUtil.setStyledText(tv, context, "前往设置")
        }
        
        // Either view may be absent from the shell, so every later use goes through a null-safe
        // call.
        val contentScroll = view.findViewById<NestedScrollView?>(R.id.guideContentScroll)
        val container = view.findViewById<FrameLayout?>(R.id.guideContentContainer)

        // A non-zero layout wins over message, so message is ignored whenever contentLayoutRes is
        // set; with neither given, tvGuideMessage keeps its layout defaults.
        if (contentLayoutRes != 0) {
            // 使用内容布局并由调用方绑定
            val child = layoutInflater.inflate(contentLayoutRes, container, true)
            // With attachToRoot true and a non-null container, inflate returns the container
            // rather than the inflated root, so the callback and the messageText lookup below see
            // the whole container subtree.
            onBindContent?.invoke(child)
            // 取子布局内的 messageText，镜像到壳布局的消息文本
            child.findViewById<TextView?>(R.id.messageText)?.let { src ->
                view.findViewById<TextView?>(R.id.tvGuideMessage)?.let { dst ->
                    if (!src.text.isNullOrEmpty()) {
                        // The callback has already run, so text it set on messageText is what gets
                        // copied; the source view is then removed even when empty, but only if
                        // tvGuideMessage exists.
                        val raw = src.text.toString()
                        // The tag keeps the unconverted source text next to the converted display
                        // text.
                        dst.setTag(R.id.tag_font_script_base_text, raw)
                        dst.text = cs(raw)
                        dst.visibility = View.VISIBLE
                    }
                    // 从内容布局中移除原消息，避免重复显示
                    (src.parent as? ViewGroup)?.removeView(src)
                }
            }
        } else if (!message.isNullOrEmpty()) {
            // 直接展示正文消息
            view.findViewById<TextView?>(R.id.tvGuideMessage)?.let { tv ->
                val raw = message.toString()
                tv.setTag(R.id.tag_font_script_base_text, raw)
                tv.text = cs(raw)
                // Only this branch hides the scroll container, since a plain message leaves it
                // with nothing to show.
                tv.visibility = View.VISIBLE
            }
            // 如果只有文字，隐藏滚动容器避免空白
            contentScroll?.visibility = View.GONE
        }

        // Created before the listeners are set so the click handlers can capture it and dismiss
        // it.
        val dialog: AlertDialog = AlertDialog.Builder(context, R.style.DialogTheme)
            .setView(view)
            .create()

        // 让根容器宽度填满父容器
        view.findViewById<View?>(R.id.guideDialogRoot)?.let { root ->
            root.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 事件：关闭、前往
        view.findViewById<View?>(R.id.btnGuideClose)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<View?>(R.id.btnGuideGo)?.setOnClickListener {
            // The finally block dismisses even when onGo throws, and the exception still
            // propagates to the click dispatcher.
            try { onGo() } finally { dialog.dismiss() }
        }

        // 动态高度限制（66%屏高），内部可滚动
        setupDialogHeight(context, dialog, view)

        // The show listener set in setupDialogHeight must be registered before this call for the
        // height limit to run.
        dialog.show()
        applyDialogWidth(context, dialog)
        // Restyles both the shell and the window's decor view; any exception is swallowed so
        // styling never breaks a dialog already on screen.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(view, context)
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) {}
    }

    /**
     * Forces the window to 90% of the screen width, centered, with wrapped height.
     */
    private fun applyDialogWidth(context: Context, dialog: Dialog) {
        val screenWidth = context.resources.displayMetrics.widthPixels
        // For example, a screen 1080 px wide gives a dialog width of 972 px.
        val dialogWidth = (screenWidth * 0.90).toInt()
        dialog.window?.let { window ->
            //设置宽度与居中
            window.setGravity(Gravity.CENTER)

            // 直接设置窗口参数的宽度
            val lp = WindowManager.LayoutParams().apply {
                // Copying the current attributes keeps everything else as it was and overrides
                // only width and height.
                copyFrom(window.attributes)
                width = dialogWidth
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window.attributes = lp
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * 限制弹窗最大高度为屏幕高度的66%
     */
    private fun setupDialogHeight(context: Context, dialog: Dialog, shellView: View) {
        val screenHeight = context.resources.displayMetrics.heightPixels
        // For example, a screen 2400 px high gives a cap of 1584 px.
        val maxDialogHeight = (screenHeight * 0.66).toInt()

        // 配置滚动容器
        val contentScroll = shellView.findViewById<NestedScrollView?>(R.id.guideContentScroll)
        contentScroll?.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }

        // 在 dialog 显示后再测量
        dialog.setOnShowListener {
            // Falls back to the shell itself when the layout has no guideDialogRoot.
            val root = shellView.findViewById<View?>(R.id.guideDialogRoot) ?: shellView
            // Posting defers the measurement to a later pass of the UI thread's queue, after the
            // show listener returns.
            root.post {
                applyHeightLimits(context, root, contentScroll, shellView, maxDialogHeight)
            }
        }
    }

    /**
     * Resets the root and scroll view to wrap content, measures the root at 90% screen width with
     * unbounded height, and only if it is taller than the cap fixes the root at the cap, letting
     * the scroll view take the leftover space.
     */
    private fun applyHeightLimits(
        context: Context,
        root: View,
        contentScroll: NestedScrollView?,
        shellView: View,
        maxDialogHeight: Int
    ) {
        // 先让对话框高度为包裹内容
        val rootLp = root.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootLp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        root.layoutParams = rootLp

        // 保证内容区域在需要时才占用剩余空间
        val lp = contentScroll?.layoutParams as? LinearLayout.LayoutParams
        // The weight settings apply only when the scroll view sits in a LinearLayout; otherwise
        // the cast gives null and they are skipped.
        lp?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.weight = 0f
            contentScroll?.layoutParams = it
        }

        // 测量包裹内容高度
        val widthSpecs = View.MeasureSpec.makeMeasureSpec(
            (context.resources.displayMetrics.widthPixels * 0.90).toInt(),
            View.MeasureSpec.EXACTLY
        )
        // UNSPECIFIED lets the content report its full natural height rather than a clipped one.
        val heightSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        root.measure(widthSpecs, heightSpecs)
        val desiredHeight = root.measuredHeight

        // For example, a measured height of 1800 px against a cap of 1584 px sets the root to 1584
        // px, and height 0 with weight 1 makes the scroll view fill what the other children leave.
        val shouldLimit = desiredHeight > maxDialogHeight
        if (shouldLimit) {
            // 限制对话框与滚动容器高度
            rootLp.height = maxDialogHeight
            lp?.let {
                it.height = 0
                it.weight = 1f
                contentScroll?.layoutParams = it
            }
        }
        root.layoutParams = rootLp

        // 调整外层滚动容器，避免双层滚动
        var parent = shellView.parent
        // Walks up from the shell and adjusts only the first scrolling ancestor other than
        // contentScroll, giving it the same height rule with nested scrolling off.
        while (parent != null) {
            // NestedScrollView does not extend ScrollView, so both branches are needed to catch
            // either kind.
            when (parent) {
                is ScrollView -> {
                    val pLp = parent.layoutParams
                    pLp?.let {
                        it.height = if (shouldLimit) maxDialogHeight else ViewGroup.LayoutParams.WRAP_CONTENT
                        parent.layoutParams = it
                    }
                    parent.isFillViewport = shouldLimit
                    parent.isNestedScrollingEnabled = false
                    break
                }
                is NestedScrollView -> {
                    if (parent == contentScroll) {
                        parent = parent.parent
                        continue
                    }
                    val pLp = parent.layoutParams
                    pLp?.let {
                        it.height = if (shouldLimit) maxDialogHeight else ViewGroup.LayoutParams.WRAP_CONTENT
                        parent.layoutParams = it
                    }
                    parent.isFillViewport = shouldLimit
                    parent.isNestedScrollingEnabled = false
                    break
                }
                else -> parent = parent.parent
            }
        }

        // Requests a new layout so the changed layout params take effect.
        root.requestLayout()
    }
}
