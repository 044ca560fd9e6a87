/*
 * Callback given an item's new position when that item moves.
 */
package com.lormevio.android.graphy.listeners

interface SGraphyItemPosListener {
    fun onMoveTo(x: Float, y: Float)
}
