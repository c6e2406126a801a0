/*
 * Provides view, resource and unit helpers that resolve against the activity held by
 * UsdkInfoManager.instance. A lazily created typeface is applied to, or cleared from, whole view
 * trees by the recursive addFont and removeFont. onClick wraps a listener with a 500 ms debounce.
 * String extensions look up resource ids by name and type, and Int extensions convert between dp
 * and px or read dimension, color and string resources by id. Every helper except getResString
 * reads UsdkInfoManager's activity, so it must be set before they are called.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils

/// init typeface
val typeface: Typeface by lazy {
    // Created once, on first access, from assets/fonts/ plus the file name stored in the
    // "usdk_float_font" string resource, then reused by every addFont call.
    Typeface.createFromAsset(
        UsdkInfoManager.instance.activity.assets,
        "fonts/${UFloatUtils.getResOfString("usdk_float_font", UsdkInfoManager.instance.activity)}"
    )
}

// add font to view
fun View.addFont() {
    // Recursion descends into nested groups, so every TextView at any depth gets the font, while
    // other leaf views are ignored.
    if (this is ViewGroup) {
        val count = childCount
        for (i in 0 until count) {
            when (val view = getChildAt(i)) {
                is ViewGroup -> {
                    view.addFont()
                }
                is TextView -> view.typeface = typeface
                else -> {

                }
            }
        }
    } else {
        // The top-level typeface is named with its full package path because inside this TextView
        // branch a bare "typeface" would mean the view's own property.
        when (this) {
            is TextView -> this.typeface = com.dh.ulibrary.common.utils.typeface
            else -> {

            }
        }
    }
}

// remove font
fun View.removeFont() {
    // Mirrors addFont: every TextView in the tree has its typeface cleared to null, which falls
    // back to the default font.
    if (this is ViewGroup) {
        val count = childCount
        for (i in 0 until count) {
            when (val view = getChildAt(i)) {
                is ViewGroup -> {
                    view.removeFont()
                }
                is TextView -> view.typeface = null
                else -> {

                }
            }
        }
    } else {
        when (this) {
            is TextView -> typeface = null
            else -> {

            }
        }
    }
}

fun View.onClick(listener: ()->Unit) {
    // lastTime is captured per onClick call, so each registered listener debounces on its own.
    var lastTime: Long = 0
    setOnClickListener {
        val now = System.currentTimeMillis()
        LogUtils.d("onClick  " + (now - lastTime))
        // A click counts only if more than 500 ms have passed since the last accepted click;
        // rejected clicks do not reset the timer. For example, if a click is accepted at 1000, one
        // at 1400 is dropped and one at 1501 runs.
        if (now - lastTime > 500) {
            lastTime = now
            listener.invoke()
        } else {
            LogUtils.d("重复点击了")
        }
    }
}

/**
 * `xxx`.getString换成`xxx`.stringId,加stringId是为了防止与android Resource类中getString 冲突
 * `xxx`.stringId得到的是`R.string.xxx`
 * **/
val String.stringId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "string",
        UsdkInfoManager.instance.activity.packageName
    )

/**
 * `xxx`.getString换成`xxx`.drawableId,加drawableId是为了防止与android Resource类中getString 冲突
 * `xxx`.drawableId得到的是`R.drawable.xxx`
 * **/
val String.drawableId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "drawable",
        UsdkInfoManager.instance.activity.packageName
    )

/**
 * `xxx`.getString换成`xxx`.dimenId,加dimenId是为了防止与android Resource类中getString 冲突
 * `xxx`.dimenId得到的是`R.dimen.xxx`
 * **/
val String.dimenId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "dimen",
        UsdkInfoManager.instance.activity.packageName
    )

/**
 * `xxx`.getString换成`xxx`.colorId,加colorId是为了防止与android Resource类中getString 冲突
 * `xxx`.colorId得到的是`R.color.xxx`
 * **/
val String.colorId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "color",
        UsdkInfoManager.instance.activity.packageName
    )

/**
 * `xxx`.layoutId,加layoutId是为了防止与android Resource类中getString 冲突
 * `xxx`.layoutId得到的是`R.layout.xxx`
 * **/
val String.layoutId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "layout",
        UsdkInfoManager.instance.activity.packageName
    )

/**
 * `xxx`.styleId 加styleId是为了防止与android Resource类中getString 冲突
 * `xxx`.styleId 得到的是`R.style.xxx`
 * **/
val String.styleId: Int
    get() = UsdkInfoManager.instance.activity.resources.getIdentifier(
        this,
        "style",
        UsdkInfoManager.instance.activity.packageName
    )

fun String.getResString(context: Context): String {
    // Uses the given context instead of the stored activity. An unknown name resolves to id 0, and
    // getString then throws Resources.NotFoundException.
    return context.getString(context.resources.getIdentifier(this, "string", context.packageName))
}

/**
 * dp转像素
 * **/
fun Int.dp2px(): Int {
    return CommonUtil.dp2px(UsdkInfoManager.instance.activity,this)
}

/**
 * 像素转dp
 * **/
fun Int.px2dp(): Int {
    return CommonUtil.px2dp(UsdkInfoManager.instance.activity,this)
}

fun Int.getDimenPx(): Int {
    // getDimension returns a float already scaled to pixels, and toInt truncates it, so 10.7
    // becomes 10.
    return UsdkInfoManager.instance.activity.resources.getDimension(this).toInt()
}

fun Int.getColor(): Int {
    // The receiver must be a color resource id, such as one from "name".colorId. An id of 0 from a
    // failed lookup makes the call throw.
    return UsdkInfoManager.instance.activity.resources.getColor(this)
}

fun Int.getString(): String {
    return UsdkInfoManager.instance.activity.getString(this)
}
