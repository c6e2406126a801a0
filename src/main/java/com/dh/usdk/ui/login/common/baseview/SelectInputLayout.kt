/*
 * Provides an InputLayout with a right-aligned drop-down image. After layout, the declared width
 * is split 8/9 to the text field and 1/9 to the image. The image is then padded so its dimen-sized
 * drawable sits centered. Clicks on the image go to onSelectViewClickListener, and setSelectBg
 * chooses the drawable by SelectType.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.dh.ulibrary.common.utils.getDimenPx
import com.dh.ulibrary.common.utils.onClick
import com.dh.usdk.ui.login.utils.ResUtils

/**
 * 带下拉框的输入框
 */
class SelectInputLayout : InputLayout {

    private val selectView: ImageView
    private val imageWidth: Int
    private val imageHeight: Int

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context,
                attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

        // Kept as the drawable's intended size, so the post block can work out centering padding.
        imageWidth = ResUtils.getResId(context, "dimen", "dhusdk_mail_input_select_width").getDimenPx()
        imageHeight = ResUtils.getResId(context, "dimen", "dhusdk_mail_input_select_height").getDimenPx()
        selectView = ImageView(context)
        selectView.layoutParams = LayoutParams(imageWidth, imageHeight)
                .apply {
                    addRule(ALIGN_PARENT_RIGHT)
                }
        selectView.scaleType = ImageView.ScaleType.FIT_XY
        selectView.setImageResource(ResUtils.getResId(context, "drawable", "dhusdk_login_email_select_down"))
        addView(selectView)
        post {
            // Uses the declared layoutParams, so it needs an exact pixel width and height.
            // Example: width 900 gives 800 to the input and 100 to the image.
            mInputView.layoutParams.width = (layoutParams.width * 8.0f / 9.0f).toInt()
            selectView.layoutParams.width = layoutParams.width - mInputView.layoutParams.width
            selectView.layoutParams.height = layoutParams.height
            // Example: a 100 px slot and a 60 px image give 20 px padding on each side.
            val paddingX = ((selectView.layoutParams.width - imageWidth) / 2.0f).toInt()
            val paddingY = ((selectView.layoutParams.height - imageHeight) / 2.0f).toInt()
            selectView.setPadding(paddingX, paddingY, paddingX, paddingY)
            requestLayout()
        }
    }

    /**
     * Each assignment rebinds the image's click handler; the default empty lambda is never bound.
     */
    var onSelectViewClickListener: () -> Unit = {}
        set(value) {
            field = value
            selectView.onClick {
                value()
            }
        }

    fun setSelectBg(type : SelectType) {
        when (type) {
            SelectType.DOWN -> selectView.setImageResource(ResUtils.getResId(context, "drawable", "dhusdk_login_email_select_down"))
            SelectType.UP -> selectView.setImageResource(ResUtils.getResId(context, "drawable", "dhusdk_login_email_select_down"))
        }
    }


    /**
     * 下拉框的状态
     */
    enum class SelectType {
        // 下拉
        DOWN,
        // 上拉
        UP
    }


}
