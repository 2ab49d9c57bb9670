/*
 * Hosts a full-screen WebView that opens the URL from the launching intent, and falls back to a
 * bundled HTML page under web/ when that page can't be reached. onCreate reads the extras, builds
 * the toolbar, configures the WebView and calls loadInitialPage. That method either goes straight
 * to the fallback, when an http(s) URL is opened with no network, or hands the URL to
 * AssetDecryptor. The WebViewClient routes later work back into the activity: it serves asset
 * requests through AssetDecryptor, runs main-frame HTML through ChineseScriptUtil when the saved
 * style is traditional, switches to the fallback on main-frame errors and blanks ad-like
 * subresources. The shared isLoadingFallbackPage flag stops a second fallback from starting on top
 * of one already under way.
 */
package com.renvoro.alarm.ui.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AssetDecryptor
import com.renvoro.alarm.utils.NetworkHelper
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * URL from the intent. It is compared against later URLs so that the intent's
     * fallbackAssetPath applies only to this page, it decides whether ad blocking is active, and
     * it is the default link for copyShareLink.
     */
    private var initialUrl: String = ""
    private var fallbackAssetPath: String = ""
    /**
     * Guard read by loadFallbackPage. It is cleared before a fresh navigation and set once a
     * fallback starts or a local or mirror page finishes loading, so errors from that page don't
     * start another fallback.
     */
    private var isLoadingFallbackPage: Boolean = false

    /**
     * Once the WebView has no history left, the callback disables itself and re-dispatches the
     * back press, so the dispatcher's default handling runs instead of this callback again.
     */
    private val backPressedCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置系统栏为完全黑色：状态栏背景占位到顶部，导航栏为纯黑；内容保持在导航栏上方
        applyBlackSystemBars()
        
        setContentView(R.layout.activity_webview)

        // Intent extras read here: title, url, fallbackAssetPath and showCloseButton. Missing
        // strings become a default title or an empty string.
        val rawTitle = intent.getStringExtra("title") ?: "详情"
        val title = ChineseScriptUtil.convertText(this, rawTitle)
        val url = intent.getStringExtra("url") ?: ""
        initialUrl = url
        fallbackAssetPath = intent.getStringExtra("fallbackAssetPath") ?: ""
        val showCloseButton = intent.getBooleanExtra("showCloseButton", false)

        // 设置工具栏
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
        // With the close button, the layout toolbar becomes the action bar with a blank title and
        // a centered white TextView. Without it, the toolbar is hidden and the theme's own action
        // bar, if there is one, shows the title.
        if (showCloseButton) {
            // 显示关闭按钮，不显示标题栏
            toolbar.visibility = android.view.View.VISIBLE
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                this.title = "" // 不显示默认标题
            }
            // 设置返回按钮为白色
            toolbar.post {
                toolbar.navigationIcon?.setTint(Color.WHITE)
            }
            // 添加居中标题TextView
            val titleTextView = TextView(this).apply {
                text = title
                setTextColor(Color.WHITE)
                setTextSize(18f)
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = androidx.appcompat.widget.Toolbar.LayoutParams(
                    androidx.appcompat.widget.Toolbar.LayoutParams.WRAP_CONTENT,
                    androidx.appcompat.widget.Toolbar.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
            }
            toolbar.addView(titleTextView)
        } else {
            // 不显示关闭按钮，使用SupportActionBar（但也要设置黑色背景）
            toolbar.visibility = android.view.View.GONE
            // The toolbar was never passed to setSupportActionBar in this branch, so
            // supportActionBar here is whatever the theme provides. If it is null, this block is
            // skipped.
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                this.title = title
                // 设置 ActionBar 背景为黑色
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.BLACK))
            }
        }

        // 初始化WebView
        webView = findViewById(R.id.webView)!!
        // The WebView must be configured before the first load so that the WebViewClient and the
        // JavaScript bridge see that first request.
        setupWebView()
        
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // 加载URL
        if (url.isNotEmpty()) {
            // An empty url loads nothing, which leaves the WebView blank.
            loadInitialPage(url)
        }
        
        // 按保存的繁简风格更新界面
        try { ChineseScriptUtil.applyStyleChange(findViewById(android.R.id.content), this) } catch (_: Exception) {}
    }

    private fun applyBlackSystemBars() {
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.BLACK
        // With decor fitting system windows set to true, content is laid out between the black
        // status bar and navigation bar rather than behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
    }
    
    /**
     * Clears the guard first so that a fallback can start for this page. For example, an https URL
     * that has a fallback path, opened with no network, loads the asset at once instead of waiting
     * for the load to fail.
     */
    private fun loadInitialPage(url: String) {
        isLoadingFallbackPage = false
        val directFallbackAssetPath = resolveFallbackAssetPath(url)
        if (shouldLoadFallbackDirectly(url, directFallbackAssetPath)) {
            loadFallbackPage(directFallbackAssetPath)
        } else {
            AssetDecryptor.loadAssetPage(webView, url)
        }
    }

    /**
     * Only http(s) URLs that have a non-blank fallback path qualify, and then only when there is
     * no usable network. asset and file URLs always load normally.
     */
    private fun shouldLoadFallbackDirectly(url: String, assetPath: String): Boolean {
        if (assetPath.isBlank()) return false
        val isHttpUrl = url.startsWith("http://") || url.startsWith("https://")
        return isHttpUrl && !isNetworkAvailable()
    }

    /**
     * Counts as available only when there is an active network that reports the internet
     * capability. A missing service, network or capability set, or any exception, counts as
     * offline.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return false
            val activeNetwork = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns early on a blank path or when a fallback is already under way. stopLoading cancels
     * the page that failed before the local copy is loaded.
     */
    private fun loadFallbackPage(assetPath: String) {
        if (assetPath.isBlank() || isLoadingFallbackPage) return
        isLoadingFallbackPage = true
        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        if (isTraditionalStyle()) {
            loadStyledAssetPage(assetPath)
        } else {
            AssetDecryptor.loadAssetPage(webView, "file:///android_asset/web/$assetPath")
        }
    }

    /**
     * Acts only on main-frame requests. onReceivedError passes no status, so it always continues.
     * An HTTP error continues only for status 400 or above, so a 404 on the page itself switches
     * to the fallback, while a failed image does nothing.
     */
    private fun tryLoadFallbackForRequest(request: WebResourceRequest?, httpStatusCode: Int? = null) {
        val isMainFrameRequest = request?.isForMainFrame == true
        if (!isMainFrameRequest) return
        if (httpStatusCode != null && httpStatusCode < 400) return
        val failedUrl = request?.url?.toString() ?: return
        val fallbackPath = resolveFallbackAssetPath(failedUrl)
        if (fallbackPath.isNotBlank()) {
            loadFallbackPage(fallbackPath)
        }
    }

    private fun isTraditionalStyle(): Boolean {
        return ChineseScriptUtil.getSavedStyle(this) == "traditional"
    }

    private fun loadStyledAssetPage(assetPath: String) {
        try {
            val assetFullPath = "web/$assetPath"
            val html = AssetDecryptor.open(this, assetFullPath)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val converted = ChineseScriptUtil.convertText(this, html)
            val baseUrl = AssetDecryptor.webMirrorBaseUrl(this)
            webView.loadDataWithBaseURL(baseUrl, converted, "text/html", "utf-8", baseUrl + assetPath)
            return
        } catch (_: Exception) {
        }
        AssetDecryptor.loadAssetPage(webView, "file:///android_asset/web/$assetPath")
    }

    /**
     * Conversion applies only to GET requests for the main frame over http(s), and only while the
     * saved style is traditional. Subresources and POSTs go through unchanged.
     */
    private fun shouldConvertMainHtmlRequest(request: WebResourceRequest?, reqUrl: String): Boolean {
        if (!isTraditionalStyle()) return false
        if (request?.isForMainFrame != true) return false
        if (!(reqUrl.startsWith("http://") || reqUrl.startsWith("https://"))) return false
        if (request.method != "GET") return false
        return true
    }

    /**
     * Takes everything after the first charset= in the header, matched without regard to case. For
     * example, "text/html; charset=GBK" gives GBK. A blank header, a missing key or an empty value
     * gives utf-8.
     */
    private fun getCharsetFromContentType(contentType: String): String {
        if (contentType.isBlank()) return "utf-8"
        val key = "charset="
        val start = contentType.lowercase().indexOf(key)
        if (start < 0) return "utf-8"
        val value = contentType.substring(start + key.length).trim()
        return if (value.isNotBlank()) value else "utf-8"
    }

    /**
     * Fetches the page itself with 20-second connect and read timeouts, the values passed to
     * openGetConnection. It returns null for a non-2xx status, for content that is neither
     * text/html nor has .html in the URL, and for any exception. null lets shouldInterceptRequest
     * fall through to the WebView's own load. The connection is always disconnected in finally.
     */
    private fun fetchAndConvertHtmlResponse(reqUrl: String): WebResourceResponse? {
        var connection: HttpURLConnection? = null
        return try {
            connection = NetworkHelper.openGetConnection(reqUrl, 20000, 20000)
            val code = connection.responseCode
            if (code !in 200..299) return null

            val contentType = connection.contentType ?: ""
            val isHtml = contentType.contains("text/html", ignoreCase = true) || reqUrl.lowercase().contains(".html")
            if (!isHtml) return null

            val charset = getCharsetFromContentType(contentType)
            // Decoded with the header's charset and re-encoded as UTF-8, so the label is utf-8.
            val rawHtml = connection.inputStream
                .bufferedReader(runCatching { java.nio.charset.Charset.forName(charset) }.getOrDefault(Charsets.UTF_8)).use { it.readText() }
            val converted = ChineseScriptUtil.convertText(this, rawHtml)
            val bytes = converted.toByteArray(Charsets.UTF_8)
            WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(bytes))
        } catch (_: Exception) {
            null
        } finally {
            try { connection?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * The intent's fallbackAssetPath applies only to an exact match with initialUrl. Any other URL
     * gets a path only when it points to an .html page under the site's php-api directory.
     */
    private fun resolveFallbackAssetPath(url: String): String {
        if (fallbackAssetPath.isNotBlank() && url == initialUrl) {
            return fallbackAssetPath
        }
        return extractRenvoroPhpApiHtmlAssetPath(url)
    }

    /**
     * The host must be the site's www host or one of its subdomains, and the path must start with
     * app/alarmapp/php-api. Only the last segment is returned. For example,
     * /app/alarmapp/php-api/x/page.html gives page.html, so any subdirectory is dropped from the
     * asset path.
     */
    private fun extractRenvoroPhpApiHtmlAssetPath(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = (uri.host ?: "").lowercase()
            val isRenvoroDomain = host == "www.alarm-site.example" || host.endsWith(".alarm-site.example")
            if (!isRenvoroDomain) return ""

            val segments = uri.pathSegments
            if (segments.size < 3) return ""
            if (segments[0] != "app" || segments[1] != "alarmapp" || segments[2] != "php-api") return ""

            val fileName = segments.lastOrNull() ?: ""
            if (!fileName.endsWith(".html", ignoreCase = true)) return ""
            fileName
        } catch (_: Exception) {
            ""
        }
    }
    
    /**
     * JavaScript and DOM storage are on for the pages, and caching is off so that each load goes
     * to the network. File access lets pages loaded from file URLs reach bundled assets.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
            // 允许 H5 访问本地 assets
            @Suppress("DEPRECATION")
            allowFileAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = true
            setSupportZoom(true)
            // 隐藏缩放控件，仅保留双指捏合
            builtInZoomControls = true
            displayZoomControls = false
        }

        // shouldInterceptRequest runs on a WebView background thread, which lets
        // fetchAndConvertHtmlResponse block on network I/O there. The other callbacks run on the
        // UI thread.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A navigation the page starts gets the same offline check as the first load. The
                // guard is cleared first because this is a new page, and returning true cancels
                // the WebView's own load.
                val targetUrl = request?.url?.toString().orEmpty()
                val fallbackPath = resolveFallbackAssetPath(targetUrl)
                if (shouldLoadFallbackDirectly(targetUrl, fallbackPath)) {
                    isLoadingFallbackPage = false
                    loadFallbackPage(fallbackPath)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val reqUrl = request?.url?.toString().orEmpty()

                // 拦截对 file:///android_asset/ 的加载（含子资源），走解密流
                if (reqUrl.startsWith("file:///android_asset/")) {
                    val rel = reqUrl
                        .removePrefix("file:///android_asset/")
                        .substringBefore('?')
                        .substringBefore('#')
                    try {
                        val bytes = AssetDecryptor.openBytes(this@WebViewActivity, rel)
                        val mime = AssetDecryptor.guessMimeType(rel)
                        return WebResourceResponse(mime, "utf-8", ByteArrayInputStream(bytes))
                    } catch (_: Exception) {
                        // 回退到默认处理
                    }
                }

                if (shouldConvertMainHtmlRequest(request, reqUrl)) {
                    val converted = fetchAndConvertHtmlResponse(reqUrl)
                    if (converted != null) return converted
                }

                // Blocking applies only to subresources, and only when the first page is on the
                // site's domain. A response with a null stream gives the WebView an empty body, so
                // the resource loads as nothing.
                if (request?.isForMainFrame != true && shouldBlockAds(initialUrl, reqUrl)) {
                    // 返回空响应，阻止广告相关资源
                    return WebResourceResponse("text/plain", "utf-8", null)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                tryLoadFallbackForRequest(request)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                tryLoadFallbackForRequest(request, errorResponse?.statusCode)
            }
            // A finished page from local assets or the mirror base URL sets the guard, so errors
            // raised inside a fallback page can't start another fallback. CSS injection follows
            // the same domain rule as request blocking.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val currentUrl = url.orEmpty()
                if (
                    currentUrl.startsWith("file:///android_asset/web/") ||
                    currentUrl.startsWith(AssetDecryptor.webMirrorBaseUrl(this@WebViewActivity))
                ) {
                    isLoadingFallbackPage = true
                }
                if (shouldBlockAds(initialUrl, currentUrl)) {
                    // 页面加载完成后尝试移除常见广告元素
                    injectAdBlockCss()
                }
            }
        }

           // Exposed to page scripts as the global object named Android. Its methods are called on
           // a WebView binder thread, which is why each one hops to the UI thread before touching
           // views.
           webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun goBack() {
                runOnUiThread {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }

            @JavascriptInterface
            fun copyShareLink(url: String) {
                runOnUiThread {
                    val link = url.trim().ifEmpty { initialUrl }
                    if (link.isBlank()) return@runOnUiThread

                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("share_link", link))

                    Toast.makeText(
                        this@WebViewActivity,
                        ChineseScriptUtil.convertText(this@WebViewActivity, "链接已复制"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }, "Android")
    }

    /**
     * The style element has a fixed id and is added only when that id is missing, so calling this
     * again on the same document adds nothing. Errors inside the page script are caught there.
     */
    private fun injectAdBlockCss() {
        val js = """
            (function() {
              try {
                var css = `
                  iframe[src*="ads"], iframe[id*="ad"], iframe[class*="ad"] { display:none !important; }
                  [id*="ad-"], [id^="ad_"], [id*="ads"], [class*="ad-"], [class^="ad_"], [class*="ads"] { display:none !important; }
                  .adsbygoogle, ins.adsbygoogle { display:none !important; }
                  [class*="banner"], [id*="banner"] { display:none !important; }
                `;
                var style = document.getElementById('__app_adblock_style__');
                if (!style) {
                  style = document.createElement('style');
                  style.id = '__app_adblock_style__';
                  style.type = 'text/css';
                  style.appendChild(document.createTextNode(css));
                  document.head.appendChild(style);
                }
              } catch (e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // 广告拦截逻辑：仅针对站点自身域名
    private fun shouldBlockAds(initialUrl: String, requestUrl: String): Boolean {
        if (!isRenvoroDomain(initialUrl)) return false
        return isAdLikeRequest(requestUrl)
    }

    private fun isRenvoroDomain(url: String): Boolean {
        return try {
            val host = (Uri.parse(url).host ?: "").lowercase()
            host == "www.alarm-site.example" || host.endsWith(".alarm-site.example")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Matching is by plain substring anywhere in the lowercased URL, path and query included, so
     * any URL that contains words such as banner or pop counts as ad-like.
     */
    private fun isAdLikeRequest(url: String): Boolean {
        val u = url.lowercase()
        if (u.isBlank()) return false
        // 常见广告/跟踪关键词与域名
        val suspiciousPathOrQuery = listOf(
            "ads?", "/ads/", "adserver", "doubleclick", "googlesyndication", "pagead",
            "google-analytics", "googletagmanager", "umeng", "cnzz",
            "baidu.com/hm.js", "tongji", "analytics", "pop", "popup", "interstitial",
            "promote", "promotion", "banner"
        )
        if (suspiciousPathOrQuery.any { u.contains(it) }) return true

        val suspiciousHosts = listOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "googletagmanager.com", "google-analytics.com", "adservice.google.",
            "adsystem.com", "adnxs.com", "taboola.com", "outbrain.com"
        )
        if (suspiciousHosts.any { u.contains(it) }) return true

        return false
    }

    /**
     * The home or up arrow closes the activity directly instead of stepping back through WebView
     * history.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
            // one.
            webView.onPause()
            webView.pauseTimers()
        } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        // pauseTimers is process-wide, so the timers paused in onPause are resumed here.
        try {
            webView.onResume()
            webView.resumeTimers()
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        try {
            // Loading is stopped and the WebView destroyed before super.onDestroy. Errors,
            // including those from a WebView that was never initialized, are ignored.
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }
}
