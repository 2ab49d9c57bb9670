package com.renvoro.alarm.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * 内置资源（assets）透明解密器。
 *
 * 资源文件以加密形式 `<path>.enc` 存放，
 * 运行时所有应用内读取都经由本类：读取加密字节 → [AssetCipher] 解密 → 明文。
 *
 * 解密结果按原相对路径缓存到 `filesDir/assets_mirror_v2`：
 * - 供 WebView 通过真实 file:// 路径加载；
 * - 供音频等需要 FileDescriptor / 真实文件路径的原生 API 使用；
 *
 * 兼容：若某路径没有 .enc 变体，则回退读取原始 assets（兼容未加密资源）。
 */
object AssetDecryptor {
    private const val TAG = "AssetDecryptor"
    private const val ENC_SUFFIX = ".enc"
    private const val ASSET_URL_PREFIX = "file:///android_asset/"
    /** 明文解密镜像目录 */
    private const val MIRROR_DIR = "assets_mirror_v2"
    /** WebView 文件镜像根目录（assets/web → assets_mirror_v2/web） */
    private const val WEB_DIR = "web"

    // 路径(相对 assets) -> 已解密到镜像目录中的明文文件
    private val resolved = ConcurrentHashMap<String, File>()
    private val ioLock = Any()

    @Volatile private var webMirrorPrepared = false

    fun mirrorRoot(context: Context): File =
        File(context.applicationContext.filesDir, MIRROR_DIR)

    /** 原子写入明文镜像文件（先写临时文件再 rename，避免读到半截文件） */
    private fun writeMirror(target: File, data: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the rename does not cross directories or
        // filesystems.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(data)
        // If the rename fails, the target is written in place, so that path does not replace the
        // file atomically.
        if (!tmp.renameTo(target)) {
            // rename 失败时直接覆盖写入
            target.writeBytes(data)
            tmp.delete()
        }
    }

    /**
     * 返回某资源的本地明文文件（已解密到镜像目录）；找不到返回 null。
     * 优先使用加密变体 `path.enc`，否则回退原始资源。
     */
    private fun resolveFile(context: Context, path: String): File? {
        // Lock-free fast path. The exists() check means a mirror file that is gone from disk (for
        // example after clearMirror) is decoded again instead of being returned.
        resolved[path]?.let { if (it.exists()) return it }
        synchronized(ioLock) {
            // Checked again under the lock so that two threads asking for the same path decode and
            // write it only once.
            resolved[path]?.let { if (it.exists()) return it }
            val out = File(mirrorRoot(context), path)
            val am = context.applicationContext.assets
            // 1) 优先尝试加密变体 <path>.enc
            try {
                // The .enc variant wins when both exist. Only FileNotFoundException falls through
                // to the plain asset. Any other failure, such as a bad cipher input, returns null
                // without trying the plain one.
                am.open(path + ENC_SUFFIX).use { input ->
                    val plain = AssetCipher.decrypt(input.readBytes())
                    writeMirror(out, plain)
                }
                // Cached only after the mirror file has been fully written.
                resolved[path] = out
                return out
            } catch (e: FileNotFoundException) {
                // 没有 .enc 变体 -> 回退原始资源
            } catch (e: Exception) {
                LogUtils.e(TAG, "解密资源失败: $path", e)
                return null
            }
            // 2) 回退原始 assets（兼容未加密变体）
            try {
                am.open(path).use { input ->
                    writeMirror(out, input.readBytes())
                }
                resolved[path] = out
                return out
            } catch (e: Exception) {
                LogUtils.e(TAG, "读取原始资源失败: $path", e)
            }
        }
        return null
    }

    /**
     * 读取某 assets 资源解密后的明文流。
     * 自动解析 .enc 加密变体（找不到加密变体时回退原始资源）。
     */
    @Throws(FileNotFoundException::class)
    fun open(context: Context, path: String): InputStream {
        val file = resolveFile(context, path)
        if (file == null || !file.exists()) {
            throw FileNotFoundException("无法解析资源: $path")
        }
        return file.inputStream()
    }

    /** 读取解密后的完整字节数组（适用于小文件，如语音片段） */
    @Throws(FileNotFoundException::class)
    fun openBytes(context: Context, path: String): ByteArray =
        open(context, resolveAssetPath(context, path)).use { it.readBytes() }

    /**
     * 获取解密后文件的只读 ParcelFileDescriptor。
     */
    @Throws(FileNotFoundException::class)
    fun openFd(context: Context, path: String): ParcelFileDescriptor {
        val file = resolveFile(context, path)
            ?: throw FileNotFoundException("无法解析资源: $path")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** 返回某资源对应的镜像明文文件（用于需要真实文件路径的场景） */
    @Throws(FileNotFoundException::class)
    fun openFile(context: Context, path: String): File =
        resolveFile(context, path) ?: throw FileNotFoundException("无法解析资源: $path")

    /**
     * 资源是否存在（仅判断是否存在，不完整校验可读性）。
     */
    fun exists(context: Context, path: String): Boolean {
        // Checks only the cache and the asset list. It never decodes or writes to the mirror.
        resolved[path]?.let { if (it.exists()) return true }
        val am = context.applicationContext.assets
        try { am.open(path + ENC_SUFFIX).close(); return true } catch (_: Exception) {}
        try { am.open(path).close(); return true } catch (_: Exception) {}
        return false
    }

    /**
     * 统一资源路径解析：同时兼容「完整 assets 相对路径」与「相对 web/ 的运行时 URL」。
     *
     * - 以 `web/` 开头：原样返回（调用方已是完整路径）；
     * - 否则：若原样解析失败，再尝试 `web/<path>`（运行时 `data/...`、`fonts/...` 等
     *   相对 URL 归一化为 `web/data/...` 等路径）。
     */
    fun resolveAssetPath(context: Context, path: String): String {
        // Example: "data/a.json" is missing as given, so "web/data/a.json" is tried. If neither
        // exists, the caller's own path comes back.
        if (path.startsWith("$WEB_DIR/") || exists(context, path)) return path
        val webPath = "$WEB_DIR/$path"
        return if (exists(context, webPath)) webPath else path
    }

    /**
     * 预解密一批资源到镜像目录（容错版）。
     * 单个失败不影响其它；
     * 已解密的直接命中缓存，不重复写盘。
     */
    fun preDecrypt(context: Context, paths: List<String>) {
        for (p in paths) {
            try { resolveFile(context, p) } catch (_: Exception) { /* 单个失败忽略 */ }
        }
    }

    /**
     * 递归预解密某 assets 目录下的全部资源（`*.enc` → 明文镜像）。
     * 用于在 WebView 加载前一次性把 web 资源全部镜像到 `assets_mirror_v2/web`，
     * 使页面只用真实 `file://` 路径即可加载。
     */
    fun preDecryptDir(context: Context, dir: String) {
        val am = context.applicationContext.assets
        val names = try { am.list(dir) } catch (e: Exception) { return } ?: return
        for (name in names) {
            val child = "$dir/$name"
            val sub = try { am.list(child) } catch (e: Exception) { null }
            // list() on a file gives an empty array, so an empty result is treated as a leaf. An
            // empty directory then fails to open as a file and is skipped.
            if (!sub.isNullOrEmpty()) {
                preDecryptDir(context, child)
            } else {
                // `*.enc` entries are decrypted and plain files are copied, both into the mirror.
                try { resolveFile(context, child.removeSuffix(ENC_SUFFIX)) } catch (_: Exception) { /* 单个失败忽略 */ }
            }
        }
    }

    /**
     * WebView 真实文件 base URL（末尾带 `/`，以 `assets_mirror_v2/web` 为根）。
     * 例如 `file:///data/.../files/assets_mirror_v2/web/`。
     * 首次调用时会把 `assets/web` 全部预解密到镜像目录。
     */
    fun webMirrorBaseUrl(context: Context): String {
        prepareWebMirror(context)
        // The trailing slash makes relative URLs resolve inside web/ rather than its parent.
        return Uri.fromFile(File(mirrorRoot(context), WEB_DIR)).toString() + "/"
    }

    /**
     * 将 `file:///android_asset/<path>` 转换为 WebView 可直接加载的真实文件 URL：
     * `file:///data/.../files/assets_mirror_v2/web/<path>[?query][#hash]`。
     */
    fun toWebViewUrl(context: Context, url: String): String {
        if (!url.startsWith(ASSET_URL_PREFIX)) return url
        val raw = url.removePrefix(ASSET_URL_PREFIX)
        // Example: "web/index.html?x=1#a" gives rawPath "web/index.html" and queryHash "?x=1#a".
        val rawPath = raw.substringBefore('?').substringBefore('#')
        if (rawPath.isBlank()) return url
        val resolvedPath = resolveAssetPath(context, rawPath)
        // Mirrors all of web/ first, so the page's sibling scripts and styles exist on disk before
        // the URL is used.
        prepareWebMirror(context)
        // Even when resolving fails, the URL still points into the mirror rather than back to
        // android_asset.
        val file = resolveFile(context, resolvedPath) ?: File(mirrorRoot(context), resolvedPath)
        val queryHash = raw.substring(rawPath.length)
        return Uri.fromFile(file).toString() + queryHash
    }

    /**
     * 统一加载本地 assets 页面（支持 `file:///android_asset/xxx.html`）。
     *
     * 实现方式：
     * - 在加载前把 `assets/web` 目录全部预解密到明文镜像 `assets_mirror_v2/web`；
     * - 把 WebView URL 直接重写为真实 `file://` 路径（如
     *   `file:///data/.../files/assets_mirror_v2/web/index.html`）；
     * - 对 asset URL 放开 `allowFileAccess/allowFileAccessFromFileURLs`，
     *   使 WebView 以 file 协议读取该真实路径。
     */
    fun loadAssetPage(webView: WebView, url: String) {
        // File access is switched on only for asset URLs. If setting it fails, the page is still
        // loaded.
        if (url.startsWith(ASSET_URL_PREFIX)) {
            try {
                webView.settings.allowFileAccess = true
                webView.settings.allowFileAccessFromFileURLs = true
            } catch (_: Exception) {
            }
        }
        webView.loadUrl(toWebViewUrl(webView.context, url))
    }

    /** 若尚未预解密 assets/web，则同步执行一次 */
    private fun prepareWebMirror(context: Context) {
        if (webMirrorPrepared) return
        // resolveFile also locks ioLock on this same thread. JVM monitors are reentrant, so the
        // nested lock does not deadlock.
        synchronized(ioLock) {
            if (webMirrorPrepared) return
            try {
                preDecryptDir(context, WEB_DIR)
                // The flag is set only after the whole pass returns, so a thrown failure leaves it
                // false and the next call tries again.
                webMirrorPrepared = true
            } catch (e: Exception) {
                LogUtils.e(TAG, "预解密 web 资源失败", e)
            }
        }
    }

    /** 根据文件路径推断 MIME 类型 */
    fun guessMimeType(path: String): String {
        // With no dot the extension is empty, giving octet-stream. "a.tar.gz" gives "gz".
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "mp4" -> "video/mp4"
            "pem" -> "application/x-pem-file"
            "p12" -> "application/x-pkcs12"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }

    /** 清除明文镜像目录及解析缓存 */
    fun clearMirror(context: Context) {
        // Done under ioLock so it cannot interleave with a mirror write. The flag is reset so the
        // next web load rebuilds the mirror.
        synchronized(ioLock) {
            resolved.clear()
            mirrorRoot(context).deleteRecursively()
            webMirrorPrepared = false
        }
    }
}
