/*
 * Scene item that draws a bitmap at its local origin, with bounds the size of the bitmap.
 */
package com.lormevio.android.graphy.items

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

import com.lormevio.android.graphy.SGraphyItem
import com.lormevio.android.graphy.enums.SGraphyItemFlag

import java.util.EnumSet

open class SGraphyImageItem(
        val image: Bitmap,
        parent: SGraphyItem? = null)
    : SGraphyItem(parent) {

    init {
        // Assigning a new set makes the item movable but not focusable; callers can add
        // ItemIsFocusable to this set later.
        this.flags = EnumSet.of(SGraphyItemFlag.ItemIsMovable)
    }

    override fun boundingRect(): RectF {
        return RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(image, 0f, 0f, null)
    }
}
