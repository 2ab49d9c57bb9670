/*
 * Turns a string into a square QR code bitmap, with black modules on a white background. ZXing
 * encodes the content into a bit matrix scaled to the requested pixel size. That matrix is then
 * copied pixel by pixel into an ARGB bitmap. Any encoding or argument error is logged, and null is
 * returned instead.
 */
package com.renvoro.alarm.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.EnumMap

/**
 * 二维码生成工具类
 */
class QRCodeGenerator {
    companion object {
        private const val TAG = "QRCodeGenerator"
        
        /**
         * 生成二维码Bitmap
         * @param content 二维码内容
         * @param width 二维码宽度（像素）
         * @param height 二维码高度（像素）
         * @return Bitmap对象，失败返回null
         */
        fun generateQRCode(content: String, width: Int = 400, height: Int = 400): Bitmap? {
            return try {
                // UTF-8 lets non-ASCII text such as Chinese be encoded. Level H gives the highest
                // error-correction redundancy, at the cost of capacity. A margin of 1 keeps the
                // quiet zone to one module.
                val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                    put(EncodeHintType.CHARACTER_SET, "UTF-8")
                    put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
                    put(EncodeHintType.MARGIN, 1)
                }
                
                val writer = QRCodeWriter()
                // Because the requested width and height are passed to the encoder, the matrix has
                // the same dimensions as the bitmap, so `[x, y]` indexes line up.
                val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints)
                
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        // `setPixel` is called once per pixel; the default 400×400 size means
                        // 160,000 calls.
                        bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                
                bitmap
            } catch (e: WriterException) {
                LogUtils.e(TAG, "生成二维码失败: ${e.message}", e)
                null
            } catch (e: Exception) {
                LogUtils.e(TAG, "生成二维码时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
