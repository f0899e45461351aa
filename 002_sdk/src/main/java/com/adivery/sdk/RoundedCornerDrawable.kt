/*
 * The paint carries a clamped BitmapShader. onBoundsChange fits that shader to the current bounds,
 * and draw fills a rounded rectangle with the paint, so the bitmap shows only inside the rounded
 * shape. The radius, alpha and color filter setters each invalidate so the next frame uses the new
 * value.
 */
package com.adivery.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Draws a bitmap scaled to the bounds with rounded corners. A null bitmap draws nothing.
 */
class RoundedCornerDrawable(private val resources: Resources, private val bitmap: Bitmap?) : Drawable() {

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        if (bitmap != null) shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    override fun onBoundsChange(bounds: Rect) {
        // A zero-sized bitmap would give an infinite scale, so the previous matrix is kept.
        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) return
        val matrix = Matrix()
        // Each axis is scaled on its own, so aspect ratio is not kept: a 100x50 bitmap in 200x200
        // bounds scales 2 by 4.
        matrix.setScale(bounds.width().toFloat() / bitmap.width, bounds.height().toFloat() / bitmap.height)
        // Translating after scaling aligns the bitmap with the bounds' top-left corner rather than
        // the canvas origin.
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        paint.shader?.setLocalMatrix(matrix)
    }

    override fun draw(canvas: Canvas) {
        if (bitmap == null) return
        canvas.drawRoundRect(RectF(bounds), cornerRadius, cornerRadius, paint)
    }

    /**
     * -1 reports no intrinsic size when there is no bitmap.
     */
    override fun getIntrinsicWidth(): Int = bitmap?.getScaledWidth(resources.displayMetrics) ?: -1

    override fun getIntrinsicHeight(): Int = bitmap?.getScaledHeight(resources.displayMetrics) ?: -1

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Rounded corners leave transparent pixels, so the result is always reported as translucent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
