/*
 * Shows an image at 70% of screen width on a transparent background, with falling maple-leaf
 * glyphs on an overlay layer and an optional signature whose rainbow gradient scrolls without end.
 * onCreate sets the image and the tap-to-close handlers, renders one leaf bitmap shared by all
 * leaves, and posts startLeafEffect. startLeafEffect spawns a leaf at once and then reschedules
 * itself on mainHandler at random intervals. Each leaf view and animator is tracked in leafViews
 * and leafAnimators. dismiss uses these lists to cancel the schedule, stop the animators, detach
 * the views and recycle the bitmap before the dialog closes.
 */
package com.renvoro.alarm.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil

import kotlin.math.sin

/**
 * 图片放大显示对话框
 */
class ImageZoomDialog(
    context: Context,
    private val imageResId: Int = 0,
    private val imageDrawable: Drawable? = null,
    private val showSignature: Boolean = true
) : Dialog(context, R.style.DialogTheme) {

    // 树叶飞舞动画核心变量
    private var leafBitmap: BitmapDrawable? = null
    /**
     * Leaf spawning is posted to the main thread, because views are added and animated there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These hold the leaf animators and views that are still in flight, and dismiss walks both
     * lists to stop and detach them.
     */
    private val leafAnimators = mutableListOf<ValueAnimator>()
    private val leafViews = mutableListOf<ImageView>()
    private var scheduleRunnable: Runnable? = null
    /**
     * Resolved on first access, which happens after setContentView through the posted
     * startLeafEffect.
     */
    private val leafLayer by lazy { findViewById<FrameLayout>(R.id.fl_leaf_layer) }
    
    // 作者签名彩虹渐变动画
    private var signAnimator: ValueAnimator? = null
    /**
     * The gradient spans one text width with MIRROR tiling, and the matrix is translated on each
     * frame to scroll it.
     */
    private var signGradient: LinearGradient? = null
    private var signMatrix: android.graphics.Matrix? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_image_zoom)

        // 设置对话框属性
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // 设置对话框窗口大小为屏幕70%
        window?.apply {
            setGravity(Gravity.CENTER)
            val lp = WindowManager.LayoutParams()
            // Copying the current attributes keeps the other window settings, and only width and
            // height are replaced.
            lp.copyFrom(attributes)
            lp.width = (context.resources.displayMetrics.widthPixels * 0.7).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = lp

            // 设置背景透明
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        val root = findViewById<FrameLayout>(R.id.fl_zoom_root)

        // 设置图片
        val iv = findViewById<ImageView>(R.id.iv_zoom_image)
        try {
            // A supplied drawable takes precedence over imageResId. An exception from the lookup
            // is ignored and leaves the view without an image.
            val drawable = imageDrawable ?: context.getDrawable(imageResId)
            iv?.setImageDrawable(drawable)
        } catch (_: Exception) {}
        // 点击图片关闭
        iv?.setOnClickListener { dismiss() }
        // 点击根布局关闭
        root?.setOnClickListener { dismiss() }

        // 预创建树叶资源
        leafBitmap = createLeafBitmap()
        
        // 启动树叶效果
        root?.post { startLeafEffect() }
        
        // 作者签名：仅当 showSignature 为 true 时显示并应用彩虹渐变，否则隐藏
        val signView = findViewById<TextView>(R.id.tv_author_sign)
        if (showSignature) {
            // Posted, so the text conversion and shader setup run on a later main-loop pass, after
            // onCreate has returned.
            signView?.post {
                val text = signView.text?.toString() ?: ""
                // 根据已保存繁体设置转换签名文本
                signView.text = ChineseScriptUtil.convertText(context, text)
                applySignGradient(signView)
            }
        } else {
            signView?.visibility = android.view.View.GONE
        }
    }
    
    /**
     * 应用彩虹渐变效果到签名
     */
    private fun applySignGradient(tv: TextView) {
        try {
            val text = tv.text?.toString() ?: ""
            if (text.isEmpty()) return
            
            // coerceAtLeast(1f) keeps the gradient span and the animation range above zero even
            // when the measured width is 0.
            val textWidth = tv.paint.measureText(text).coerceAtLeast(1f)
            val colors = intArrayOf(
                android.graphics.Color.parseColor("#FF69B4"),  // 粉色
                android.graphics.Color.parseColor("#9C27B0"),  // 紫色
                android.graphics.Color.parseColor("#2196F3"),  // 蓝色
                android.graphics.Color.parseColor("#FF69B4"),
                android.graphics.Color.parseColor("#9C27B0"),
                android.graphics.Color.parseColor("#2196F3"),
                android.graphics.Color.parseColor("#FF69B4")
            )
            
            signGradient = LinearGradient(0f, 0f, textWidth, 0f, colors, null, Shader.TileMode.MIRROR)
            signMatrix = android.graphics.Matrix()
            tv.paint.shader = signGradient
            tv.invalidate()
            
            signAnimator?.cancel()
            // The gradient shifts by one full text width every 4 s and then restarts at 0,
            // repeating indefinitely until dismiss cancels it.
            signAnimator = ValueAnimator.ofFloat(0f, textWidth).apply {
                duration = 4000  // 彩虹渐变移动周期 4 秒
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val dx = anim.animatedValue as Float
                    signMatrix?.setTranslate(dx, 0f)
                    signGradient?.setLocalMatrix(signMatrix)
                    tv.invalidate()
                }
                start()
            }
        } catch (e: Exception) {
            // On any failure the shader is removed, so the text falls back to its plain colour.
            tv.paint.shader = null
        }
    }

    override fun dismiss() {
        // 清理树叶资源
        scheduleRunnable?.let { mainHandler.removeCallbacks(it) }
        scheduleRunnable = null
        leafAnimators.forEach { it.cancel() }
        leafAnimators.clear()
        leafViews.forEach { leafLayer?.removeView(it) }
        leafViews.clear()
        // All leaf views share this bitmap, and it is recycled here after they have been removed
        // from the layer.
        leafBitmap?.bitmap?.recycle()
        leafBitmap = null
        
        // 清理作者签名渐变与动画
        signAnimator?.cancel()
        signAnimator = null
        signGradient = null
        signMatrix = null
        // 解绑 shader
        findViewById<TextView>(R.id.tv_author_sign)?.paint?.shader = null
        super.dismiss()
    }

    /**
     * 创建树叶Bitmap资源
     */
    private fun createLeafBitmap(sizePx: Int = 96): BitmapDrawable {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // 1. 创建Bitmap（sizePx x sizePx）
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // 2. 绘制树叶emoji（垂直居中）
        paint.textSize = sizePx.toFloat()
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        // Centres the glyph vertically, because ascent is negative. For example, with size 96,
        // ascent -90 and descent 24, y = 48 - (-33) = 81.
        val y = sizePx / 2f - (fm.ascent + fm.descent) / 2f
        canvas.drawText("🍁", sizePx / 2f, y, paint)
        // 3. 转换为BitmapDrawable
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * 启动树叶飞舞效果
     */
    private fun startLeafEffect() {
        val layer = leafLayer ?: return
        // A layer that has not been laid out yet reports 0, so screen dimensions are used. These
        // sizes are captured once and reused by every later spawn.
        val layerHeight = layer.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        val layerWidth = layer.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        spawnOneLeaf(layerWidth, layer, layerHeight)
        // 初始 0.6s，之后每 0.8~2.0s 随机生成一片
        scheduleRunnable = object : Runnable {
            override fun run() {
                // Ends the chain once the dialog is no longer showing. Otherwise it spawns a leaf
                // and reposts itself 800–2000 ms later.
                if (!isShowing) return
                spawnOneLeaf(layerWidth, layer, layerHeight)
                val next = (Math.random() * 1200 + 800).toLong()
                mainHandler.postDelayed(this, next)
            }
        }
        mainHandler.postDelayed(scheduleRunnable!!, 600)
    }

    /**
     * 生成单片树叶
     * 参数：图标尺寸 4.5%-9%宽度；飞行时长 5-7秒；左右摆动 4%-10%宽度；旋转180-540度；左右摇摆1.5个周期
     */
    private fun spawnOneLeaf(layerWidth: Int, layer: FrameLayout, layerHeight: Int) {
        // Leaf size is 4.5–9% of layer width, with a floor of 20 px. A 1000 px layer gives 45–90
        // px.
        val sizePx = (layerWidth * (Math.random() * 0.045 + 0.045)).toInt().coerceAtLeast(20)
        val leaf = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
            setImageDrawable(leafBitmap)
            // A random x keeps the leaf inside the layer width, and it starts just above the top
            // edge.
            x = (Math.random() * (layerWidth - sizePx)).toInt().toFloat()
            y = -sizePx.toFloat()
            alpha = 0.85f
        }
        layer.addView(leaf)
        leafViews.add(leaf)

        // At progress 1 the leaf reaches y = layerHeight + sizePx, fully past the bottom edge.
        val endY = layerHeight + sizePx * 2f
        val durationMs = (Math.random() * 2000 + 5000).toLong()
        val swingAmplitude = (layerWidth * (Math.random() * 0.06 + 0.04)).toFloat()
        val baseX = leaf.x
        val rotateDegrees = (Math.random() * 360 + 180).toFloat()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val progress = anim.animatedValue as Float
                leaf.y = -sizePx + endY * progress
                // sin over 0..3π gives 1.5 swings around the start x, reaching ±swingAmplitude.
                leaf.x = baseX + swingAmplitude * sin(progress * Math.PI * 3).toFloat()
                leaf.rotation = rotateDegrees * progress
                // The final frame of the linear 0..1 animation removes the leaf from the layer and
                // from leafViews.
                if (progress >= 1f) {
                    layer.removeView(leaf)
                    leafViews.remove(leaf)
                }
            }
        }
        leafAnimators.add(animator)
        animator.start()
    }
}
