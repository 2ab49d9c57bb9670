/*
 * Never shows its own layout: it starts WebViewActivity with a title, a remote page address and a
 * bundled fallback asset name, then finishes at once.
 */
package com.renvoro.alarm.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.ui.webview.WebViewActivity
import com.renvoro.alarm.util.ChineseScriptUtil

class UserGuaranteeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", ChineseScriptUtil.convertText(this@UserGuaranteeActivity, "用户保障"))
            putExtra("url", "https://www.clock-app.example/app/clockapp/php-api/user_guarantee.html")
            putExtra("fallbackAssetPath", "user_guarantee.html")
        }
        startActivity(intent)
        // Finishing here removes this screen from the back stack, so Back from the web page skips
        // it.
        finish()
    }
}
