/*
 * Stateless helper functions for an album UI: file checks, the app's label, dp-to-pixel
 * conversion, screen size, click throttling, visibility toggles, MD5 hex digests, bitmap scaling,
 * time formatting and placeholder bitmaps. The only top-level state is a Handler bound to the main
 * looper. formatTimeS writes the hours part and hands the same buffer to changeSeconds for minutes
 * and seconds. Several helpers catch exceptions and return null, 0 or an empty string instead of
 * throwing.
 */
package com.dh.usdk.support.ualbum.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.dh.usdk.support.ualbum.R
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

val mMainHandler = Handler(Looper.getMainLooper())

fun String.fileExist(): Boolean {
    val file = File(this)
    return file.exists()
}

fun Context.getAppName(): String? {
    try {
        val packageManager = this.packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Any failure here, such as an app label given as a literal string so that labelRes is 0,
        // is caught below and gives null.
        val labelRes = packageInfo.applicationInfo!!.labelRes
        return resources.getString(labelRes)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun Int.dip2px(context: Context): Int {
    val scale = context.resources.displayMetrics.density
    // The added 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 +
    // 0.5, which is 28.
    return (this * scale + 0.5f).toInt()
}

@Suppress("DEPRECATION")
fun Context.getScreenWidth(): Int {
    val size = Point()
    try {
        val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(size)
    } catch (e: Exception) {
    }
    // If the lookup throws, the Point stays at 0,0, so the result is 0. The same holds for the
    // height and smaller-side helpers.
    return size.x
}

@Suppress("DEPRECATION")
fun Context.getScreenHeight(): Int {
    val size = Point()
    try {
        val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(size)
    } catch (e: Exception) {
    }
    return size.y
}

/**
 * 返回屏幕小边的宽度
 */
@Suppress("DEPRECATION")
fun Context.getMinScreenWidth(): Int {
    val point = Point()
    try {
        val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)
    } catch (e: Exception) {
    }
    return Math.min(point.x, point.y)
}

fun View.onClick(listener: () -> Unit) {
    // Each call keeps its own timestamp in this closure. A click is ignored if it comes within 500
    // ms of the last accepted click, so clicks at t, t+300 and t+600 run the listener at t and
    // t+600.
    var lastClickMillis = 0L
    setOnClickListener {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastClickMillis > 500) {
            lastClickMillis = currentTimeMillis
            listener()
        }
    }
}

fun View.show() {
    visibility= View.VISIBLE
}

fun View.gone() {
    visibility= View.GONE
}

fun String.md5(): String {
    try {
        val instance = MessageDigest.getInstance("MD5")//获取md5加密对象
        val digest = instance.digest(this.toByteArray())//对字符串加密，返回字节数组
        val sb = StringBuffer()
        for (b in digest) {
            // Masking maps signed bytes into the range 0..255. Padding keeps two digits per byte,
            // giving 32 lowercase hex characters.
            var i = b.toInt() and 0xff//获取低八位有效值
            var hexString = Integer.toHexString(i)//将整数转化为16进制
            if (hexString.length < 2) {
                hexString = "0$hexString"//如果是一位的话，补0
            }
            sb.append(hexString)
        }
        return sb.toString()

    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    return ""
}

fun Bitmap.zoomImage( minWidth: Int): Bitmap {
    // A width of 0 means no scaling, and the receiver itself is returned.
    if(minWidth == 0){
        return this
    }
    val width = this.width.toFloat()
    val height = this.height.toFloat()
    // 创建操作图片用的matrix对象
    val matrix = Matrix()

    // 计算缩放比例
    val sx: Float
    val sy: Float
    // 计算缩放后的图片宽和高
    var newWidth = minWidth.toFloat()
    var newHeight = minWidth.toFloat()
    // Both branches use the same factor, because sy reduces to minWidth / width. A 1000x500 bitmap
    // with minWidth 250 scales by 0.25 to 250x125.
    if (width > height) {
        if (width == newWidth) {
            return this
        }
        sx = newWidth / width
        sy = newHeight * (height / width) / height

    } else {
        if (width == newWidth) {
            return this;
        }
        sx = newWidth / width
        sy = newHeight * (height / width) / height
    }

    // 缩放图片动作
    matrix.postScale(sx, sy)
    // 行装换
    return Bitmap.createBitmap(this,0,0,width.toInt(),height.toInt(),matrix,true)
}

fun formatTimeS(seconds:Long): String{
    val hours: Int
    val sb = StringBuffer()
    // The hours field appears only from 3600 seconds up, so 3725 gives "01:02:05" and 75 gives
    // "01:15".
    if (seconds>= 3600) {
        hours = (seconds/ 3600).toInt()
        if (hours < 10) {
            sb.append("0")
        }
        sb.append("$hours:")
        changeSeconds(seconds,(seconds% 3600 / 60).toInt(),sb)
    } else {
        changeSeconds(seconds,(seconds% 3600 / 60).toInt(),sb)
    }
    return sb.toString()
}

/**
 * Appends to sb, so it must run after any hours text. seconds is reduced modulo 60 here.
 */
private fun changeSeconds(seconds:Long,minutes: Int,sb: StringBuffer) {
    if (minutes < 10) {
        sb.append("0")
    }
    sb.append("$minutes:")
    val i = (seconds% 3600% 60).toInt()
    if (i < 10) {
        sb.append("0")
    } else {
        sb.append("")
    }
    sb.append("$i")
}

fun getDefaultBitmap(context: Context): Bitmap {
    // The resource is decoded on every call, and nothing is cached in this code.
    return BitmapFactory.decodeResource(context.resources,R.drawable.ualbum_img_default);
}

fun getFailedBitmap(context: Context): Bitmap {
    return BitmapFactory.decodeResource(context.resources,R.drawable.ualbum_ima_failed);
}
