package com.lormevio.android.base.extensions

import android.graphics.PointF
import android.graphics.RectF

/**
 * Returns a new rect moved by pos; this rect stays where it is.
 */
fun RectF.adjusted(pos: PointF): RectF {
    return RectF(left + pos.x, top + pos.y, right + pos.x, bottom + pos.y)
}
