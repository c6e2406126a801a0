/*
 * Provides a numeric code input field with a right-aligned text button that runs a per-second
 * countdown. A caller assigns onGetCodeClickListener for the button and calls startCountDown. That
 * disables the button and posts countDownRunnable on the main handler. Each tick decrements time,
 * shows it, and reposts itself one second later until time reaches 0, which restores the label,
 * re-enables sending and resets time. Detaching the view removes any pending tick.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.dp2px
import com.dh.ulibrary.common.utils.getColor
import com.dh.ulibrary.common.utils.getDimenPx
import com.dh.ulibrary.common.utils.getString
import com.dh.ulibrary.common.utils.onClick
import com.dh.usdk.ui.login.utils.ResUtils

/**
 * 带发送验证码的输入框
 */
class CodeInputLayout : InputLayout {

    /**
     * Plain TextView used as the button; it starts not clickable, and setSendAble switches its
     * clickability and color.
     */
    private val btGetCode: TextView

    /**
     * Seconds left; decremented before display, so the first tick shows TIME - 1 (59) and the 60th
     * tick reaches 0.
     */
    private var time = TIME

    /**
     * One Runnable instance is reposted for every tick, which lets removeCallbacks in
     * onDetachedFromWindow cancel whichever tick is pending.
     */
    private val countDownRunnable: Runnable

    /**
     * Guards startCountDown against a second start while a tick is already scheduled.
     */
    var isCountRunning = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context,
                attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        btGetCode = TextView(context)
        // Wraps its text width, fills the layout's height and is pinned to the right edge, next to
        // the input view.
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        layoutParams.addRule(ALIGN_PARENT_RIGHT)
        btGetCode.layoutParams = layoutParams
        btGetCode.setPadding(3.dp2px(), 0, 10.dp2px(), 0)
        btGetCode.text = LanguageManager.instance.getString("dhu_overseas_login_email_btn_code")
        btGetCode.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ResUtils.getResId(context, "dimen", "dhusdk_input_text_size").getDimenPx().toFloat())
        btGetCode.gravity = Gravity.CENTER
        btGetCode.setTextColor(ResUtils.getResId(context, "color", "dhusdk_email_text_input_get_code_color").getColor())
        btGetCode.isClickable = false
        addView(btGetCode)
        // Deferred until after attachment, so that this view and the button have been laid out. The
        // input view then takes the width, in pixels, not used by the button.
        post {
            mInputView.layoutParams.width = this.width - btGetCode.width
            requestLayout()
        }

        // 验证码输入键盘
        setInputType(InputType.TYPE_CLASS_NUMBER)
        // Sets the raw type as well, so the keyboard asked for is numeric.
        setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // 可获取焦点
        mInputView.isFocusable = true
        // 每秒递减一次倒计时，归零后恢复可发送状态
        countDownRunnable = Runnable {
            // Must be cleared first, otherwise the startCountDown(true) call below would return
            // early and the countdown would stop after one tick.
            isCountRunning = false
            btGetCode.text = String.format(ResUtils.getResId(context, "string", "dhusdk_mail_code_count_down").getString(), --time)
            // At 0 the count text just set is replaced at once by the normal label, so 0 is never
            // shown.
            if (time == 0) {
                btGetCode.text = LanguageManager.instance.getString("dhu_overseas_login_email_btn_code")
                setSendAble(true)
                time = TIME
            } else {
                // Schedules the next tick one second out. With an immediate start, ticks run at 0
                // s, 1 s, and so on up to 59 s, when time reaches 0.
                startCountDown(true)
            }
        }

    }


    /**
     * With isDelay false the first tick runs at once, so 59 is shown right after the call. Calls
     * made while a tick is pending are ignored.
     */
    fun startCountDown(isDelay: Boolean = false) {
        if (isCountRunning) {
            return
        }
        isCountRunning = true
        setSendAble(false)
        if (isDelay) {
            CommonUtil.mainHandler.postDelayed(countDownRunnable, 1000L)
        } else {
            CommonUtil.mainHandler.post(countDownRunnable)
        }
    }

    /**
     * Each assignment rebinds the button's click handler; the default empty lambda is never bound
     * to the button.
     */
    var onGetCodeClickListener: () -> Unit = {}
        set(value) {
            field = value
            btGetCode.onClick {
                value()
            }
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        CommonUtil.mainHandler.removeCallbacks(countDownRunnable)
    }

    /**
     * With no argument this disables the button. True restores the highlight color and
     * clickability, and false switches to the ordinary input text color.
     */
    fun setSendAble(isSendAble: Boolean = false) {
        if (isSendAble) {
            btGetCode.setTextColor(ResUtils.getResId(context, "color", "dhusdk_email_text_input_get_code_color").getColor())
            btGetCode.isClickable = isSendAble
        } else {
            btGetCode.setTextColor(ResUtils.getResId(context, "color", "dhusdk_email_text_input_color").getColor())
            btGetCode.isClickable = isSendAble

        }

    }

    private fun requestCodeFocus() {
        mInputView.requestFocus()
    }

    companion object {
        /**
         * Countdown length in seconds, one per 1000 ms delay used by startCountDown.
         */
        const val TIME = 60
    }

}
