/*
 * Carries a touch's action and its position both in view coordinates (viewX/viewY) and in scene
 * coordinates (x/y), together with a matrix.
 */
package com.lormevio.android.graphy

import android.graphics.Matrix
import android.view.MotionEvent

class SMotionEvent {
    var viewX: Float = 0F
    var viewY: Float = 0F
    var x: Float = 0F
    var y: Float = 0F

    var matrix: Matrix = Matrix()

    var action: Int = 0

    constructor()

    /**
     * x and y stay at 0 here; the caller fills them in.
     */
    constructor(e: MotionEvent) {
        viewX = e.x
        viewY = e.y
        action = e.action
    }

    constructor(e: SMotionEvent) {
        x = e.x
        y = e.y
        viewX = e.viewX
        viewY = e.viewY
        action = e.action

        // Copies the values, so the copy never shares the source's Matrix.
        matrix.set(e.matrix)
    }
}
