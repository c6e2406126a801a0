/*
 * A ListView with a height cap read from the max_height attribute. onMeasure replaces the parent's
 * height spec with an AT_MOST spec of that cap whenever the cap fits within the size the parent
 * offers.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

import com.dh.usdk.ui.login.manager.R

/**
 * 高度有限制的ListView，即Listview最大可以设置的高度
 */
class DHConstraintHeightListView : ListView {
    /**
     * Pixels. Stays 0 if reading the styled attributes throws.
     */
    private var maxHeight = 0


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attr: AttributeSet?)
            : this(context, attr, 0)


    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int)
            : super(context, attr, defStyleAttr) {

        try {
            // With a null attribute set, as from the one-argument constructor, the 10 px default
            // applies.
            context.obtainStyledAttributes(attr, R.styleable.DHConstraintHeightListView).apply {
                // 未设置时最大高度默认 10 像素
                maxHeight = getDimensionPixelSize(
                        R.styleable.DHConstraintHeightListView_max_height,
                        10
                )
                recycle()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size part of the spec is compared; its mode is not checked.
        val measureHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Example: maxHeight 300 with 500 offered gives AT_MOST 300; with 200 offered the parent's
        // spec passes through unchanged.
        val measureSpec = if (maxHeight <= measureHeight && maxHeight > -1) {
            // 设置的最大高度>-1 并且 设置的最大高度 不大于 父布局给定的高度 则开启Measure过程的高度控制
            MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    MeasureSpec.AT_MOST
            )
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, measureSpec)
    }
}
