/*
 * Saves an image the user picked for a ring theme as a center-cropped square JPEG in app-private
 * storage, one file per theme, and returns its `file:` Uri. It also styles a `ShapeableImageView`
 * as a rounded square or a circle, with no stroke and center-crop scaling. Bitmaps created while
 * saving are recycled before returning, so callers keep only the Uri.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.RelativeCornerSize
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * 按铃声主题保存用户选取的头像（居中裁成正方形）。
 */
object RingThemeAvatarStorage {

    /**
     * The corner radius comes from a dimension resource, so all square avatars share one radius.
     */
    fun applySquareFrame(avatar: ShapeableImageView) {
        val radius = avatar.resources.getDimension(R.dimen.avatar_corner_radius)
        avatar.shapeAppearanceModel = avatar.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(radius)
            .build()
        avatar.strokeWidth = 0f
        avatar.strokeColor = ColorStateList.valueOf(Color.TRANSPARENT)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    fun applyCircleFrame(avatar: ShapeableImageView) {
        avatar.shapeAppearanceModel = avatar.shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes(RelativeCornerSize(0.5f))
            .build()
        avatar.strokeWidth = 0f
        avatar.strokeColor = ColorStateList.valueOf(Color.TRANSPARENT)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    @Throws(IOException::class)
    fun savePickedAvatar(context: Context, theme: RingTheme, sourceUri: Uri): Uri {
        val appContext = context.applicationContext
        // A stream that yields no decodable image surfaces as an IOException. The application
        // context keeps no activity alive.
        return appContext.contentResolver.openInputStream(sourceUri)
            .use { input ->
                val bitmap = BitmapFactory.decodeStream(input)
                    ?: throw IOException("decode failed")
                val square = createSquareBitmap(bitmap)
                // `createBitmap` can return the source itself when the crop covers it whole, as
                // for an already square image. The identity check avoids recycling the bitmap that
                // is about to be saved.
                if (square !== bitmap && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
                // `finally` recycles the square even if writing fails, while the IOException still
                // propagates.
                try {
                    saveToInternal(appContext, theme, square)
                } finally {
                    if (!square.isRecycled) {
                        square.recycle()
                    }
                }
            }
    }

    private fun createSquareBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val side = min(width, height)
        // A 4000×3000 image gives side 3000, x 500 and y 0, so the central square is kept.
        val x = (width - side) / 2
        val y = (height - side) / 2
        return Bitmap.createBitmap(bitmap, x, y, side, side)
    }

    @Throws(IOException::class)
    private fun saveToInternal(context: Context, theme: RingTheme, bitmap: Bitmap): Uri {
        // The fixed name per theme means a new pick overwrites the old file and updates its
        // modification time, which `RingThemeAvatarHelper` uses as its cache key.
        val file = File(context.filesDir, "ring_theme_avatar_${theme.storageKey}.jpg")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
            output.flush()
        }
        return Uri.fromFile(file)
    }
}
