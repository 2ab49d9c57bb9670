/*
 * Shows a page in a WebView with JavaScript enabled, loaded through AssetDecryptor, under an
 * action bar with an up arrow. The page can call Android.goBack(), and the up arrow closes the
 * screen the same way.
 */
package com.renvoro.alarm.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AssetDecryptor

class InfoCollectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // 设置 ActionBar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "个人信息收集清单"
        }

        // 初始化 WebView
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.apply {
            javaScriptEnabled = true
        }
        
        // Page scripts reach goBack through the global object named "Android".
        webView.addJavascriptInterface(WebAppInterface(), "Android")
        
        // 加载本地 HTML 文件
        AssetDecryptor.loadAssetPage(webView, "file:///android_asset/info_collection.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow turned on above arrives here as android.R.id.home.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun goBack() {
            // JavascriptInterface methods run on a WebView background thread, so finish is posted
            // to the UI thread.
            runOnUiThread {
                finish()
            }
        }
    }
}
