/*
 * A RelativeLayout wrapping one single-line EditText, inflated from a layout resource and exposed
 * as mInputView. The constructor reads the hint attribute, sets a nine-patch background, styles
 * the EditText and adds a watcher that calls removeFont or addFont depending on whether the text
 * is empty. Subclasses add their own right-aligned view after this and resize mInputView once laid
 * out. The remaining methods forward straight to the EditText.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RelativeLayout

import com.dh.ulibrary.common.utils.addFont
import com.dh.ulibrary.common.utils.dp2px
import com.dh.ulibrary.common.utils.getColor
import com.dh.ulibrary.common.utils.getDimenPx
import com.dh.ulibrary.common.utils.removeFont
import com.dh.usdk.ui.login.manager.R
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.usdk.ui.login.utils.ResUtils

/**
 * 自定义通用输入框 RelativeLayout 类型
 */
open class InputLayout : RelativeLayout {


    /**
     * [EditText]
     */
    var mInputView: EditText

    /**
     * 代码创建
     */
    constructor(context: Context) : this(context, null) {

    }

    /**
     * xml 创建
     */
    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0) {

    }

    /**
     * mInputView is assigned here, before any subclass constructor body runs, so subclasses can
     * use it right away.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        // 初始化提示文字
        var hint: String? = ""

        try {
            context.obtainStyledAttributes(attrs, R.styleable.InputLayout).apply {
                // If the attribute is absent, hint becomes null. If reading throws, hint keeps its
                // empty-string start value.
                hint = getString(R.styleable.InputLayout_hint)
                recycle()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 输入框背景
        background = DrawableUtils.getNineDrawable(context,
                ResUtils.getResId(context, "drawable", "dhusdk_login_email_input_bg"), 14.dp2px().toFloat(), 14.dp2px().toFloat())

        // Inflated with this as root but not attached, so it gets RelativeLayout params; it is
        // added at the end of the constructor.
        mInputView = LayoutInflater.from(context).inflate(ResUtils.getResId(context, "layout", "dhusdk_mail_layout_edittext"), this, false) as EditText
        mInputView.apply {
            setPadding(10.dp2px(), 0, 0, 0)
            // Every instance gives its EditText the same fixed id.
            id = INPUT_VIEW_ID
            setHint(hint)
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ResUtils.getResId(context, "dimen", "dhusdk_input_text_size").getDimenPx().toFloat())
            setHintTextColor(ResUtils.getResId(context, "color", "dhusdk_email_text_input_hint_color").getColor())
            setTextColor(ResUtils.getResId(context, "color", "dhusdk_email_text_input_color").getColor())

        }
        // 文字输入监听回调
        addTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs only when the text changes, so the initial empty field gets no addFont call
                // from this watcher.
                if (s != null && s.isNotEmpty()) {
                    mInputView.removeFont()
                } else {
                    mInputView.addFont()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        // Added last; subclass views are added after it in their own constructors.
        addView(mInputView)
    }

    /**
     * 设置回显信息
     */
    fun setText(text: String) {
        // Setting text fires the registered watchers, including the font watcher.
        mInputView.setText(text)
    }

    fun setFilters(filters: Array<InputFilter>) {
        // Replaces all existing filters rather than adding to them.
        mInputView.filters = filters
    }

    /**
     * 获取输入框的文字
     */
    fun getText(): String {
        return mInputView.text.toString() + ""
    }

    /**
     * 增加输入Listener
     */
    fun addTextWatcher(watcher: TextWatcher) {
        // Watchers accumulate; the constructor's font watcher stays registered alongside any added
        // here.
        mInputView.addTextChangedListener(watcher)
    }


    /**
     * 设置输入类型[InputType]
     */
    fun setInputType(type: Int) {
        // Setting inputType on a TextView also updates its key listener, which setRawInputType
        // leaves alone.
        mInputView.inputType = type
    }

    /**
     * 设置输入类型[InputType]
     */
    fun setRawInputType(type: Int) {
        mInputView.setRawInputType(type)
    }

    companion object {
        /**
         * 输入框 ID
         */
        const val INPUT_VIEW_ID = 10
    }


}

/** The field's text as a property, for callers that read and set inputLayout.text. */
var InputLayout.text: String
    get() = getText()
    set(value) = setText(value)
