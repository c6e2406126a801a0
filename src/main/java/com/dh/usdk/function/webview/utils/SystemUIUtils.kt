package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import com.dhu.function.webview.R

object SystemUIUtils {
    /** The system navigation bar's height; 0 where the system names none. */
    @JvmStatic
    fun getNavigationBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** Colours the status and navigation bars. */
    @JvmStatic
    fun setSystemsBarColor(activity: Activity, color: String) {
        activity.window.statusBarColor = getColor(activity, color)
        activity.window.navigationBarColor = getColor(activity, color)
    }

    /** Full screen: the system bars stay hidden until a swipe brings them for a while. */
    @JvmStatic
    fun hideSystemUI(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /** "#rrggbb" or "#aarrggbb" as a colour; the webView_navBar colour for anything else. */
    @JvmStatic
    fun getColor(context: Context, color: String): Int = try {
        Color.parseColor(color)
    } catch (e: RuntimeException) {
        context.resources.getColor(R.color.webView_navBar)
    }
}
