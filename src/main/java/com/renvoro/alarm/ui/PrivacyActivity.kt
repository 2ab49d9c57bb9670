/*
 * Shows the privacy policy page in a JavaScript-enabled WebView by passing an asset URL to
 * AssetDecryptor.loadAssetPage. The page can close the screen through goBack on the object
 * registered as "Android", and the action bar's up arrow also finishes the activity.
 */
package com.renvoro.alarm.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AssetDecryptor

class PrivacyActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "隐私条款"

        val webView = findViewById<WebView>(R.id.privacy_web_view)
        // The page needs JavaScript on to call the "Android" object registered next.
        webView.settings.javaScriptEnabled = true

        // 添加 JavascriptInterface，允许页面调用 Java 原生代码
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        // 使用 AssetDecryptor 加载隐私政策页面
        AssetDecryptor.loadAssetPage(webView, "file:///android_asset/privacy_policy.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id comes from the up arrow enabled above. It finishes the activity and consumes
        // the event, and other items fall through to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * JavaScript 接口，允许网页中的 JavaScript 代码调用 Java 原生方法
     */
    inner class WebAppInterface {
        /**
         * 返回上一页
         * 可以从网页中通过 window.Android.goBack() 调用
         */
        @JavascriptInterface
        fun goBack() {
            // Calls from the page arrive on a WebView worker thread, not the main thread, so
            // finishing is posted to the UI thread.
            runOnUiThread {
                finish()
            }
        }
    }
}
