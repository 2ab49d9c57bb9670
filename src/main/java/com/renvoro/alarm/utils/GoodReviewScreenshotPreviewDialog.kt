/*
 * Shows a centered dialog that downloads an image over HTTP on an IO coroutine and displays it,
 * with a spinner until the bitmap is decoded. show builds the window, starts the download, ties
 * cancelling that download to the window's decor view detaching, then stores and shows the dialog;
 * dismiss closes it and clears the field. A non-200 response runs onMissing before a toast and
 * dismissal, and decode failures or exceptions also toast and dismiss. Every view update is
 * switched back to the main dispatcher.
 */
package com.renvoro.alarm.utils

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoodReviewScreenshotPreviewDialog(private val context: Context) {

    internal fun cs(text: String): String =
        ChineseScriptUtil.convertText(context, text)

    /**
     * Any exception from showing or restyling is swallowed, and the dialog stays assigned to the
     * field either way.
     */
    private fun showDialogSafely(target: Dialog?) {
        if (target == null) return
        try {
            target.show()
            val top = target.window?.decorView
            ChineseScriptUtil.applySavedStyleToVisibleText(top, context)
        } catch (_: Exception) {
        }
    }

    private var dialog: Dialog? = null

    fun show(imageUrl: String, onMissing: (() -> Unit)? = null) {
        // Guards only against a second preview while one is visible; a dialog closed by the button
        // or an outside tap stays in the field with isShowing false, so a new one is built.
        if (dialog?.isShowing == true) return
        val d = Dialog(context, R.style.DialogTheme)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_good_review_preview)
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
        val window = d.window
        window?.apply {
            setGravity(Gravity.CENTER)
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(attributes)
            // On a 1080 px wide display this gives 1026 px.
            lp.width = (d.context.resources.displayMetrics.widthPixels * 0.95).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = lp
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        val progress = d.findViewById<ProgressBar>(R.id.progressBar)
        val iv = d.findViewById<ImageView>(R.id.ivPreview)
        val btnClose = d.findViewById<MaterialButton>(R.id.btnClose)
        btnClose?.setOnClickListener { d.dismiss() }

        progress?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the image view's layout space while the spinner shows.
        iv?.visibility = View.INVISIBLE

        // This scope is not tied to any lifecycle; the only cancellation comes from the detach
        // listener below.
        val job = CoroutineScope(Dispatchers.IO).launch {
            var conn: HttpURLConnection? = null
            try {
                conn = NetworkHelper.openGetConnection(imageUrl, 20_000, 20_000)
                // Any code other than 200, including redirects or 204, is treated as an expired
                // screenshot.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        onMissing?.invoke()
                        Toast.makeText(
                            d.context,
                            cs("截图已失效，请重新上传"),
                            Toast.LENGTH_SHORT
                        ).show()
                        d.dismiss()
                    }
                    return@launch
                }
                // The whole body is read into memory before decoding.
                val bytes = conn.inputStream.use { it.readBytes() }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                withContext(Dispatchers.Main) {
                    if (bmp != null) {
                        iv?.setImageBitmap(bmp)
                        progress?.visibility = View.GONE
                        iv?.visibility = View.VISIBLE
                    } else {
                        progress?.visibility = View.GONE
                        Toast.makeText(
                            d.context,
                            cs("预览失败：图片解析失败"),
                            Toast.LENGTH_SHORT
                        ).show()
                        d.dismiss()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progress?.visibility = View.GONE
                    Toast.makeText(
                        d.context,
                        cs("预览失败：${e.message}"),
                        Toast.LENGTH_SHORT
                    ).show()
                    d.dismiss()
                }
            } finally {
                // Runs on every path, including the early return after a non-200 response.
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
        // Dismissing the dialog detaches its decor view, which cancels a download still in
        // progress.
        window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { job.cancel() }
        })

        // Stored before showing so dismiss can reach it even if showing fails.
        dialog = d
        showDialogSafely(dialog)
    }

    fun dismiss() {
        try { dialog?.dismiss() } catch (_: Exception) {}
        // Clearing the field means the next show always builds a fresh dialog.
        dialog = null
    }
}
