/*
 * Moves a paid activation between this device and another device id, in whichever direction the
 * local paid flag allows. show() reads local state, fills the form and, on confirm, first calls
 * requestQuotaOrTransfer with dry run on. Only when that check passes does a second confirmation
 * dialog open, and its yes button sends the same request with dry run off. After a successful real
 * transfer the code rewrites the payment and email preferences, sends status broadcasts limited to
 * the app package, and calls onTransferSuccess. The form dialog and the latest confirmation dialog
 * are kept in fields shared by show() and dismiss().
 */
package com.renvoro.alarm.utils

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Takes its paid flag, preferences and server calls from paymentManager. onTransferSuccess runs
 * once, after a real transfer succeeds, and any exception it throws is swallowed so that both
 * dialogs still close.
 */
class ActivationTransferDialog(
    private val context: Context,
    private val paymentManager: PaymentManager,
    private val onTransferSuccess: () -> Unit
) {
    
    /**
     * Form dialog, assigned just before it is shown; while it is showing, a second show() call
     * returns at once.
     */
    private var dialog: Dialog? = null
    /**
     * Holds the most recent confirmation dialog and is overwritten each time a dry run passes.
     */
    private var confirmDialogRef: Dialog? = null
    
    /**
     * Every visible Chinese string goes through this. The highlight keywords use it too, so they
     * still match inside the converted description.
     */
    private fun convertChineseScript(text: String): String {
        return ChineseScriptUtil.convertText(context, text)
    }
    /**
     * A null target does nothing. After a successful show(), the saved text style is applied to
     * the views under the decor view, and any exception from either step is swallowed.
     */
    private fun showDialogSafely(target: Dialog?) {
        if (target == null) return
        try {
            target.show()
            // İçerik gösteriminden hemen sonra görünür tüm TextView'lere uygula
            ChineseScriptUtil.applySavedStyleToVisibleText(target.window?.decorView, context)
        } catch (_: Exception) {}
    }

    /**
     * Cuts from the first '{' to the last '}', so "ok{\"code\":200}\n" becomes "{\"code\":200}".
     * With no brace pair the whole text is returned, JSONObject then throws, and the caller gets a
     * failed result.
     */
    private fun extractJsonFromResponse(response: String): String {
        val start = response.indexOf('{')
        val end = response.lastIndexOf('}')
        return if (start >= 0 && end >= start) response.substring(start, end + 1) else response
    }

    /**
     * Time as shown in the confirmation text; it is captured on the confirm click and is not sent
     * to the server.
     */
    private fun nowText(): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        } catch (_: Exception) {
            Date().toString()
        }
    }

    /**
     * Colours every occurrence of every keyword, resuming each search at the end of the previous
     * match. For text "ab ab" and keyword "ab" this gives spans [0,2) and [3,5). Blank keywords
     * are skipped because indexOf("") matches at the same index every time, so the loop would
     * never advance.
     */
    private fun buildHighlightedText(text: String, keywords: List<String>): SpannableString {
        val spannable = SpannableString(text)
        val color = Color.parseColor("#d733b3")
        keywords.forEach { kw ->
            if (kw.isBlank()) return@forEach
            var start = text.indexOf(kw)
            while (start >= 0) {
                val end = start + kw.length
                spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = text.indexOf(kw, end)
            }
        }
        return spannable
    }
    
    /**
     * Builds a fresh form dialog on every call that gets past the single-window check; isActivated
     * and deviceId are read once here and captured by all the click handlers below.
     */
    fun show() {
        // Tek pencere garantisi
        if (dialog?.isShowing == true) {
            return
        }
        
        // Pencere gösterilmeden önce yerel durumu kontrol et
        val isActivated = try { paymentManager.isPaid() } catch (_: Exception) { false }
        // deviceId is compared with the typed id and also used as one end of the transfer.
        val deviceInfoManager = DeviceInfoManager(context)
        val deviceId = try { deviceInfoManager.getDeviceId() } catch (_: Exception) { "未知" }
        // Any failure leaves prefs null, and the cached order then falls back to an empty string,
        // so nothing is prefilled.
        val prefs = try { paymentManager.getSharedPreferences() } catch (_: Exception) { null }
        val cachedOrderId = try { prefs?.getString("cached_order_id", "") ?: "" } catch (_: Exception) { "" }
        
        // Same window setup as the confirmation dialog: no title, centered, transparent
        // background, 90% of screen width.
        val d = Dialog(context, R.style.DialogTheme)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_activation_transfer)
        // İçerik gösterildikten sonra görünür metinlere font uygula
        d.setOnShowListener {
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(d.window?.decorView, d.context)
            } catch (_: Exception) {}
        }
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
        
        d.window?.apply {
            setGravity(Gravity.CENTER)
            val params = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                // For example, a 1080 px wide display gives a 972 px dialog, while the height
                // follows the content.
                width = (d.context.resources.displayMetrics.widthPixels * 0.9).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            attributes = params
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        
        val tvDesc = d.findViewById<TextView>(R.id.tvDescription)!!
        val tvFieldLabel1 = d.findViewById<TextView>(R.id.tvFieldLabel1)!!
        val etDeviceId1 = d.findViewById<EditText>(R.id.etDeviceId1)!!
        val etOrderNo = d.findViewById<EditText>(R.id.etOrderNo)!!
        val btnConfirm = d.findViewById<MaterialButton>(R.id.btnConfirm)!!
        val btnCancel = d.findViewById<MaterialButton>(R.id.btnCancel)!!
        
        // Activated device: the typed id is the receiving device, and the order number can come
        // from the local cache.
        if (isActivated) {
            val descText = convertChineseScript("当前设备已激活，可将激活状态转移至其它设备。转移成功后，当前设备将变为未激活状态，被转移设备变为已激活状态。")
            tvDesc.text = buildHighlightedText(descText, listOf(
                convertChineseScript("已激活"),
                convertChineseScript("未激活"),
                convertChineseScript("转移成功后")
            ))
            tvFieldLabel1.text = convertChineseScript("待转移的设备号")
            etDeviceId1.hint = convertChineseScript("请输入待转移设备号")
            // A blank cached order id, or the literal 无, counts as no cached order and leaves the
            // field editable.
            if (cachedOrderId.isNotBlank() && cachedOrderId != "无") {
                etOrderNo.setText(cachedOrderId)
                try {
                    // No focus, no cursor and a null keyListener make the field read-only, while
                    // long click and selectable text still allow the value to be copied.
                    etOrderNo.isFocusable = false
                    etOrderNo.isFocusableInTouchMode = false
                    etOrderNo.isCursorVisible = false
                    etOrderNo.isLongClickable = true
                    etOrderNo.setTextIsSelectable(true)
                    etOrderNo.keyListener = null
                } catch (_: Exception) {}
            }
        } else {
            // Unactivated device: the typed id is the already-activated device that gives up its
            // activation.
            val descText = convertChineseScript("当前设备未激活，可将其它已激活设备的激活状态转移到本机。转移成功后，当前设备将变为已激活状态，被转移设备变为未激活状态。")
            tvDesc.text = buildHighlightedText(descText, listOf(
                convertChineseScript("已激活"),
                convertChineseScript("未激活"),
                convertChineseScript("转移成功后")
            ))
            tvFieldLabel1.text = convertChineseScript("已激活的设备号")
            etDeviceId1.hint = convertChineseScript("请输入已激活设备号")
        }
        
        // İptal
        btnCancel.setOnClickListener { d.dismiss() }
        
        // Onay: önce quota kontrolü (dry_run=1), başarılıysa onay penceresi gösterip gerçek transferi gönder
        btnConfirm.setOnClickListener {
            try {
                // Null text becomes an empty string and is trimmed, so input made only of spaces
                // fails the blank checks below.
                val inputDeviceId = etDeviceId1.text?.toString()?.trim() ?: ""
                val orderId = etOrderNo.text?.toString()?.trim() ?: ""
                if (inputDeviceId.isBlank()) {
                    Toast.makeText(d.context, convertChineseScript("请输入待转移的设备号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Typing this device's own id is rejected before any network call.
                if (inputDeviceId == deviceId) {
                    Toast.makeText(d.context, convertChineseScript("转移前跟转移后设备号相同,无需激活转移"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (orderId.isBlank()) {
                    Toast.makeText(d.context, convertChineseScript("请输入订单号"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Direction follows the local flag. With local id A and typed id B, an activated
                // device sends from A to B; an unactivated device asks for B to A.
                val fromDeviceId = if (isActivated) deviceId else inputDeviceId
                val toDeviceId = if (isActivated) inputDeviceId else deviceId
                val timeStr = nowText()
                
                // Önce dry_run (quota kontrolü)
                setFormEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, false)
                // Runs on the main thread so the UI can be updated directly;
                // requestQuotaOrTransfer moves the network work to IO itself.
                CoroutineScope(Dispatchers.Main).launch {
                    val (quotaOk, quotaData) = requestQuotaOrTransfer(isActivated, fromDeviceId, toDeviceId, orderId, true)
                    if (!quotaOk) {
                        // Error text is picked in order: server "message", then "msg", then a
                        // fixed fallback. A null response (network or parse error) always ends at
                        // the fallback.
                        val msg = quotaData?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: quotaData?.optString("msg")?.takeIf { it.isNotEmpty() }
                            ?: convertChineseScript("校验失败，请稍后重试")
                        Toast.makeText(d.context, convertChineseScript(msg), Toast.LENGTH_SHORT).show()
                        // The form was locked before the dry run, so every failure path has to
                        // unlock it.
                        setFormEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                        return@launch
                    }
                    
                    // Hakkı var: onay penceresi
                    val confirmMsg = convertChineseScript(
                        "请确认转移信息:\n" +
                            "当前设备号:\n${fromDeviceId}\n" +
                            "待转移设备号:\n${toDeviceId}\n" +
                            "订单号:${orderId}\n" +
                            "转移时间: $timeStr"
                    )
                    // Shown only after a successful dry run. Its message repeats both ids, the
                    // order id and the click time.
                    val confirmDialog = Dialog(d.context, R.style.DialogTheme)
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    confirmDialog.setContentView(R.layout.dialog_activation_transfer_confirm)
                    confirmDialog.setCancelable(true)
                    confirmDialog.setCanceledOnTouchOutside(true)
                    confirmDialog.setOnShowListener {
                        try {
                            ChineseScriptUtil.applySavedStyleToVisibleText(confirmDialog.window?.decorView, confirmDialog.context)
                        } catch (_: Exception) {}
                    }
                    confirmDialog.window?.apply {
                        setGravity(Gravity.CENTER)
                        val params = WindowManager.LayoutParams().apply {
                            copyFrom(attributes)
                            width = (confirmDialog.context.resources.displayMetrics.widthPixels * 0.9).toInt()
                            height = WindowManager.LayoutParams.WRAP_CONTENT
                        }
                        attributes = params
                        setBackgroundDrawableResource(android.R.color.transparent)
                    }
                    
                    // Referans et ve üst penceredeyken olay ata
                    confirmDialogRef = confirmDialog
                    // Lookups here are nullable and used through safe calls, so a missing view
                    // only disables that action.
                    val tvMsg = confirmDialog.findViewById<TextView>(R.id.tvMessage)
                    val btnCopyConfirm = confirmDialog.findViewById<ImageView>(R.id.btn_copy_confirm)
                    val btnConfirmTransfer = confirmDialog.findViewById<MaterialButton>(R.id.btnConfirm)
                    val btnCancelTransfer = confirmDialog.findViewById<MaterialButton>(R.id.btnCancel)
                    tvMsg?.text = confirmMsg
                    
                    // Kopyala
                    btnCopyConfirm?.setOnClickListener {
                        // Copies the displayed (converted) confirmation text; empty text copies
                        // nothing.
                        val t = tvMsg?.text?.toString() ?: ""
                        if (t.isBlank()) return@setOnClickListener
                        try {
                            val cm = d.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("activation_transfer_confirm", t))
                            Toast.makeText(d.context, convertChineseScript("转移信息已复制到剪贴板"), Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {}
                    }
                    
                    // Hayır
                    btnCancelTransfer?.setOnClickListener {
                        confirmDialog.dismiss()
                        // Cancelling the confirmation leaves the form dialog open and editable
                        // again.
                        setFormEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                    }
                    
                    // Evet: gerçek transfer
                    btnConfirmTransfer?.setOnClickListener {
                        // Both confirmation buttons are disabled before the request to block a
                        // second submit while it runs.
                        btnConfirmTransfer.isEnabled = false
                        btnCancelTransfer?.isEnabled = false
                        CoroutineScope(Dispatchers.Main).launch {
                            // Same parameters as the dry run, but with dry_run=0, so this call
                            // performs the transfer.
                            val (ok, data) = requestQuotaOrTransfer(isActivated, fromDeviceId, toDeviceId, orderId, false)
                            if (!ok) {
                                val msg2 = data?.optString("message")?.takeIf { it.isNotEmpty() }
                                    ?: data?.optString("msg")?.takeIf { it.isNotEmpty() }
                                    ?: convertChineseScript("转移失败，请稍后重试")
                                Toast.makeText(d.context, convertChineseScript(msg2), Toast.LENGTH_SHORT).show()
                                // On failure both dialogs become usable again, so the user can
                                // retry from either one.
                                btnConfirmTransfer.isEnabled = true
                                btnCancelTransfer?.isEnabled = true
                                setFormEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
                                return@launch
                            }
                            
                            // Yanıtta "data" nesnesi varsa onu kullan
                            val payload = data?.optJSONObject("data") ?: data
                            
                            // Başarılı: trans_cnt güncelle
                            try {
                                // -1 marks a missing field, so only counts of zero or more replace
                                // the stored trans_cnt.
                                val newTransCnt = payload?.optInt("trans_cnt", -1) ?: -1
                                if (newTransCnt >= 0) {
                                    paymentManager.getSharedPreferences().edit()
                                        .putInt("trans_cnt", newTransCnt)
                                        .apply()
                                }
                            } catch (_: Exception) {}
                            
                            // Servere tekrar check_activation
                            try {
                                // Only the receiving side asks the server to check activation
                                // again.
                                if (!isActivated) {
                                    paymentManager.checkActivationStatus()
                                }
                            } catch (_: Exception) {}
                            // Sunucudan güncel ödeme bilgisini iste
                            try {
                                // Runs on IO and is awaited, so the local preference writes below
                                // happen after this request completes or fails.
                                withContext(Dispatchers.IO) {
                                    paymentManager.getPaymentInfoByDeviceId(deviceId)
                                }
                            } catch (_: Exception) {}
                            
                            // Yerel ödeme durumunu güncelle ve yayınla
                            run {
                                try {
                                    val p = paymentManager.getSharedPreferences()
                                    val ed = p.edit()
                                    // Giving side: clears both paid flags and every cached order
                                    // and activation field.
                                    if (isActivated) {
                                        ed.putBoolean("real_paid_server", false)
                                        ed.putBoolean("payment_status", false)
                                        ed.remove("order_id")
                                        ed.remove("cached_order_id")
                                        ed.remove("cached_payment_time")
                                        ed.remove("cached_pay_way")
                                        ed.remove("activation_method")
                                    } else {
                                        // Receiving side: the server's order_id wins unless it is
                                        // empty or 无. For example, "" with typed "A1" stores A1,
                                        // while server "B2" stores B2.
                                        ed.putBoolean("real_paid_server", true)
                                        ed.putBoolean("payment_status", true)
                                        val oid = (payload?.optString("order_id", "") ?: "").trim()
                                        val pickedOid = if (oid.isEmpty() || oid == "无") orderId else oid
                                        if (pickedOid.isNotEmpty() && pickedOid != "无") {
                                            ed.putString("order_id", pickedOid)
                                            ed.putString("cached_order_id", pickedOid)
                                        }
                                        ed.putString("activation_method", "手机端激活")
                                    }
                                    // apply() writes asynchronously, so broadcast receivers may
                                    // still read the old values for a short time.
                                    ed.apply()
                                    
                                    try {
                                        // setPackage limits delivery to receivers in this app;
                                        // force_refresh and reason tell the receiver why to
                                        // resync.
                                        val syncIntent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                                        syncIntent.setPackage(d.context.packageName)
                                        syncIntent.putExtra("force_refresh", true)
                                        syncIntent.putExtra("reason", "activation_transfer")
                                        d.context.sendBroadcast(syncIntent)
                                    } catch (_: Exception) {}
                                    
                                    try {
                                        val statusIntent = Intent("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
                                        statusIntent.setPackage(d.context.packageName)
                                        // The new paid state is the opposite of the state before
                                        // the transfer.
                                        statusIntent.putExtra("isPaid", !isActivated)
                                        d.context.sendBroadcast(statusIntent)
                                    } catch (_: Exception) {}
                                } catch (_: Exception) {}
                            }
                            
                            // Eposta sekmesini güncelle
                            try {
                                val emailPrefs = d.context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                                // Giving side clears the local email registration and notifies
                                // receivers at once.
                                if (isActivated) {
                                    // Aktif→Aktif olmayan: local kaydı temizle ve emaili yeniden yükle
                                    val ed2 = emailPrefs.edit()
                                    ed2.remove("registered_email")
                                    ed2.putBoolean("email_registered", false)
                                    ed2.apply()
                                    val emailIntent = Intent("com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED")
                                    emailIntent.setPackage(d.context.packageName)
                                    d.context.sendBroadcast(emailIntent)
                                } else {
                                    // Aktive dönüş: sunucudan eposta çek
                                    CoroutineScope(Dispatchers.IO).launch {
                                        try { paymentManager.pullUserDataFromServerForEmailSync() } catch (_: Exception) {}
                                        withContext(Dispatchers.Main) {
                                            try {
                                                val emailIntent = Intent("com.renvoro.alarm.ACTION_EMAIL_STATUS_CHANGED")
                                                emailIntent.setPackage(d.context.packageName)
                                                d.context.sendBroadcast(emailIntent)
                                            } catch (_: Exception) {}
                                        }
                                    }
                                }
                            } catch (_: Exception) {}
                            
                            // Order on success: toast, callback, then the confirmation dialog
                            // closes before the form dialog.
                            Toast.makeText(d.context, convertChineseScript("转移成功"), Toast.LENGTH_SHORT).show()
                            try { onTransferSuccess() } catch (_: Exception) {}
                            try { confirmDialog.dismiss() } catch (_: Exception) {}
                            d.dismiss()
                        }
                    }
                    
                    showDialogSafely(confirmDialog)
                }
            } catch (_: Exception) {
                Toast.makeText(d.context, convertChineseScript("无法执行转移"), Toast.LENGTH_SHORT).show()
                setFormEnabled(btnConfirm, btnCancel, etDeviceId1, etOrderNo, true)
            }
        }
        
        dialog = d
        showDialogSafely(dialog)
    }
    
    /**
     * Toggles both buttons and both fields together, so the form is either fully locked or fully
     * editable.
     */
    private fun setFormEnabled(
        btnConfirm: MaterialButton,
        btnCancel: MaterialButton,
        etDeviceId1: EditText,
        etOrderNo: EditText,
        enabled: Boolean
    ) {
        try {
            btnConfirm.isEnabled = enabled
            btnCancel.isEnabled = enabled
            etDeviceId1.isEnabled = enabled
            etOrderNo.isEnabled = enabled
        } catch (_: Exception) {}
    }
    
    /**
     * Sends one form-encoded POST on IO and returns success plus the parsed JSON. Any network,
     * read or parse exception returns (false, null).
     */
    private suspend fun requestQuotaOrTransfer(
        isActivated: Boolean,
        fromDeviceId: String,
        toDeviceId: String,
        orderId: String,
        dryRun: Boolean
    ): Pair<Boolean, JSONObject?> = withContext(Dispatchers.IO) {
        try {
            val apiUrl = ApiConfig.API_TRANSFER_ACTIVATION
            val params = mutableMapOf<String, String>()
            params["from_device_id"] = fromDeviceId
            params["to_device_id"] = toDeviceId
            params["order_id"] = orderId
            // "1" asks only for the check that comes before the confirmation dialog; "0" performs
            // the transfer. transfer_mode reports which side started it.
            params["dry_run"] = if (dryRun) "1" else "0"
            params["transfer_mode"] = if (isActivated) "activated" else "unactivated"
            // Keys and values are URL-encoded as UTF-8; for example, "A 1" is sent as "A+1".
            val formData = params.entries.joinToString("&") { (k, v) ->
                "${java.net.URLEncoder.encode(k, "UTF-8")}=${java.net.URLEncoder.encode(v, "UTF-8")}"
            }
            val connection = NetworkHelper.openFormPostConnection(apiUrl, 15000, 15000)
            java.io.DataOutputStream(connection.outputStream).use { os -> os.writeBytes(formData) }
            val code = connection.responseCode
            // A non-2xx body is read from errorStream, so the server's error message can still be
            // parsed and shown.
            val input = if (code in 200..299) connection.inputStream else connection.errorStream
            val rawResponse = java.io.BufferedReader(java.io.InputStreamReader(input)).use { it.readText() }
            connection.disconnect()
            val jsonToParse = extractJsonFromResponse(rawResponse)
            val jsonObject = JSONObject(jsonToParse)
            // Success comes from the JSON alone: HTTP 200 with {"code":500} counts as a failure,
            // and {"success":true} passes without a code field.
            val ok = (jsonObject.optInt("code", -1) == 200 || jsonObject.optBoolean("success", false))
            Pair(ok, jsonObject)
        } catch (e: Exception) {
            Pair(false, null)
        }
    }

    /**
     * Closes the confirmation dialog before the form dialog and clears both references, ignoring
     * errors from either dismiss.
     */
    private fun dismiss() {
        try { confirmDialogRef?.dismiss() } catch (_: Exception) {}
        confirmDialogRef = null
        try { dialog?.dismiss() } catch (_: Exception) {}
        dialog = null
    }
}
