/*
 * Scene item that draws one segment, given as an SLineF or as four coordinates, in blue, or in red
 * while selected; its bounds span the two endpoints and it starts movable.
 */
package com.lormevio.android.graphy.items

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.lormevio.android.graphy.SGraphyItem
import com.lormevio.android.graphy.data.SLineF
import com.lormevio.android.graphy.enums.SGraphyItemFlag

import java.util.EnumSet
import kotlin.math.max
import kotlin.math.min

open class SGraphyLineItem(
        val line: SLineF,
        parent: SGraphyItem? = null)
    : SGraphyItem(parent) {

    /**
     * One Paint is reused for every draw and recoloured each time.
     */
    private val pen: Paint = Paint()

    init {
        this.flags = EnumSet.of(SGraphyItemFlag.ItemIsMovable)
    }

    constructor(x1: Float, y1: Float, x2: Float, y2: Float, parent: SGraphyItem? = null)
            : this(SLineF(x1, y1, x2, y2), parent)

    override fun boundingRect(): RectF {
        // min and max accept the endpoints in any order: SLineF(20, 30, 40, 5) gives bounds (20,
        // 5, 40, 30).
        return RectF(min(line.x1, line.x2), min(line.y1, line.y2), max(line.x1, line.x2), max(line.y1, line.y2))
    }

    override fun onDraw(canvas: Canvas) {
        pen.color = if (isSelected) Color.RED else Color.BLUE
        canvas.drawLine(line.x1, line.y1, line.x2, line.y2, pen)
    }
}
