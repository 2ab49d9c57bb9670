/*
 * Shows a review-reward dialog that lets the user pick an app-store review screenshot, checks its
 * type and size, and posts it to a server as multipart form data. The name of the last uploaded
 * file is kept in private shared preferences. When none is stored, HEAD requests probe the server
 * for file names built from the device id, and a hit is saved as if it had been uploaded. Tapping
 * the image slot either previews the stored remote file or starts a new pick. Network work runs in
 * Dispatchers.IO coroutines and switches to the main thread before any callback touches views.
 */
package com.renvoro.alarm.utils

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import kotlin.io.bufferedReader
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

 /**
  * The context must be or wrap a FragmentActivity for uploads to work, because picking an image
  * needs one; other contexts only get a toast when an upload is attempted.
  */
 class GoodReviewWelfareDialog(private val context: Context) {
     private val TAG = "GoodReviewWelfareDialog"
     /**
      * Supplies the device id that is sent as a form field and also becomes the stem of the
      * uploaded and probed file names.
      */
     private val deviceInfoManager = DeviceInfoManager(context)
 
     /**
      * Holds the dialog built by show(); dismiss() sets it back to null so the next show() builds
      * a fresh one.
      */
     private var dialog: Dialog? = null
     /**
      * Created on the first tap of the image slot while a stored file name exists.
      */
     private val previewDialog by lazy { GoodReviewScreenshotPreviewDialog(context) }
     /**
      * Holds the last uploaded file name and the time it was saved; only the name is ever read
      * back.
      */
     private val prefs by lazy { context.getSharedPreferences("good_review_welfare_prefs", Context.MODE_PRIVATE) }
 
    private fun convertChineseText(text: String): String = ChineseScriptUtil.convertText(context, text)

    /**
     * Any exception from showing the dialog or restyling its text is dropped, so callers never see
     * a failure here.
     */
    private fun showDialogSafely(target: Dialog?) {
        if (target == null) return
        try {
            target.show()
            ChineseScriptUtil.applySavedStyleToVisibleText(target.window?.decorView, context)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns null when nothing is stored or the read throws; show() treats null and an empty
     * string alike as nothing uploaded.
     */
    private fun getLastUploadedFilename(): String? {
        return try { prefs.getString("last_uploaded_filename", null) } catch (_: Exception) { null }
    }

    /**
     * The timestamp is written in the same edit as the name, and apply() commits both
     * asynchronously.
     */
    private fun saveLastUploadedFilename(filename: String?) {
        try {
            prefs.edit()
                .putString("last_uploaded_filename", filename)
                .putLong("last_uploaded_time_ms", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) { }
    }

    /**
     * Removes both keys, so the next show() starts in the not-uploaded state and probes the server
     * again.
     */
    private fun clearLastUploadedFilename() {
        try {
            prefs.edit()
                .remove("last_uploaded_filename")
                .remove("last_uploaded_time_ms")
                .apply()
        } catch (_: Exception) { }
    }

    /**
     * For example, a file name "abc.png" yields the base URL followed by "/abc.png"; the probe and
     * the preview both use this form.
     */
    private fun buildRemoteImageUrl(filename: String): String = ApiConfig.REVIEW_SCREENSHOT_PIC_BASE_URL + "/" + filename

    /**
     * Reads the size column from the content provider. It returns null when the provider gives no
     * row, has no size column, or throws, and the caller then skips its size limits.
     */
    private fun getUriSizeBytes(uri: Uri): Long? {
        return try {
            val cursor = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
            cursor?.use {
                val idx = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (idx >= 0 && it.moveToFirst()) it.getLong(idx) else null
            }
        } catch (_: Exception) { null }
    }
 
    /**
     * The flag lives in the companion, so it is shared by every instance and blocks a second
     * dialog until the first one is dismissed.
     */
    companion object {
        private var isShowingDialog = false
    }
    
    /**
     * Calls the callback with true after each successful upload while the dialog stays open, so it
     * can fire more than once; it calls it with false when the user cancels.
     */
    fun show(callback: (Boolean) -> Unit) {
        if (isShowingDialog) return
        if (dialog?.isShowing == true) return
        // Set before the dialog is built; it is cleared by the dismiss listener, by dismiss(), or
        // when building throws.
        isShowingDialog = true
        
        try {
            dialog = Dialog(context, R.style.DialogTheme).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_good_review_welfare)
                // The text is restyled both here and in showDialogSafely after show().
                setOnShowListener {
                    try {
                        ChineseScriptUtil.applySavedStyleToVisibleText(window?.decorView, context)
                    } catch (_: Exception) {
                    }
                }
                // With cancelling and outside taps disabled, the cancel button is the only way the
                // user can close the dialog.
                setCancelable(false)
                setCanceledOnTouchOutside(false)

                window?.apply {
                    setGravity(Gravity.CENTER)
                    val layoutParams = WindowManager.LayoutParams()
                    layoutParams.copyFrom(attributes)

                    val screenWidth = context.resources.displayMetrics.widthPixels
                    // The window takes 90% of the screen width; for example, 1080 px becomes 972
                    // px.
                    layoutParams.width = (screenWidth * 0.9).toInt()
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

                    attributes = layoutParams
                    setBackgroundDrawableResource(android.R.color.transparent)
                }

                val btnConfirm = findViewById<MaterialButton>(R.id.btnConfirm)
                val btnCancel = findViewById<MaterialButton>(R.id.btnCancel)
                val ivUpload = findViewById<ImageView>(R.id.etDeviceId)
                val ivExampleScreenshot = findViewById<TextView>(R.id.ivExampleScreenshot)
                val tvDescription = findViewById<TextView>(R.id.tvDescription)
                // The highlighted phrases go through the same conversion as the full text, so
                // indexOf searches text in the same script; if a phrase is not found, its span is
                // skipped.
                val fullText = convertChineseText("稀有活动:在应用商店对[浅夏闹钟]五星好评并上传截图，即可免费永久激活。")
                val spannableString = android.text.SpannableString(fullText)
                
                val highlight1 = convertChineseText("稀有活动")
                val start1 = fullText.indexOf(highlight1)
                if (start1 >= 0) {
                    spannableString.setSpan(
                        android.text.style.ForegroundColorSpan(Color.parseColor("#d733b3")),
                        start1, start1 + highlight1.length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                
                val highlight2 = convertChineseText("免费永久激活")
                val start2 = fullText.indexOf(highlight2)
                if (start2 >= 0) {
                    spannableString.setSpan(
                        android.text.style.ForegroundColorSpan(Color.parseColor("#d733b3")),
                        start2, start2 + highlight2.length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                
                tvDescription?.text = spannableString

                val tvUploadHint = findViewById<TextView>(R.id.tvUploadHint)
                // These are vars because the server probe below may update them after the dialog
                // is built.
                var lastFilename = getLastUploadedFilename()
                var hasUploaded = !lastFilename.isNullOrEmpty()
                
                if (hasUploaded) {
                    tvUploadHint?.text = convertChineseText("好评截图已成功上传")
                    btnConfirm?.text = convertChineseText("重新上传")
                } else {
                    tvUploadHint?.text = convertChineseText("请上传五星好评截图")
                    btnConfirm?.text = convertChineseText("上传截图")
                }
                
                // Nothing stored locally: ask the server whether a screenshot was already uploaded
                if (lastFilename.isNullOrEmpty()) {
                    // The result arrives on the main thread. A non-empty name is saved and
                    // switches the labels to the uploaded state; a null result leaves everything
                    // as it is.
                    tryFetchScreenshotFilenameFromServer { fetchedName ->
                        if (!fetchedName.isNullOrEmpty()) {
                            lastFilename = fetchedName
                            hasUploaded = true
                            saveLastUploadedFilename(fetchedName)
                            try {
                                tvUploadHint?.text = convertChineseText("好评截图已成功上传")
                                btnConfirm?.text = convertChineseText("重新上传")
                            } catch (_: Exception) {}
                        }
                    }
                }

                val dialogContainer = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(
                    R.id.dialogContainer
                )

                // A failure to load or start the fade-in is ignored, and the dialog still shows
                // without animation.
                try {
                    val fadeIn = android.view.animation.AnimationUtils.loadAnimation(
                        context,
                        android.R.anim.fade_in
                    )
                    dialogContainer?.startAnimation(fadeIn)
                } catch (_: Exception) { }

                // The three controls are disabled for the whole pick and upload, and every exit
                // path below enables them again so the dialog cannot stay locked.
                fun pickAndUpload() {
                    // The ContextWrapper chain is unwrapped to find a FragmentActivity, which the
                    // picker needs.
                    val act = getFragmentActivity(context)
                    if (act == null) {
                        Toast.makeText(context, convertChineseText("当前页面不支持上传，请返回主界面重试"), Toast.LENGTH_SHORT).show()
                        return
                    }
                    try {
                        btnConfirm?.isEnabled = false
                        btnCancel?.isEnabled = false
                        ivUpload?.isEnabled = false
                    } catch (_: Exception) { }

                    // The callback receives null when no image was chosen.
                    OneShotImagePicker.pickImage(act) { uri ->
                        if (uri == null) {
                            Toast.makeText(context, convertChineseText("未选择图片"), Toast.LENGTH_SHORT).show()
                            try {
                                btnConfirm?.isEnabled = true
                                btnCancel?.isEnabled = true
                                ivUpload?.isEnabled = true
                            } catch (_: Exception) { }
                            return@pickImage
                        }
                        // Only types starting with "image/" pass; an unknown or blank type is
                        // rejected the same way as a non-image type.
                        val mime = try {
                            context.contentResolver.getType(uri)
                        } catch (_: Exception) { null }
                        if (mime.isNullOrBlank() || !mime.startsWith("image/", ignoreCase = true)) {
                            Toast.makeText(context, convertChineseText("仅支持图片格式"), Toast.LENGTH_SHORT).show()
                            try {
                                btnConfirm?.isEnabled = true
                                btnCancel?.isEnabled = true
                                ivUpload?.isEnabled = true
                            } catch (_: Exception) { }
                            return@pickImage
                        }
                        // An unknown size skips both limits, and the file is uploaded anyway.
                        val sizeBytes = getUriSizeBytes(uri)
                        if (sizeBytes != null) {
                            // The limits are 51,200 bytes and 2,097,152 bytes, and both ends are
                            // inclusive. For example, 40,000 bytes is too small, 51,200 passes,
                            // and 3,000,000 is too large.
                            val minBytes = 50 * 1024L
                            val maxBytes = 2 * 1024 * 1024L
                            if (sizeBytes < minBytes) {
                                Toast.makeText(context, convertChineseText("图片过小，请选择50KB以上的图片"), Toast.LENGTH_SHORT).show()
                                try {
                                    btnConfirm?.isEnabled = true
                                    btnCancel?.isEnabled = true
                                    ivUpload?.isEnabled = true
                                } catch (_: Exception) { }
                                return@pickImage
                            }
                            if (sizeBytes > maxBytes) {
                                Toast.makeText(context, convertChineseText("图片过大，请选择2MB以内的图片"), Toast.LENGTH_SHORT).show()
                                try {
                                    btnConfirm?.isEnabled = true
                                    btnCancel?.isEnabled = true
                                    ivUpload?.isEnabled = true
                                } catch (_: Exception) { }
                                return@pickImage
                            }
                        }
                        // Controls are re-enabled on both outcomes, and on failure the upload
                        // method has already shown a toast. If the server returns no file name,
                        // nothing is saved, so the label shows the uploaded state while a tap on
                        // the image slot still starts a new pick.
                        uploadReviewScreenshot(uri) { ok, uploadedName ->
                            try {
                                btnConfirm?.isEnabled = true
                                btnCancel?.isEnabled = true
                                ivUpload?.isEnabled = true
                            } catch (_: Exception) { }
                            if (ok) {
                                if (!uploadedName.isNullOrEmpty()) {
                                    saveLastUploadedFilename(uploadedName)
                                }
                                try { btnConfirm?.text = convertChineseText("重新上传") } catch (_: Exception) { }
                                try { tvUploadHint?.text = convertChineseText("好评截图已成功上传") } catch (_: Exception) { }
                                callback(true)
                            }
                        }
                    }
                }

                // With a stored name, the tap opens the remote preview, whose second argument
                // clears the stored name and resets the labels. Without a stored name, the tap
                // starts a new pick.
                ivUpload?.setOnClickListener {
                    val fname = getLastUploadedFilename()
                    if (!fname.isNullOrEmpty()) {
                        val url = buildRemoteImageUrl(fname)
                        previewDialog.show(url, {
                            clearLastUploadedFilename()
                            try {
                                tvUploadHint?.text = convertChineseText("请上传五星好评截图")
                                btnConfirm?.text = convertChineseText("上传截图")
                            } catch (_: Exception) {}
                        })
                    } else {
                        pickAndUpload()
                    }
                }
                ivExampleScreenshot?.setOnClickListener {
                    showExampleScreenshot()
                }
                
                // The confirm button always starts a new pick, which replaces an earlier upload.
                btnConfirm?.setOnClickListener {
                    pickAndUpload()
                }
                
                // The dialog is dismissed before the callback reports false.
                btnCancel?.setOnClickListener {
                    dismiss()
                    callback(false)
                }
                
                // This listener clears the shared flag however the dialog is closed, not only
                // through dismiss().
                setOnDismissListener {
                    isShowingDialog = false
                }
            }

            showDialogSafely(dialog)
        } catch (e: Exception) {
            // Clears the flag if building the dialog throws, so a later show() is not blocked.
            isShowingDialog = false
        }
    }
    
    /**
     * The finally block clears the reference and the flag even if dismissing throws.
     */
    fun dismiss() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
        } finally {
            dialog = null
            isShowingDialog = false
        }
    }

    private fun uploadReviewScreenshot(uri: Uri, callback: (Boolean, String?) -> Unit) {
        val apiUrl = ApiConfig.API_UPLOAD_REVIEW_SCREENSHOT

        // The device id and brand are read on the calling thread; if reading the id fails, a
        // random UUID is sent in its place.
        val deviceId = try { deviceInfoManager.getDeviceId() } catch (e: Exception) { java.util.UUID.randomUUID().toString() }
        val deviceBrand = try { android.os.Build.BRAND ?: "" } catch (e: Exception) { "" }

        CoroutineScope(Dispatchers.IO).launch {
            // The timestamp makes the boundary differ from one request to the next.
            val boundary = "----RenvoRoBoundary${System.currentTimeMillis()}"
            val lineEnd = "\r\n"
            val twoHyphens = "--"
            var conn: HttpURLConnection? = null
            try {
                // The request is configured inside the lambda, before the connection is used for
                // output.
                conn = NetworkHelper.openConnectionPreferHttps(apiUrl, 30000, 30000) { c -> with(c) {
                    doInput = true
                    doOutput = true
                    useCaches = false
                    requestMethod = "POST"
                    setRequestProperty("Connection", "Keep-Alive")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                } }

                // The body holds the device_id field, then an optional device_brand field, then
                // the file part, then the closing boundary that has two trailing hyphens.
                val output = DataOutputStream(conn.outputStream)
                output.writeBytes(twoHyphens + boundary + lineEnd)
                output.writeBytes("Content-Disposition: form-data; name=\"device_id\"$lineEnd")
                output.writeBytes(lineEnd)
                output.writeBytes(deviceId)
                output.writeBytes(lineEnd)

                if (deviceBrand.isNotBlank()) {
                    output.writeBytes(twoHyphens + boundary + lineEnd)
                    output.writeBytes("Content-Disposition: form-data; name=\"device_brand\"$lineEnd")
                    output.writeBytes(lineEnd)
                    output.writeBytes(deviceBrand)
                    output.writeBytes(lineEnd)
                }

                val resolver = context.contentResolver
                val mime = try { resolver.getType(uri) } catch (e: Exception) { null }
                // A png or webp type keeps that extension, and anything else becomes jpg. For
                // example, image/gif gets ".jpg" while its Content-Type header stays image/gif.
                val ext = when {
                    mime?.contains("png", ignoreCase = true) == true -> "png"
                    mime?.contains("webp", ignoreCase = true) == true -> "webp"
                    else -> "jpg"
                }
                // Characters other than letters, digits, underscore and hyphen become underscores;
                // for example, the id "a1:b2" with a PNG gives "a1_b2.png".
                val filename = "${deviceId.replace(Regex("[^A-Za-z0-9_\\-]"), "_")}.${ext}"

                output.writeBytes(twoHyphens + boundary + lineEnd)
                output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"$lineEnd")
                output.writeBytes("Content-Type: ${mime ?: "image/jpeg"}$lineEnd")
                output.writeBytes(lineEnd)

                // A null stream throws, and the outer catch turns it into a failure toast that
                // shows this message.
                val input = resolver.openInputStream(uri) ?: throw IllegalStateException("无法读取图片")
                input.use { ins ->
                    val buffer = ByteArray(8 * 1024)
                    val bis = BufferedInputStream(ins)
                    var len: Int
                    // Copies the image in chunks of up to 8 KiB until read returns -1.
                    while (bis.read(buffer).also { len = it } != -1) {
                        output.write(buffer, 0, len)
                    }
                }
                // Each part has to end with CRLF before the next boundary line.
                output.writeBytes(lineEnd)

                output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                output.flush()
                // The body is finished and closed before the response code is read, so the
                // complete request has been written.
                output.close()

                val code = conn.responseCode
                val isSuccess = code in 200..299
                // A failure while reading the response body leaves it empty
                val responseText = try {
                    // The success flag only chooses which stream to read; the error stream can be
                    // null, which gives an empty body.
                    val stream = if (isSuccess) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) { "" }

                var serverFilename: String? = null
                try {
                    val trimmed = responseText.trim()
                    // Only a body that starts with "{" is parsed. optString gives "" for a missing
                    // key, so serverFilename then stays null.
                    if (trimmed.startsWith("{")) {
                        val json = JSONObject(responseText)
                        val fn = json.optString("filename")
                        if (fn.isNotBlank()) serverFilename = fn
                    }
                } catch (_: Exception) { }

                withContext(Dispatchers.Main) {
                    // Only status 200 counts as success here; any other code, 201 included,
                    // produces the failure toast with that code.
                    if (code == 200) {
                        Toast.makeText(context, convertChineseText("上传成功，审核通过后将自动永久激活"), Toast.LENGTH_LONG).show()
                        callback(true, serverFilename)
                    } else {
                        Toast.makeText(context, convertChineseText("上传失败：服务不可用($code)"), Toast.LENGTH_SHORT).show()
                        callback(false, null)
                    }
                }
            } catch (e: Exception) {
                // Exceptions from connecting, writing or reading end up here, and the callback
                // reports false with no file name.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, convertChineseText("上传失败：${e.message}"), Toast.LENGTH_SHORT).show()
                    callback(false, null)
                }
            } finally {
                // Runs on every path, so the connection is released whether the upload succeeds or
                // fails.
                try { conn?.disconnect() } catch (_: Exception) { }
            }
        }
    }

    private fun getFragmentActivity(ctx: Context): FragmentActivity? {
        var c: Context? = ctx
        // Walks down baseContext links, so an activity wrapped in a ContextThemeWrapper is still
        // found. The loop ends at the first context that is not a wrapper, which is then cast.
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return c as? FragmentActivity
    }

    private fun dpToPx(dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // The product is truncated, not rounded; for example, 16 dp at density 2.75 gives 44 px.
        return (dp * density).toInt()
    }
    
    // Probes the candidate file names on the server with HEAD requests and reports the first one found
    private fun tryFetchScreenshotFilenameFromServer(callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = try {
                    deviceInfoManager.getDeviceId()
                } catch (e: Exception) {
                    // When the device id cannot be read, the coroutine returns without calling the
                    // callback at all, so the dialog labels stay unchanged.
                    return@launch
                }
                
                val deviceBrand = try {
                    android.os.Build.BRAND ?: ""
                } catch (e: Exception) {
                    ""
                }
                
                val sanitizedDeviceId = deviceId.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
                
                val sanitizedBrand = if (deviceBrand.isNotBlank()) {
                    // The brand keeps letters, digits, underscore, hyphen and CJK ideographs, and
                    // is cut to 20 characters; for example, "Pixel 8" becomes "Pixel_8".
                    deviceBrand.replace(Regex("[^A-Za-z0-9_\\-\\u4e00-\\u9fa5]"), "_").take(20)
                } else ""
                
                // The candidate list holds up to six names, brand-suffixed ones first. For
                // example, id "abc" and brand "Pixel" give abc_Pixel.png, abc_Pixel.jpg,
                // abc_Pixel.webp, abc.png, abc.jpg and abc.webp.
                val extensions = listOf("png", "jpg", "webp")
                val possibleFilenames = mutableListOf<String>()
                
                if (sanitizedBrand.isNotBlank()) {
                    for (ext in extensions) {
                        possibleFilenames.add("${sanitizedDeviceId}_${sanitizedBrand}.${ext}")
                    }
                }
                
                for (ext in extensions) {
                    possibleFilenames.add("${sanitizedDeviceId}.${ext}")
                }
                
                for (filename in possibleFilenames) {
                    val imageUrl = buildRemoteImageUrl(filename)
                    
                    try {
                        // A candidate whose request throws is skipped, and probing continues with
                        // the next name.
                        val conn = NetworkHelper.openHeadConnection(imageUrl)
                        val responseCode = conn.responseCode
                        conn.disconnect()
                        
                    // The first candidate that answers 200 wins, and no later names are checked.
                    if (responseCode == 200) {
                        withContext(Dispatchers.Main) {
                            callback(filename)
                        }
                        return@launch
                        }
                        
                    } catch (e: Exception) {
                    }
                }
                
                // Reports null when no candidate exists on the server.
                withContext(Dispatchers.Main) {
                    callback(null)
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "尝试从服务器获取截图文件名失败", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    private fun showExampleScreenshot() {
        try {
            // The sample image comes from a bundled asset through AssetDecryptor. A null bitmap or
            // any exception ends in the same load-failure toast.
            val inputStream: InputStream = AssetDecryptor.open(context, "web/recommend_pic.jpg")
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            
            if (bitmap != null) {
                val imageDialog = Dialog(context, R.style.DialogTheme).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(R.layout.dialog_good_review_preview)
                    // Unlike the main dialog, this one closes on back or an outside tap, and it
                    // takes 95% of the screen width.
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                    
                    window?.apply {
                        setGravity(Gravity.CENTER)
                        val layoutParams = WindowManager.LayoutParams()
                        layoutParams.copyFrom(attributes)
                        val screenWidth = context.resources.displayMetrics.widthPixels
                        layoutParams.width = (screenWidth * 0.95).toInt()
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                        attributes = layoutParams
                        setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    
                    val progressBar = findViewById<android.widget.ProgressBar>(R.id.progressBar)
                    val ivPreview = findViewById<ImageView>(R.id.ivPreview)
                    val btnClose = findViewById<MaterialButton>(R.id.btnClose)
                    val tvTitle = findViewById<TextView>(R.id.tvTitle)
                    
                    tvTitle?.text = convertChineseText("参考截图")
                    btnClose?.setOnClickListener { dismiss() }
                    
                    // The image is already decoded, so the progress bar is hidden and the preview
                    // is shown at once.
                    progressBar?.visibility = android.view.View.GONE
                    ivPreview?.visibility = android.view.View.VISIBLE
                    ivPreview?.setImageBitmap(bitmap)
                }
                
                showDialogSafely(imageDialog)
            } else {
                Toast.makeText(context, convertChineseText("示例图片加载失败"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, convertChineseText("示例图片加载失败"), Toast.LENGTH_SHORT).show()
        }
    }
}
