/*
 * Draws outlined text by pairing this TextView with a second TextView that renders the same text
 * in STROKE style, using the stroke_color and stroke_width attributes. The attributes default to
 * transparent and 0. The second view is kept in step through setLayoutParams, onMeasure and
 * onLayout. It is drawn onto the canvas before this view's own drawing, so the outline sits behind
 * the fill.
 */
package com.dh.ulibrary.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import com.dh.ulibrary.R
import com.dh.ulibrary.common.utils.addFont

class BaseStrokeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyle: Int = 0) : TextView(context, attrs, defStyle) {

    /**
     * Not added to any view hierarchy here; this view measures, lays out and draws it by hand.
     */
    private val backGroundText: TextView
    private var strokeColor = 0
    private var strokeWidth = 0f

    /**
     * 缓存背景 Drawable
     */
    private var cacheBackgroundDrawable: Drawable? = null

    init {
        // Built from the same attributes and style, so text size and padding match this view.
        backGroundText = TextView(context, attrs, defStyle)
        val array = context.obtainStyledAttributes(attrs, R.styleable.BaseStrokeTextView)
        strokeColor = array.getColor(R.styleable.BaseStrokeTextView_stroke_color,
                Color.TRANSPARENT)
        strokeWidth = array.getDimensionPixelSize(R.styleable.BaseStrokeTextView_stroke_width, 0).toFloat()
        array.recycle()
        init()
        backGroundText.background = cacheBackgroundDrawable
        backGroundText.addFont()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        backGroundText.layoutParams = params
        super.setLayoutParams(params)
    }

    override fun setBackground(background: Drawable?) {
        cacheBackgroundDrawable = background
        super.setBackground(background)
    }

    /**
     * Switches the copy's paint to STROKE so glyphs are outlined, not filled; gravity is copied as
     * it is at this moment.
     */
    fun init() {
        val tp = backGroundText.paint
        tp.strokeWidth = strokeWidth
        tp.style = Paint.Style.STROKE
        backGroundText.setTextColor(strokeColor)
        backGroundText.gravity = gravity
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Copies the text before measuring so both views size and wrap alike.
        if (backGroundText.text == null || backGroundText.text != text) {
            backGroundText.text = text
            postInvalidate()
        }
        backGroundText.measure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The copy receives exactly this view's bounds.
        backGroundText.layout(left, top, right, bottom)
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        // Outline first, then the normal text on top.
        backGroundText.draw(canvas)
        super.onDraw(canvas)
    }
}
