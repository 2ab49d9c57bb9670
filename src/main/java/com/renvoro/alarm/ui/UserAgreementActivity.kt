/*
 * Shows a bundled agreement page in a WebView with JavaScript enabled, and exposes a bridge object
 * named "Android" whose goBack lets the page close the screen, just as the toolbar's up arrow
 * does.
 */
package com.renvoro.alarm.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.AssetDecryptor

class UserAgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "用户服务协议"

        val webView: WebView = findViewById(R.id.user_agreement_web_view)
        webView.settings.javaScriptEnabled = true

        // Registered before the page is loaded so the page's scripts can reach the "Android"
        // object from their first run.
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        AssetDecryptor.loadAssetPage(webView, "file:///android_asset/user_agreement.html")
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun goBack() {
            runOnUiThread {
                finish()
            }
        }
    }

    /**
     * Returning true marks the up arrow as handled; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()  // 返回上一个界面
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
