/*
 * Deletes background images in the app's private alarm_backgrounds folder that no alarm still
 * refers to, and reports the folder's size in megabytes. Cleanup runs on the IO dispatcher, takes
 * the first emitted alarm list from the repository as the current set, and keeps files by name
 * match alone.
 */
package com.renvoro.alarm.util

import android.content.Context
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.utils.LogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

object BackgroundImageCleaner {
    private const val IMAGES_DIR = "alarm_backgrounds"
    private const val TAG = "BackgroundImageCleaner"
    
    /**
     * 清理未使用的背景图片
     */
    suspend fun cleanUnusedImages(
        context: Context,
        alarmRepository: AlarmRepository
    ) = withContext(Dispatchers.IO) {
        try {
            val imagesDir = File(context.filesDir, IMAGES_DIR)
            if (!imagesDir.exists()) {
                return@withContext
            }
            
            // 获取所有闹钟使用的背景图片路径
            val allAlarms = alarmRepository.getAllAlarms().first()
            val usedImagePaths = allAlarms.mapNotNull { alarm ->
                alarm.backgroundImagePath.takeIf { it.isNotEmpty() }
            }.map { File(it.removePrefix("file://")).name }.toSet()
            
            // 遍历图片目录中的所有文件
            val imageFiles = imagesDir.listFiles() ?: return@withContext
            var deletedCount = 0
            // Only regular files directly inside the folder are checked; a file whose delete fails
            // is not counted.
            imageFiles.forEach { file ->
                if (file.isFile && file.name !in usedImagePaths) {
                    // 文件不在使用列表中，删除它
                    if (file.delete()) {
                        deletedCount++
                        LogUtils.d(TAG, "删除未使用的图片: ${file.name}")
                    }
                }
            }
            
            if (deletedCount > 0) {
                LogUtils.d(TAG, "清理完成，共删除 $deletedCount 个未使用的背景图片")
            } else {
                LogUtils.d(TAG, "没有需要清理的图片")
            }
        } catch (e: Exception) {
            // Any failure, including reading the repository, is logged and swallowed, so callers
            // never see an exception.
            LogUtils.e(TAG, "清理未使用的背景图片时出错", e)
        }
    }
    
    /**
     * 获取图片目录的总大小（MB）
     */
    fun getImagesDirSize(context: Context): Double {
        return try {
            val imagesDir = File(context.filesDir, IMAGES_DIR)
            if (!imagesDir.exists()) {
                return 0.0
            }
            
            var totalSize = 0L
            // A null listing adds nothing, giving 0.0.
            imagesDir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    totalSize += file.length()
                }
            }
            
            // For example, 3,145,728 bytes gives 3.0.
            totalSize / (1024.0 * 1024.0) // 转换为MB
        } catch (e: Exception) {
            LogUtils.e(TAG, "计算图片目录大小时出错", e)
            0.0
        }
    }
}
