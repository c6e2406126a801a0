/*
 * Builds drawables in code from bitmap resources and colours: scaled bitmaps, rounded solid
 * rectangles, and nine-patch drawables whose patch data is generated rather than read from the
 * image. Two nine-patches can be combined into a normal/pressed state list. The scaling helpers
 * take a target width plus either a height or -1 to keep the aspect ratio. They set the drawable's
 * bounds to the scaled size.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DrawableUtils {

    fun getDrawable(context: Context, id: Int, width : Float, height : Float) : Drawable?{
        try {
            val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, id)
            val w = bitmap.width
            val h = bitmap.height
            // For example, a 200x100 bitmap with width 300 and height -1 gives h1 = 100/200*300 =
            // 150. Both scale factors are then 1.5.
            val h1 = if(height == -1f) h/w.toFloat()*width else height
            //缩放图片
            val scaleWidth = width / w
            val scaleHeight = h1 / h
            val matrix = Matrix()
            matrix.postScale(scaleWidth,scaleHeight)
            // The true flag turns on bilinear filtering while scaling.
            val resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            val bitmapDrawable = BitmapDrawable(context.resources, resizeBmp)
            // Float sizes are truncated by toInt for the bounds.
            bitmapDrawable.setBounds(0,0, width.toInt(), h1.toInt())
            return bitmapDrawable
        }catch (e : IOException){

        }
        return null
    }

    fun getRoundDrawable(backgroundColor: Int, cornerRadius : Float) : Drawable {
        val drawable  = GradientDrawable()
        drawable.setShape(GradientDrawable.RECTANGLE)
        // One radius in pixels is applied to all four corners.
        drawable.setCornerRadius(cornerRadius)
        drawable.setColor(backgroundColor)
        return drawable
    }

    /**
     * 带状态的9宫格图片，normal为非按下状态图片，pressed为按下状态图片
     * width为宽度，高度为-1。如果height大于0，表示指定高度
     */
    fun getPressedNineDrawable(
        context: Context, normalId: Int, pressedId: Int, width : Float, height : Float
    ): Drawable {
        // Both states use the same size, so switching state does not change the bounds.
        val normal = getNineDrawable(context, normalId, width, height)
        val pressed = getNineDrawable(context, pressedId, width, height)
        val drawable = StateListDrawable()
        //非按下状态
        drawable.addState(intArrayOf(-android.R.attr.state_pressed), normal)
        //按下状态
        drawable.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        return drawable
    }

    fun getNineDrawable(context: Context, id: Int, width : Float, height : Float) : Drawable?{
        try {
            val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, id)
            // Makes a mutable copy in the same config before scaling.
            val bmp = bitmap.copy(bitmap.config!!, true)
            val w = bmp.width
            val h = bmp.height
            val h1 = if(height == -1f) h/w.toFloat()*width else height
            //缩放图片
            val scaleWidth = width / w
            val scaleHeight = h1 / h
            val matrix = Matrix()
            matrix.postScale(scaleWidth,scaleHeight)
            val resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true)
            // The chunk is built from the scaled bitmap, so its divisions sit at the scaled
            // middle. The empty Rect gives zero padding.
            val ninePatchDrawable = NinePatchDrawable(context.resources,resizeBmp, getNinePatchChunk(resizeBmp),Rect(),null)
            ninePatchDrawable.setBounds(0,0, width.toInt(), h1.toInt())
            return ninePatchDrawable
        }catch (e : IOException){

        }
        return null
    }

    /**
     * Writes the chunk in native byte order. The 84 bytes hold exactly what is put: 4 single bytes
     * plus 20 ints of 4 bytes each.
     */
    private fun getNinePatchChunk(bitmap: Bitmap): ByteArray {
        // Each pair spans one pixel at the centre. For example, width 101 gives divisions 50 and
        // 51, a single stretchable column.
        val xDivs = intArrayOf(bitmap.width / 2, bitmap.width / 2  + 1)
        val yDivs = intArrayOf(bitmap.height / 2, bitmap.height / 2  + 1)

        val byteBuffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder())
        byteBuffer.put(1.toByte()) //was translated
        byteBuffer.put(xDivs.size.toByte())
        byteBuffer.put(yDivs.size.toByte())
        byteBuffer.put(9.toByte())
        byteBuffer.putInt(0)
        byteBuffer.putInt(0)
        //paddings
        byteBuffer.putInt(0)
        byteBuffer.putInt(0)
        byteBuffer.putInt(0)
        byteBuffer.putInt(0)
        //colors offset
        byteBuffer.putInt(0)
        byteBuffer.putInt(xDivs[0])
        byteBuffer.putInt(xDivs[1])
        byteBuffer.putInt(yDivs[0])
        byteBuffer.putInt(yDivs[1])
        // Writes nine ints, one for each of the 3x3 regions that the two x and two y divisions cut
        // the bitmap into.
        for (i in 0..8) {
            byteBuffer.putInt(1)
        }
        return byteBuffer.array()
    }
}
