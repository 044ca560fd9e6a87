package com.lormevio.android.graphy.utils

import android.graphics.Matrix
import android.graphics.PointF

object MatrixTools {

    fun matrixTransform(mat: Matrix, x: Float, y: Float): PointF {
        val pt = PointF()

        // Apply the affine part of the matrix (scale, skew, translate) to the point
        val vals = FloatArray(9)
        mat.getValues(vals)
        pt.x = x * vals[0] + y * vals[1] + vals[2]
        pt.y = x * vals[3] + y * vals[4] + vals[5]
        return pt
    }
}
