/*
 * Shows a modal confirmation dialog with a title, a message and two buttons, all given as strings
 * and passed through ChineseScriptUtil.convertText before display. onCreate sizes the window to
 * 90% of screen width and sets the texts. Each button runs its callback and then dismisses. After
 * wiring, the saved script style is applied again to the visible views.
 */
package com.renvoro.alarm.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.LogUtils

/**
 * 删除确认对话框
 */
class DeleteConfirmDialog(
    context: Context,
    private val title: String = "确认删除",
    private val content: String = "确定要删除这条提醒吗？",
    private val confirmText: String = "确认",
    private val cancelText: String = "取消",
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) : Dialog(context, R.style.DialogTheme) {
    
    private val TAG = "DeleteConfirmDialog"
    
    /**
     * Every displayed string, whether a default or supplied by the caller, goes through this one
     * conversion.
     */
    private fun convertScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_delete_confirm)
        
        // 设置对话框背景透明
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // 计算实际显示尺寸，控制对话框大小
        val lp = window?.attributes
        // On a 1080 px wide screen this gives 972 px, with any fraction dropped by toInt.
        lp?.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()  // 宽度为屏幕90%
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT  // 高度自适应
        lp?.gravity = Gravity.CENTER
        window?.attributes = lp
        
        // 初始化UI
        val tvTitle = findViewById<TextView>(R.id.tvDialogTitle)
        val tvContent = findViewById<TextView>(R.id.tvDialogContent)
        val btnCancel = findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = findViewById<TextView>(R.id.btnConfirm)
        
        // 设置文本
        tvTitle?.text = convertScript(title)
        tvContent?.text = convertScript(content)
        btnCancel?.text = convertScript(cancelText)
        btnConfirm?.text = convertScript(confirmText)
        
        // 设置点击事件
        btnCancel?.setOnClickListener {
            // onCancel runs only from this button. The back key cancels the dialog without calling
            // it, because no cancel listener is set here.
            onCancel?.invoke()
            dismiss()
        }
        
        btnConfirm?.setOnClickListener {
            // An exception from onConfirm is logged and not rethrown. dismiss still runs
            // afterwards, so the dialog closes whether or not the callback succeeded.
            try {
                onConfirm()
            } catch (e: Exception) {
                LogUtils.e(TAG, "确认删除操作失败: ${e.message}", e)
            }
            dismiss()
        }
        
        // 点击外部不关闭，返回键仍可取消
        setCanceledOnTouchOutside(false)
        setCancelable(true)

        // 简繁转换 - 应用已保存的样式
        try {
            // Applied to both the content root and the decor view. Any exception is swallowed, so
            // a styling failure does not stop the dialog from showing.
            ChineseScriptUtil.applySavedStyleToVisibleText(findViewById<View?>(android.R.id.content), context)
            ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
        } catch (e: Exception) {
            // ignore
        }
    }
}
