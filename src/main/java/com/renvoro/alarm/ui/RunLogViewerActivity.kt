/*
 * Lists the run logs in the app's external alarm directory, newest first, and shows one at a time
 * with error and warning lines colored. loadFileList fills logFiles and selectedFile, then starts
 * readLogFile for the newest entry. The file picker and the delete action either change
 * selectedFile or reload the list, and then read again. readLogFile reads and colors text on a
 * background thread and posts the result through mainHandler. It drops that result if selectedFile
 * has moved on in the meantime.
 */
package com.renvoro.alarm.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.StatusBarInsets
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

class RunLogViewerActivity : AppCompatActivity() {

    // 按当前中文字形设置转换显示文本
    private fun cs(text: String): String = ChineseScriptUtil.convertText(this, text)

    private lateinit var tvFileName: TextView
    private lateinit var tvContent: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Lets the reading thread hand its result back to the main thread, which owns the views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ordered newest first. Index 0 is the default file, and picker positions index straight into
     * this list.
     */
    private val logFiles = mutableListOf<File>()
    /**
     * The file whose contents should be on screen. readLogFile compares against it to discard
     * results for a file no longer selected.
     */
    private var selectedFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_run_log_viewer)

        supportActionBar?.hide()

        tvFileName = findViewById(R.id.tv_log_file_name)
        tvContent = findViewById(R.id.tv_log_content)
        progressBar = findViewById(R.id.progress_bar)

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val btnShare = findViewById<ImageButton>(R.id.btn_share)
        val btnDelete = findViewById<ImageButton>(R.id.btn_delete_log)
        val density = resources.displayMetrics.density
        // 14 dp in pixels, added as extra top padding to the title bar. For example, at density
        // 3.0 this is 42 px.
        val extraTop = (14 * density).toInt()
        findViewById<View?>(R.id.run_log_title_bar)?.let {
            StatusBarInsets.applyTopPadding(it, extraTop)
        }

        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { shareCurrentFile() }
        btnDelete.setOnClickListener { confirmDeleteCurrentFile() }

        // 点击文件名显示日志文件选择菜单
        tvFileName.setOnClickListener {
            showLogFileSelector()
        }

        loadFileList()
    }

    /**
     * 显示日志文件选择对话框，支持在多个日志文件间切换
     */
    private fun showLogFileSelector() {
        // With zero or one log there is nothing to switch to, so tapping the name does nothing.
        if (logFiles.size <= 1) return

        val items = logFiles.map { file ->
            val sizeKb = file.length() / 1024f
            // Sizes use float division, so 1536 bytes shows as "1.5KB" and 512 bytes shows as
            // "<1KB". A missing file has length 0 and also shows "<1KB".
            val sizeStr = if (sizeKb < 1f) "<1KB" else "%.1f".format(sizeKb) + "KB"
            cs("${file.name} ($sizeStr)")
        }.toTypedArray()

        // If the selected file is no longer in the list, indexOf gives -1, and the first (newest)
        // entry is checked instead.
        val currentIndex = selectedFile?.let { logFiles.indexOf(it) }?.takeIf { it != -1 } ?: 0

        AlertDialog.Builder(this)
            .setTitle(cs("选择日志文件"))
            .setSingleChoiceItems(items, currentIndex) { dialog, which ->
                val selected = logFiles[which]
                // The selection is set before reading, so a slower read of the previous file is
                // discarded when it posts.
                selectedFile = selected
                val sizeKb = selected.length() / 1024f
                val sizeStr = if (sizeKb < 1f) "<1KB" else "%.1f".format(sizeKb) + "KB"
                tvFileName.text = cs("${selected.name} ($sizeStr)")
                readLogFile(selected)
                dialog.dismiss()
            }
            .setNegativeButton(cs("取消"), null)
            .show()
    }

    /**
     * 获取日志目录下所有日志文件列表，按日期降序排列（最新在前）
     */
    private fun loadFileList() {
        // The list is rebuilt from scratch on each call, including after deletion.
        logFiles.clear()
        try {
            // getExternalFilesDir can return null when shared storage is unavailable.
            val dir = getExternalFilesDir("alarm")
            if (dir == null || !dir.exists()) {
                tvContent.text = cs("日志目录不可用")
                return
            }

            // 匹配格式为 前缀-YYYYMMDD.ls 的日志文件（前缀为小写字母）
            val logNumberRegex = Regex("^[a-z]+-[0-9]{8}\\.ls$")
            // listFiles returns null if the directory cannot be listed; that case leaves logFiles
            // empty.
            val files = dir.listFiles { f ->
                f.isFile && f.name.matches(logNumberRegex)
            }

            if (files != null) {
                // 按数字日期排序，最大（最新）的在前
                files.sortedByDescending { file ->
                    runCatching {
                        // The date after the last '-' is the key; a name that fails toLong gets
                        // key 0 and sorts after every dated file.
                        file.name
                            .removeSuffix(".ls")
                            .substringAfterLast('-')
                            .toLong()
                    }.getOrDefault(0L)
                }.forEach { logFiles.add(it) }
            }
        } catch (e: Exception) {
            tvContent.text = cs("读取日志目录失败：${e.message}")
            return
        }

        // Reached when the directory holds no matching files, or listing returned null. The name
        // label is cleared so no stale file name stays visible.
        if (logFiles.isEmpty()) {
            tvContent.text = cs("暂无运行日志")
            tvFileName.text = ""
            return
        }

        // 默认加载最新的日志文件
        val latest = logFiles[0]
        // The label is formatted the same way as the picker entries, and selectedFile is set
        // before the read starts.
        val sizeKb = latest.length() / 1024f
        val sizeStr = if (sizeKb < 1f) "<1KB" else "%.1f".format(sizeKb) + "KB"
        tvFileName.text = cs("${latest.name} ($sizeStr)")
        selectedFile = latest
        readLogFile(latest)
    }

    /**
     * 分享当前选中的日志文件
     */
    private fun shareCurrentFile() {
        val file = selectedFile
        if (file == null || !file.exists()) {
            Toast.makeText(this, cs("暂无可分享的日志文件"), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The authority has to match a FileProvider declared for this package. getUriForFile
            // throws if the file lies outside that provider's configured paths, and the catch
            // below turns that into a toast.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                // Lets the receiving app read the content URI without holding storage permissions
                // itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, cs("分享运行日志")))
        } catch (e: Exception) {
            Toast.makeText(this, cs("分享失败：${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 显示确认对话框，确认后删除所有运行日志文件
     */
    private fun confirmDeleteCurrentFile() {
        // The confirmation covers every file in logFiles, not only the selected one, and states
        // the count.
        if (logFiles.isEmpty()) {
            Toast.makeText(this, cs("暂无可删除的日志文件"), Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(cs("删除日志"))
            .setMessage(cs("确定删除全部运行日志（共 ${logFiles.size} 个文件）吗？删除后不可恢复。"))
            .setPositiveButton(cs("删除")) { _, _ ->
                deleteAllLogFiles()
            }
            .setNegativeButton(cs("取消"), null)
            .show()
    }

    /**
     * 删除列表中的全部运行日志文件，并刷新列表
     */
    private fun deleteAllLogFiles() {
        try {
            var deletedCount = 0
            // Only files in the loaded list are deleted. A file that fails or throws is skipped,
            // and the loop carries on with the rest.
            for (file in logFiles) {
                try {
                    if (file.exists() && file.delete()) {
                        deletedCount++
                    }
                } catch (e: Exception) {
                    // 静默跳过单个文件删除失败
                }
            }
            // A toast reports success if at least one file was removed, and failure only when none
            // were.
            if (deletedCount > 0) {
                Toast.makeText(this, cs("已删除 $deletedCount 个日志文件"), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, cs("删除失败，请重试"), Toast.LENGTH_SHORT).show()
            }
            // Clearing the selection first means an in-flight read of a deleted file is discarded.
            // loadFileList then selects the newest survivor, if one exists.
            selectedFile = null
            loadFileList()
        } catch (e: Exception) {
            Toast.makeText(this, cs("删除失败：${e.message}"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun readLogFile(file: File) {
        // The progress bar stays visible and the text stays blank until the background read posts
        // a result.
        progressBar.visibility = View.VISIBLE
        tvContent.text = ""

        Thread {
            try {
                val text = file.readText()
                val colored = buildColoredLog(text)
                mainHandler.post {
                    // File equality compares paths, so this drops the result when the user picked
                    // another file, or deleted the logs, while the read was running.
                    if (selectedFile != file) return@post
                    progressBar.visibility = View.GONE
                    tvContent.text = colored
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (selectedFile != file) return@post
                    progressBar.visibility = View.GONE
                    tvContent.text = cs("读取文件失败：${e.message}")
                }
            }
        }.start()
    }

    /**
     * 将日志文本中含级别 E（错误）或 W（警告），或含错误/警告关键词的行标记为红色或橙色。
     *
     * 级别判断为行中出现以空格包围的单个字母（" E " / " W "）。
     */
    private fun buildColoredLog(content: String): CharSequence {
        // Colors are resolved once per call, not once per line.
        val red = ContextCompat.getColor(this, R.color.fruit_red)
        val orange = ContextCompat.getColor(this, R.color.fruit_orange)

        val ssb = SpannableStringBuilder()
        // Every line gets a newline appended, so a text ending in '\n' produces a final empty
        // line, and each span includes its line's newline.
        val lines = content.split('\n')
        val errMarkers = Pattern.compile("(?i)\\b(error|fail|failed|failure|exception)\\b|失败|异常|出错")
        val warnMarkers = Pattern.compile("(?i)\\b(warn|warning)\\b|警告")
        for (line in lines) {
            val start = ssb.length
            ssb.append(line).append('\n')
            val end = ssb.length
            // The level check works on an uppercased copy, so " e " also matches. Error is tested
            // first, so a line such as "12:00 E retry warning" is red, not orange. The \b
            // boundaries mean "errors" alone does not match, while "failed" does.
            val upper = line.uppercase(Locale.US)
            val color = when {
                upper.contains(" E ") || errMarkers.matcher(line).find() -> red
                upper.contains(" W ") || warnMarkers.matcher(line).find() -> orange
                else -> 0
            }
            // A color of 0 means neither rule matched, and the line is left uncolored.
            if (color != 0) {
                ssb.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return ssb
    }
}
