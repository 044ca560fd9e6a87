/*
 * Draws a rectangle as a movable scene item using one Paint, red when the item is selected and
 * blue otherwise, and reports the rectangle itself as its bounding rect.
 */
package com.lormevio.android.graphy.items

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.lormevio.android.graphy.SGraphyItem
import com.lormevio.android.graphy.enums.SGraphyItemFlag

import java.util.EnumSet

open class SGraphyRectItem(
        rect: RectF,
        parent: SGraphyItem? = null)
    : SGraphyItem(parent) {

    companion object {
        private val TAG: String = SGraphyRectItem::class.java.name
    }

    var rect: RectF = rect
        set(value) {
            field = value
            // Only assigning a new rect asks for a redraw; changing the existing RectF in place
            // does not.
            this.invalidate()
        }

    private val pen: Paint = Paint()

    init {
        pen.color = Color.RED
        this.flags = EnumSet.of(SGraphyItemFlag.ItemIsMovable)
        this.isVisible = true
    }

    constructor(left: Float, top: Float, right: Float, bottom: Float, parent: SGraphyItem? = null)
            : this(RectF(left, top, right, bottom), parent)

    override fun boundingRect(): RectF {
        return rect
    }

    override fun onDraw(canvas: Canvas) {
        // The color is chosen on every draw, so the red set in init is always overridden here.
        pen.color = if (isSelected) Color.RED else Color.BLUE
        canvas.drawRect(rect, pen)
    }
}
