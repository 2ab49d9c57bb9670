/*
 * Shows a dialog asking whether to leave the app. It cannot be cancelled, is sized to 80% of the
 * screen width, and is converted to the saved Chinese script each time it starts. Callers attach
 * listeners through the setters before showing it. Choosing to reconsider dismisses the dialog and
 * opens a PrivacyPolicyDialog, passing on the stored privacy listener. Choosing to exit notifies
 * the listener, finishes the activity and ends the process.
 */
package com.renvoro.alarm.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import kotlin.system.exitProcess

/**
 * 退出确认对话框
 */
class ExitConfirmDialog : DialogFragment() {
    
    companion object {
        const val TAG = "ExitConfirmDialog"
        
        fun newInstance(): ExitConfirmDialog {
            return ExitConfirmDialog()
        }
    }
    
    private var exitConfirmListener: ExitConfirmListener? = null
    /**
     * This listener is only forwarded to the PrivacyPolicyDialog opened on reconsider. When it is
     * null, that dialog gets no listener.
     */
    private var privacyPolicyListener: PrivacyPolicyDialog.PrivacyPolicyListener? = null
    
    interface ExitConfirmListener {
        /**
         * 确认退出
         */
        fun onConfirmExit()
        
        /**
         * 再想一想
         */
        fun onReconsider()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        // Back presses and outside taps cannot close the dialog, so the user has to pick one of
        // the two buttons.
        isCancelable = false
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_exit_confirm, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnReconsider = view.findViewById<MaterialButton>(R.id.btn_reconsider)
        val btnExit = view.findViewById<MaterialButton>(R.id.btn_exit)

        btnReconsider.setOnClickListener {
            // The manager is taken from the activity before dismiss(), so the privacy dialog is
            // shown on a manager that is not tied to this fragment.
            val fragmentManager = requireActivity().supportFragmentManager
            dismiss()
            exitConfirmListener?.onReconsider()
            
            // 显示隐私政策对话框
            PrivacyPolicyDialog.newInstance().apply {
                privacyPolicyListener?.let { setPrivacyPolicyListener(it) }
            }.show(fragmentManager, "PrivacyPolicyDialog")
        }
        
        btnExit.setOnClickListener {
            exitConfirmListener?.onConfirmExit()
            dismiss()
            // 退出程序
            requireActivity().finish()
            // No code after exitProcess runs, which is why the listener is called and the dialog
            // dismissed first.
            exitProcess(0)
        }
    }
    
    /**
     * 设置退出确认监听器
     */
    fun setExitConfirmListener(listener: ExitConfirmListener) {
        exitConfirmListener = listener
    }
    
    /**
     * 设置隐私政策监听器
     */
    fun setPrivacyPolicyListener(listener: PrivacyPolicyDialog.PrivacyPolicyListener?) {
        privacyPolicyListener = listener
    }
    
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // 根据用户保存的风格，切换为简体或繁体显示
        try {
            // Both the fragment view and the window decor view are converted. Any exception is
            // swallowed, leaving the text as inflated.
            ChineseScriptUtil.applySavedStyleToVisibleText(view, requireContext())
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog?.window?.decorView, requireContext())
        } catch (_: Exception) {}
    }
}
